package com.tencent.kgvmp.common;

/**
 * Shared constants of the SDK. The log tag goes by four names (TAG, tag, LOG_TAG, PREFIX).
 *
 * Every member but the server URLs is a compile-time constant, so reading one does not load this
 * class. The URLs are built when the class is first loaded, that is at the first URL read, from
 * the system property "kgvmp.server" (default "http://127.0.0.1").
 */
public class Constants {
    public static final String TAG = "TGPA";
    public static final String tag = TAG;
    public static final String LOG_TAG = TAG;
    public static final String PREFIX = TAG;

    // 外部文件目录下的文件名
    public static final String LOG_FILE_NAME = "tgpa_log.txt";
    public static final String DEBUG_FILE_NAME = "tgpa_debug";
    public static final String CONTROL_FILE_NAME = "tgpa_control.json";
    public static final String CLOUD_CONFIG_FILE = "tgpa_cloud.json";
    public static final String CONFIG_FILE = "tgpa_config.json";
    public static final String SPA_CONFIG_FILE = "tgpa_spa.json";

    // FPS 采样批量上报
    public static final int MAX_RECORD_COUNT = 30;
    public static final int FRAMES_PER_RECORD = 30;
    public static final int MAX_FRAMES = 300;

    public static final String KOG_SOCKET_NAME = "tgpa_kog_socket";

    public static final String FPS_TAG = "fps_strategy";
    public static final String OPT_TAG = "opt_config";

    private static String server() {
        return System.getProperty("kgvmp.server", "http://127.0.0.1") + "/kgvmp/";
    }

    // 云控配置
    public static final String DOWNLOAD_URL = server() + "cloud/config.json";
    public static final String DOWNLOAD_URL_SGAME = server() + "cloud/config_sgame.json";
    public static final String CLOUD_URL_PREFIX = server() + "cloud/test/config.json";
    // 下载配置
    public static final String DEFAULT_CONFIG_URL = server() + "config/default.json";
    public static final String PACKAGE_CONFIG_URL = server() + "config/package.json";
    public static final String ALTERNATE_CONFIG_URL = server() + "config/alternate.json";
    public static final String SPA_CONFIG_URL = server() + "config/spa.json";
    public static final String ALTERNATE_SPA_CONFIG_URL = server() + "config/spa_alternate.json";
    // 帧率策略与优化配置
    public static final String FPS_URL = server() + "fps/strategy.json";
    public static final String FPS_URL_ALT = server() + "fps/strategy_alternate.json";
    public static final String OPT_URL = server() + "opt/config.json";
    public static final String OPT_URL_ALT = server() + "opt/config_alternate.json";
}
