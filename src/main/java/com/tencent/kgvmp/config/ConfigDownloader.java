/*
 * Launches background downloads of the main and spa config files, each on its own named thread,
 * picking the URL from constants according to package and report settings.
 */
package com.tencent.kgvmp.config;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.download.ConfigDownloadTask;
import com.tencent.kgvmp.handler.SceneCodeMapper;
import com.tencent.kgvmp.report.ReportConfig;

public class ConfigDownloader {
    private static final String TAG = Constants.TAG;

    public static void downloadConfig() {
        //download config
        String configUrl = Constants.DEFAULT_CONFIG_URL;
        // Precedence: the alternate URL, when enabled, overrides the package-specific one, which
        // overrides the default.
        if (SceneCodeMapper.isSgamePackage()) {
            configUrl = Constants.PACKAGE_CONFIG_URL;
        }
        if(ReportConfig.useAlternateConfigUrl()) {
            configUrl = Constants.ALTERNATE_CONFIG_URL;
        }
        // Returns immediately; the download runs on the new thread and its result is not awaited
        // here.
        new Thread(new ConfigDownloadTask(0, Constants.CONFIG_FILE, configUrl), "tgpa_download_config").start();
    }

    public static void downloadSpaConfig() {
        //download spa config
        String spaConfigUrl = Constants.SPA_CONFIG_URL;
        if(ReportConfig.useAlternateConfigUrl()) {
            spaConfigUrl = Constants.ALTERNATE_SPA_CONFIG_URL;
        }
        new Thread(new ConfigDownloadTask(3, Constants.SPA_CONFIG_FILE, spaConfigUrl), "tgpa_download_config_spa").start();
    }
}
