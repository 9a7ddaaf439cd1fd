package com.tencent.gcloud.msdk.api.login;

/**
 * Takes the core's login results (set through MSDKLogin.setLoginObserver).
 */
public interface MSDKLoginObserver {
    void onLoginRetNotify(MSDKLoginRet ret);
}
