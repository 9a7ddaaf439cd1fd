package com.tencent.gcloud.msdk;

import android.util.SparseArray;

import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;

/**
 * Line's life-cycle observer: the Line plug-ins queue their activity-result handlers here.
 */
public class LineLifeCycleObserver extends ActivityEventObserver {
    public static SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<IActivityEventHandler>();

    public LineLifeCycleObserver() {
        super(mActivityMessageQueue);
    }
}
