/*
 * Dispatches activity results and the destroy event to handlers that plug-ins place in a keyed
 * queue, which each concrete subclass supplies as its own static array. Both dispatching hooks log
 * the queue size, take a snapshot through handlers and then call each handler in that snapshot, so
 * the snapshot is complete before any handler runs.
 */
package com.tencent.gcloud.msdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.ArrayList;

/**
 * The life-cycle observer of one platform, as QQLifeCycleObserver is QQ's: every activity result
 * and the destroy reach each handler in the platform's static queue; the other hooks do nothing.
 */
public abstract class ActivityEventObserver implements ILifeCycle {
    /**
     * This is the array the subclass exposes statically, held by reference rather than copied.
     * Handlers put there before or after construction are therefore seen by every observer
     * instance of that subclass.
     */
    private final SparseArray<IActivityEventHandler> queue;

    protected ActivityEventObserver(SparseArray<IActivityEventHandler> queue) {
        this.queue = queue;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MSDKLog.d(getClass().getSimpleName() + " onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode + ", queue size : " + queue.size());
        // A handler may delete itself while it runs, so the handlers are taken first.
        for (IActivityEventHandler handler : handlers()) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        MSDKLog.d(getClass().getSimpleName() + " onDestroy, queue size : " + queue.size());
        for (IActivityEventHandler handler : handlers()) {
            handler.onDestroy();
        }
    }

    /**
     * Walks the keys in ascending order, which SparseArray keeps sorted, so handlers run in key
     * order. Null values are skipped. An empty queue yields an empty array, and then both hooks do
     * nothing.
     */
    private IActivityEventHandler[] handlers() {
        ArrayList<IActivityEventHandler> list = new ArrayList<IActivityEventHandler>();
        for (int i = 0; i < queue.size(); i++) {
            if (queue.valueAt(i) != null) {
                list.add(queue.valueAt(i));
            }
        }
        return list.toArray(new IActivityEventHandler[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
