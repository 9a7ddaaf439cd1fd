package com.tencent.gcloud.msdk.api.login;

/**
 * Takes the core's connect results (set through MSDKLogin.setConnectObserver).
 */
public interface MSDKConnectObserver {
    void onConnectRetNotify(MSDKLoginRet ret);
}
