/*
 * Downloads an optimisation configuration over HTTP on a background thread and turns it into a
 * digit string stored in ReportConfig. checkOptConfigAsync picks the URL and fetches the body,
 * then parseOptConfig maps it to a ResultCode and, on success, writes the string. The thread's
 * finally block reports the code, the run time and the current ReportConfig value through
 * ReportManager.
 */
package com.tencent.kgvmp.config;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.DeviceInfo;
import com.tencent.kgvmp.util.FileUtil;
import com.tencent.kgvmp.util.HttpUtil;
import com.tencent.kgvmp.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OptConfigChecker {
    private final static String TAG = Constants.TAG;

    private ResultCode parseOptConfig(String content) {
        String optVal = "";
        ResultCode optResult;

        if (content == null) {
            LogUtil.debug(TAG, "checkOptCfg: getConfigFromCDN failed.");
            optResult = ResultCode.DOWNLOAD_CONFIG_EXCEPTION;
        }
        else {
            LogUtil.debug(TAG, "checkOptCfg: config: " + content);
            JSONObject configJson = null;
            int ret = 0;

            try
            {
                // A body that is not JSON leaves configJson null. A missing or non-integer "ret"
                // throws after parsing and leaves ret at 0, so processing continues as if the
                // config were available.
                configJson = new JSONObject(content);
                // 获得需要执行优化的配置
                ret = configJson.getInt("ret");
            }
            catch (Exception e) {
                LogUtil.debug(TAG, "checkOptCfg: optcfg is ret is not -1.");
            }

            if (configJson == null)
            {
                optResult = ResultCode.ERROR_CONFIG_JSON_SYNTAX_EXCEPTION;
            }
            else
            {
                // Only a "ret" of -1 means no configuration is available for this device.
                if (ret == -1) {
                    optResult = ResultCode.ERROR_OPTIMIZING_CONFIG_NOT_AVAILABL;
                }
                else {
                    try {
                        JSONArray gamekey_array = configJson.getJSONArray("gamekey");
                        JSONObject gamecfg_object = configJson.getJSONObject("gamecfg");

                        List<String> arrListGameKey = new ArrayList<String>();
                        for (int i = 0; i < gamekey_array.length(); i++)
                        {
                            arrListGameKey.add(gamekey_array.getString(i));
                        }

                        // Concatenates the integer value of each "gamekey" name from "gamecfg", in
                        // array order: keys ["a","b","c"] with {"a":1,"b":0,"c":12} give "1012". A
                        // name absent from gamecfg throws and yields the syntax-error code without
                        // touching ReportConfig. An empty array stores "".
                        for (String value : arrListGameKey)
                        {
                            int intFlag = gamecfg_object.getInt(value);
                            optVal += String.valueOf(intFlag);
                        }
                        // ReportConfig is written only here, so any failure leaves its earlier
                        // value in place for the report.
                        ReportConfig.setOptConfig(optVal);
                        optResult = ResultCode.VMP_SUCCESS;
                        LogUtil.debug(TAG, "checkOptCfg: optStr:" + optVal);
                    }
                    catch (Exception e) {
                        LogUtil.debug(TAG, "checkOptCfg: config's json data parse failed.");
                        optResult = ResultCode.ERROR_CONFIG_JSON_SYNTAX_EXCEPTION;
                    }
                }
            }
        }

        return optResult;
    }
    // 获取优化标记线程
    public void checkOptConfigAsync() {

        // The work runs on a named thread so the caller returns at once; its outcome reaches
        // callers only through ReportConfig and the report.
        Thread checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.info(TAG, "checkOptCfg: config thread start.");
                long startTime = System.currentTimeMillis();
                ResultCode optResult;
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tag", Constants.OPT_TAG);

                try {
                    String content = null;
                    String url;
                    boolean fileExists = FileUtil.fileExists(ReportManager.getBaseDir() + "/" +Constants.CONFIG_FILE);

                    String model = DeviceInfo.getModel().toLowerCase();
                    url = Constants.OPT_URL + ReportConfig.getUrlParams() + "&model=" + model;
                    // As in the FPS check, an existing config file in the base directory switches
                    // the request to the alternate URL.
                    if(fileExists) {
                        url = Constants.OPT_URL_ALT + ReportConfig.getUrlParams() + "&model=" + model;
                    }
                    LogUtil.debug(TAG, "checkOptCfg: Get:" + url);

                    HttpUtil util = new HttpUtil();
                    util.setConnectTimeout(5000);
                    util.setReadTimeout(5000);
                    content = util.httpGet(url);

                    optResult = parseOptConfig(content);
                    map.put("result", optResult.getCode());
                } catch (Throwable e) {
                    e.printStackTrace();
                    map.put("result", ResultCode.DOWNLOAD_CODE_EXCEPTION.getCode());
                    map.put("msg", e.toString());
                    LogUtil.debug(TAG, "checkOptCfg: thread run exception. ");
                } finally
                {
                    try {
                        long runTime = System.currentTimeMillis() - startTime;
                        map.put("run_time", String.valueOf(runTime));
                        // This reads whatever ReportConfig holds now, which after a failure may be
                        // a value from an earlier run or may never have been set.
                        map.put("optcfg", ReportConfig.getOptConfig());
                        LogUtil.info(TAG, "checkOptCfg: device config download thread run time: " + runTime);

                        ReportManager.report(map);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.debug(TAG, "checkOptCfg: report parse optconfig exception. ");
                    }
                }
            }
        }, "tgpa_optcfg_check");
        checkThread.start();
    }
}
