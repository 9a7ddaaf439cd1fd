package com.tencent.gcloud.msdk;

import android.util.SparseArray;

import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;

/**
 * Twitter's life-cycle observer: the Twitter plug-ins queue their activity-result handlers here.
 */
public class TwitterLifeCycleObserver extends ActivityEventObserver {
    public static SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<IActivityEventHandler>();

    public TwitterLifeCycleObserver() {
        super(mActivityMessageQueue);
    }
}
