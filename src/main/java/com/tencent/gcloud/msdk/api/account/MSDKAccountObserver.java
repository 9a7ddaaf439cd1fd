package com.tencent.gcloud.msdk.api.account;

/**
 * Takes the core's account results (set through MSDKAccount.setAccountObserver).
 */
public interface MSDKAccountObserver {
    void onAccountRetNotify(MSDKAccountRet ret);
}
