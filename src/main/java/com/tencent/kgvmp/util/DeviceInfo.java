package com.tencent.kgvmp.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Device facts from android.os.Build. No getter returns null.
 */
public class DeviceInfo {

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String getBrand() {
        return orEmpty(Build.BRAND);
    }

    public static String getModel() {
        return orEmpty(Build.MODEL);
    }

    public static String getMobile() {
        return getModel();
    }

    public static String getManufacturer() {
        return orEmpty(Build.MANUFACTURER);
    }

    /**
     * The build fingerprint, followed by the screen size in pixels.
     */
    public static String getDeviceFinger(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return orEmpty(Build.FINGERPRINT) + "|" + dm.widthPixels + "x" + dm.heightPixels;
    }
}
