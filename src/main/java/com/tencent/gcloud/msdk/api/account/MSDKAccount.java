/*
 * Declares native entry points for passport account operations: register status, verify-code
 * requests and status, password reset and account modification. Each returns void, so any outcome
 * has to arrive by another route; setAccountObserver takes the handler object for that.
 */
package com.tencent.gcloud.msdk.api.account;

public class MSDKAccount {
    public static native void getRegisterStatus(String  mPlatform, String mOpenID, int itemid, String language, String regChannel, String conf);
    /**
     * Takes the handler that this class's other methods have no return value to replace.
     */
    public static native void setAccountObserver(MSDKAccountObserver handler);
    public static native void getVerifyCodeStatus(String  mPlatform, String mOpenID, int itemid, int scene, int channel, String passport_token, String language, String conf);
    public static native void requestVerifyCode(String mPlatformStr, String mOpenID, int itemid, int scene, String language, String conf, String ext_data);
    public static native void resetPassword(String  mPlatform, String mOpenID, String password, int itemid, int verify_type, String token, String language, String conf);

    public static native void modify(String mPlatformStr, String  mOpenID, int  itemid, int  verify_type, int opt_type, String token, int expire, String curr_password, String new_password, String conf, String ext_data );
}
