package com.tencent.gcloud.msdk.core.interfaces;

import android.content.Intent;

/**
 * A plug-in's handler, queued in a life-cycle observer, for the activity results it waits for.
 */
public interface IActivityEventHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    default void onDestroy() {
    }
}
