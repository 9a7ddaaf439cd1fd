package com.tencent.kgvmp.report;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.tencent.kgvmp.util.AppUtil;

/**
 * The device's thermal status (PowerManager.THERMAL_STATUS_*), or -1 where it can't be read.
 * getState and getStatus are one method under two names.
 */
public class DeviceState {

    public static int getState() {
        Context context = AppUtil.getContext();
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return -1;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm == null ? -1 : pm.getCurrentThermalStatus();
    }

    public static int getStatus() {
        return getState();
    }
}
