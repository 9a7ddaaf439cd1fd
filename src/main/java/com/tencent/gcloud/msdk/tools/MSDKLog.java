package com.tencent.gcloud.msdk.tools;

import android.util.Log;

/**
 * The msdk log: every msdk class writes through it, under one tag.
 */
public final class MSDKLog {
    public static final String TAG = "MSDK";

    private MSDKLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
