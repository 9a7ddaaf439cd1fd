package com.tencent.gcloud.msdk;

import android.util.SparseArray;

import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;

/**
 * Facebook's life-cycle observer: the Facebook plug-ins queue their activity-result handlers here.
 */
public class FacebookLifeCycleObserver extends ActivityEventObserver {
    public static SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<IActivityEventHandler>();

    public FacebookLifeCycleObserver() {
        super(mActivityMessageQueue);
    }
}
