package com.tencent.gcloud.msdk;

import android.util.SparseArray;

import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;

/**
 * Google's life-cycle observer: the Google plug-ins queue their activity-result handlers here.
 */
public class GoogleLifeCycleObserver extends ActivityEventObserver {
    public static SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<IActivityEventHandler>();

    public GoogleLifeCycleObserver() {
        super(mActivityMessageQueue);
    }
}
