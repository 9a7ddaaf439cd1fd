package com.tencent.gcloud.msdk.api.login.ui;

/**
 * Keys of the extra JSON that the login UI hands to the core with Login.bind.
 */
public class MSDKLoginUIConst {
    public static final String MSDK_LOGIN_UI_TYPE = "type";
    public static final String MSDK_LOGIN_UI_VERIFYCODE = "verifyCode";
    public static final String MSDK_LOGIN_UI_ACCOUNT = "account";
    public static final String MSDK_LOGIN_UI_ACCOUNT_TYPE = "accountType";
    public static final String MSDK_LOGIN_UI_LANGUAGE_TYPE = "langType";
    public static final String MSDK_LOGIN_UI_IS_RECEIVE_EMAIL = "isReceiveEmail";
}
