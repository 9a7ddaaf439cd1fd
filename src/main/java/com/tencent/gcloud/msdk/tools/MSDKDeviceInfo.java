/*
 * Answers whether a package is on the device by asking the package manager for it; a null context
 * or an empty name counts as not installed.
 */
package com.tencent.gcloud.msdk.tools;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Device queries of the msdk plug-ins.
 */
public class MSDKDeviceInfo {
    public static boolean isAppInstalled(Context context, String packageName) {
        if (context == null || IT.isEmpty(packageName)) {
            return false;
        }
        try {
            // Flags 0 ask for no extra info, since only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            MSDKLog.d(packageName + " is not installed");
            return false;
        }
    }
}
