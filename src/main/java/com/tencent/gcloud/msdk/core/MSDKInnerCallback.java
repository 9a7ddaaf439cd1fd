package com.tencent.gcloud.msdk.core;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * An asynchronous answer inside the msdk: onNotify carries the data, onResult a failure.
 */
public abstract class MSDKInnerCallback<T> {
    protected String seqID;

    public MSDKInnerCallback() {
        this("");
    }

    public MSDKInnerCallback(String seqID) {
        this.seqID = seqID;
    }

    public abstract void onNotify(T data);

    public abstract void onResult(MSDKRet ret);
}
