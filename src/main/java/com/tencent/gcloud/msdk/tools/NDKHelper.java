package com.tencent.gcloud.msdk.tools;

/**
 * Loads the native MSDK core once and records whether it loaded. The Java side hands data to the
 * core only when it did; otherwise it logs what it would have handed over.
 */
public class NDKHelper {
    /** The core's library name; no such library is bundled here. */
    public static final String CORE_LIBRARY = "MSDKCore";
    private static boolean tried = false;
    private static volatile boolean loaded = false;

    public static synchronized void loadSO() {
        if (tried) {
            return;
        }
        tried = true;
        try {
            System.loadLibrary(CORE_LIBRARY);
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            MSDKLog.e("load " + CORE_LIBRARY + " failed, the core calls are logged only : " + e.getMessage());
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
