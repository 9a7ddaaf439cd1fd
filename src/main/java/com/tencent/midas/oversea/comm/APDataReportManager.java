package com.tencent.midas.oversea.comm;

import android.util.Log;

/** Midas data reports (timings and results of each pay stage), written to their own log tag. */
public class APDataReportManager {
    public static final String TAG = "APDataReport";
    private static final APDataReportManager instance = new APDataReportManager();

    public static APDataReportManager instance() {
        return instance;
    }

    public void insertData(String eventName, String kvParams) {
        Log.i(TAG, eventName + "|" + kvParams);
    }
}
