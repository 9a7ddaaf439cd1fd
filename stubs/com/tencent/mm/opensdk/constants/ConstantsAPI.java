// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk, the maker's own SDK, not downloaded):
// the command types and intent keys that this stand-in's requests and replies carry.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** The action of the intent that sendReq starts in WeChat. */
    public static final String ACTION_REQ_TO_WX = "com.tencent.mm.opensdk.action.REQ_TO_WX";
    public static final String KEY_APP_ID = "_wxapi_appid";
    public static final String KEY_CALLER_PACKAGE = "_wxapi_caller_package";
    public static final String KEY_COMMAND_TYPE = "_wxapi_command_type";

    public static final int COMMAND_SENDMESSAGE_TO_WX = 1;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 2;
    public static final int COMMAND_LAUNCH_BY_WX = 3;
    public static final int COMMAND_LAUNCH_WX_MINIPROGRAM = 4;
    public static final int COMMAND_OPEN_BUSINESS_VIEW = 5;

    private ConstantsAPI() {
    }
}
