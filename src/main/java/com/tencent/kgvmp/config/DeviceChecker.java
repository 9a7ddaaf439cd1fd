/*
 * Each startCheck call starts a new thread named tgpa_device_check. That thread runs the emulator
 * test, stores the result in ReportConfig, logs it, and then sends a report map. The map holds the
 * tag device_check, the result as text and the app's package name. Nothing stops a second call
 * from starting another thread.
 */
package com.tencent.kgvmp.config;

import android.content.Context;
import android.os.Build;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.util.SystemPropUtil;

import java.util.HashMap;

/**
 * Tells a real device from an emulator by the build and the qemu property, on its own thread.
 * The result goes to ReportConfig.setDeviceCheckResult: 1 real device, 2 emulator.
 */
public class DeviceChecker {
    private static final String TAG = Constants.TAG;

    public static final int RESULT_REAL = 1;
    public static final int RESULT_EMULATOR = 2;

    private final Context context;

    public DeviceChecker(Context context) {
        this.context = context;
    }

    /**
     * Any one hint is enough; e.g. hardware "ranchu" returns true even if the fingerprint looks
     * real. String.valueOf turns a null Build field into "null", which matches no test.
     */
    static boolean isEmulator() {
        String fingerprint = String.valueOf(Build.FINGERPRINT).toLowerCase();
        String hardware = String.valueOf(Build.HARDWARE).toLowerCase();
        String product = String.valueOf(Build.PRODUCT).toLowerCase();
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
            || hardware.equals("goldfish") || hardware.equals("ranchu") || hardware.startsWith("vbox")
            || product.startsWith("sdk") || "1".equals(SystemPropUtil.getSystemProperty("ro.kernel.qemu"));
    }

    /**
     * Returns at once, so ReportConfig may not yet hold the result when this call returns.
     */
    public void startCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = isEmulator() ? RESULT_EMULATOR : RESULT_REAL;
                ReportConfig.setDeviceCheckResult(result);
                LogUtil.debug(TAG, "DeviceChecker: result: " + result);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tag", "device_check");
                map.put("result", String.valueOf(result));
                map.put("package", context.getPackageName());
                ReportManager.report(map);
            }
        }, "tgpa_device_check").start();
    }
}
