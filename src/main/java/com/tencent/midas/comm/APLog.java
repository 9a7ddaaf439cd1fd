package com.tencent.midas.comm;

import android.util.Log;

import com.tencent.midas.oversea.newapi.APMidasPayNewAPI;

/** Midas log: info lines only when the game enabled the log, errors always. */
public class APLog {

    public static void i(String tag, String msg) {
        if (APMidasPayNewAPI.singleton().isLogEnable()) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
