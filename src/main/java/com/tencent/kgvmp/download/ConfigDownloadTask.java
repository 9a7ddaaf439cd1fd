/*
 * Fetches one config file over HTTP on whatever thread runs it and writes the body as text to a
 * file under the report base directory; the type value appears only in log lines. A failed
 * download or a failed write ends the run with just a log line, so the caller never learns the
 * outcome.
 */
package com.tencent.kgvmp.download;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.util.FileUtil;
import com.tencent.kgvmp.util.HttpUtil;
import com.tencent.kgvmp.util.LogUtil;

/**
 * 下载配置文件并保存到 ReportManager.getBaseDir() 下。type 0 为主配置，3 为 spa 配置。
 * 下载失败时不写文件，已有的文件保持不变。
 */
public class ConfigDownloadTask implements Runnable {
    private static final String TAG = Constants.TAG;

    private final int type;
    private final String fileName;
    private final String url;

    public ConfigDownloadTask(int type, String fileName, String url) {
        this.type = type;
        this.fileName = fileName;
        this.url = url;
    }

    @Override
    public void run() {
        LogUtil.debug(TAG, "ConfigDownloadTask: type: " + type + ", url: " + url);
        HttpUtil util = new HttpUtil();
        util.setConnectTimeout(5000);
        util.setReadTimeout(5000);
        String content = util.httpGet(url);
        if (content == null) {
            LogUtil.debug(TAG, "ConfigDownloadTask: download failed. type: " + type);
            return;
        }
        String path = ReportManager.getBaseDir() + "/" + fileName;
        try {
            // The exception is logged and swallowed, so run never throws because of a failed save.
            FileUtil.saveFile(path, content);
            LogUtil.debug(TAG, "ConfigDownloadTask: saved " + path);
        } catch (Exception e) {
            LogUtil.debug(TAG, "ConfigDownloadTask: save failed. path: " + path);
        }
    }
}
