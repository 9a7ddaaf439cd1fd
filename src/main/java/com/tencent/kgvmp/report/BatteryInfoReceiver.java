/*
 * Receives battery broadcasts and stores the temperature both for getTemperature and in
 * ReportConfig. It sends a report when reading the temperature fails.
 */
package com.tencent.kgvmp.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.ReportKey;
import com.tencent.kgvmp.util.LogUtil;

import java.util.HashMap;
import java.util.Locale;

public class BatteryInfoReceiver extends BroadcastReceiver {
    private static final String TAG = Constants.TAG;
    
    private double mBatteryTemp = 0;

    public String getTemperature() {
        // Locale.CHINA fixes the decimal separator as a dot, whatever the device locale.
        return String.format(Locale.CHINA, "%.1f", mBatteryTemp);
    }

    /**
     * Counts failure reports from this receiver instance, so at most five are sent.
     */
    private int errorReports = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
    	boolean errorHappened = false;
        try {
            // The extra is in tenths of a degree: 365 becomes 36.5 and is stored as "36.5"; a
            // missing extra gives 0.0.
            mBatteryTemp = intent.getIntExtra("temperature", 0) / 10.0;
            ReportConfig.put(
                    ReportKey.BATTERY_TEMP.getValue(), String.format(Locale.CHINA, "%.1f", mBatteryTemp));
        } catch (Exception e) {
            e.printStackTrace();
            errorHappened = true;
            LogUtil.debug(TAG, "BatteryInfoReceiver:onReceive: exception");
        }
        
        if (errorHappened && errorReports < 5) {
            errorReports++;
            try {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("where", "battery");
                ReportManager.reportData(params);
            } catch (final Exception e) {
                LogUtil.debug(TAG, "BatteryInfoReceiver: vmp get temperature exception report exception. ");
            }
        }
        
    }
}
