/*
 * Fetches a frame-rate strategy configuration over HTTP on a background thread and, once a valid
 * enabled one arrives, scores lists of frame-rate samples against it. startCheck launches the
 * download, and the thread parses the JSON, stores the FpsStrategyConfig, sets fpsEnabled and
 * reports the outcome through ReportManager. checkFpsScore reads that stored configuration, so it
 * can only run after isFpsEnabled returns true. A score under the configured threshold sets level
 * 2 and notifies the GCallback, and every score is reported.
 */
package com.tencent.kgvmp.config;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.config2.FpsStrategyConfig;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.DeviceInfo;
import com.tencent.kgvmp.util.FileUtil;
import com.tencent.kgvmp.util.HttpUtil;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.vmp.GCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class FpsStrategyChecker {
    private final static String TAG = Constants.TAG;

    private FpsStrategyConfig fpsConfig;
    private ResultCode fpsResult = ResultCode.VMP_SUCCESS;
    private GCallback callback;
    /**
     * This is volatile and is written only after fpsConfig is assigned, so a thread that reads
     * true here also sees the stored configuration.
     */
    private volatile boolean fpsEnabled = false;

    private ResultCode parseFpsConfig(JSONObject jsonObject) {
        try {
            // Success needs "available" to be true, a "support2" object that parses, and its
            // enabled flag set. A disabled config gets its own code, while a false "available", a
            // failed parse or any JSON exception all end as the syntax-error code.
            if(jsonObject.getBoolean("available")) {
                JSONObject config = jsonObject.getJSONObject("support2");
                FpsStrategyConfig item = new FpsStrategyConfig();
                if(item.parse(config)) {
                    if(item.enabled) {
                        // 确保一切正常才赋值
                        this.fpsConfig = item;
                        fpsEnabled = true;
                        return ResultCode.VMP_SUCCESS;
                    } else {
                        return ResultCode.ERROR_FPS_STRATEGY_NOT_AVAILABLE;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.debug(TAG, "check fps strategy: config's json data parse failed.");
        }
        return ResultCode.ERROR_CONFIG_JSON_SYNTAX_EXCEPTION;
    }

    private float computeFpsScore(int fpsListSize, ArrayList<Float> fpsCopy) {
        // 裁剪首尾
        for(int i = 0 ; i < fpsConfig.trimHead; i++) {
            fpsCopy.remove(0);
        }
        for(int i = 0 ; i < fpsConfig.trimTail; i++) {
            fpsCopy.remove(fpsCopy.size() - 1);
        }
        float sum = 0;
        float variancePenalty = 0;
        int length = fpsCopy.size();
        // This is integer division: with 10 samples and segmentCount 3, the segments take indices
        // 0-2 and 3-5, and the last takes 6-9, absorbing the remainder. segmentCount must be
        // positive, since zero throws ArithmeticException here.
        int segmentLength = length / fpsConfig.segmentCount;
        int start = 0;
        float squareSum, xSum;
        float mean, variance;
        float penalty;
        for(int i = 1; i < fpsConfig.segmentCount + 1; i++){
            squareSum = 0;
            xSum = 0;
            int valNum = 0;
            if(i == fpsConfig.segmentCount){
                for(int j = start; j < length; j++){
                    squareSum += fpsCopy.get(j) * fpsCopy.get(j);
                    xSum += fpsCopy.get(j);
                    sum += fpsCopy.get(j);
                    valNum++;
                }
            }else{
                for(int j = 0; j < segmentLength && start < length; j++){
                    squareSum += fpsCopy.get(start) * fpsCopy.get(start);
                    xSum += fpsCopy.get(start);
                    sum += fpsCopy.get(start);
                    start++;
                    valNum++;
                }
            }
            // The variance is the mean of squares minus the squared mean:
            // values 50 and 60 give 3050 - 3025 = 25. A run with no values gives NaN.
            mean = xSum / valNum;
            variance = (squareSum / valNum) - (mean * mean);
            // Each segment whose variance exceeds the threshold adds a penalty proportional to the
            // excess. The penalty is capped per segment at maxVariancePenalty, and the capped
            // amounts are summed over all segments.
            if(variance > fpsConfig.varianceThreshold){
                penalty = (fpsConfig.varianceFactor * (variance-fpsConfig.varianceThreshold));
                variancePenalty += Math.min(fpsConfig.maxVariancePenalty, penalty);
            }
        }
        // This is the mean over all trimmed samples. An empty list gives NaN, which Math.max below
        // keeps; NaN then compares false against scoreThreshold, which gives level 0.
        float fpsMean = sum / fpsCopy.size();

        // 这是个简单线性值
        float step;
        // The step is piecewise: a constant below lowFpsThreshold, then one of two linear
        // functions of the mean, one up to midFpsThreshold and one beyond it.
        if(fpsMean < fpsConfig.lowFpsThreshold) {
            step = fpsConfig.lowFpsStep;
        }
        else {
            if(fpsMean >= fpsConfig.lowFpsThreshold && fpsMean < fpsConfig.midFpsThreshold) {
                step = fpsConfig.midFpsSlope * fpsMean - fpsConfig.midFpsOffset;
            }
            else {
                step = fpsConfig.highFpsSlope * fpsMean - fpsConfig.highFpsOffset;
            }
        }

        // 步长调整
        fpsMean = Math.min(fpsConfig.maxStep, step) * fpsConfig.stepScale;
        // The capped, scaled step is multiplied by 100 minus the summed penalty and floored at 1.
        // For example, step 0.8 with maxStep 1, stepScale 1 and penalty 10 gives 0.8 × 90 = 72.
        fpsMean *= (100-variancePenalty);
        fpsMean = Math.max(1, fpsMean);
        return fpsMean;
    }

    private void requestFpsConfigAsync() {
        // The download runs on its own named thread so that startCheck returns at once; fpsResult
        // and fpsConfig are written from this thread.
        Thread checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.info(TAG, "perf_strategy: config thread start.");
                long startTime = System.currentTimeMillis();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("tag", Constants.FPS_TAG);
                try {
                    String content = null;
                    String url;
                    // If the config file exists in ReportManager's base directory, the request
                    // goes to the alternate URL. Both URLs carry the shared URL parameters and the
                    // lower-cased device model.
                    boolean fileExists = FileUtil.fileExists(ReportManager.getBaseDir() + "/" +Constants.CONFIG_FILE);

                    String model = DeviceInfo.getModel().toLowerCase();
                    url = Constants.FPS_URL + ReportConfig.getUrlParams() + "&model=" + model;
                    if(fileExists) {
                        url = Constants.FPS_URL_ALT + ReportConfig.getUrlParams() + "&model=" + model;
                    }
                    LogUtil.debug(TAG, "perf_strategy: get fps strategy url:"+url);

                    HttpUtil util = new HttpUtil();
                    util.setConnectTimeout(5000);
                    util.setReadTimeout(5000);
                    content = util.httpGet(url);
                    LogUtil.debug(TAG, "perf_strategy: check strategy config: config: " + content);
                    // A null body from httpGet counts as a download failure, and a body that is
                    // not JSON gets the syntax-error code.
                    if (content == null) {
                        LogUtil.debug(TAG, "perf_strategy: check strategy config: getConfigFromCDN failed.");
                        fpsResult = ResultCode.DOWNLOAD_CONFIG_EXCEPTION;
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(content);
                            fpsResult = parseFpsConfig(jsonObject);
                        }catch (Exception e) {
                            LogUtil.debug(TAG, "perf_strategy: check strategy config: not json format.");
                            fpsResult = ResultCode.ERROR_CONFIG_JSON_SYNTAX_EXCEPTION;
                        }
                    }
                    map.put("result", fpsResult.getCode());
                } catch (Throwable e) {
                    e.printStackTrace();
                    map.put("result", ResultCode.DOWNLOAD_CODE_EXCEPTION.getCode());
                    map.put("msg", e.toString());
                    LogUtil.debug(TAG, "perf_strategy: check strategy  thread run exception. ");
                } finally
                {
                    // The finally block reports on every path, including the run time in
                    // milliseconds and whether the strategy ended up enabled.
                    try {
                        long runTime = System.currentTimeMillis() - startTime;
                        map.put("run_time", String.valueOf(runTime));
                        map.put("fps_strategy", (fpsEnabled) ? "1" : "0");
                        LogUtil.info(TAG, "perf_strategy: check strategy device config download thread run time: " + runTime);

                        ReportManager.report(map);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.debug(TAG, "perf_strategy: check strategy report parse optconfig exception. ");
                    }
                }
            }
        }, "tgpa_config_check");
        checkThread.start();
    }

    public void checkFpsScore(int size, ArrayList<Float> fpsList) {
        LogUtil.debug(TAG, "FpsStrategyHelper: start to check fps score. ");
        float fpsWholeScore;
        int fpsLevel = -1;
        HashMap<String, String> map = new HashMap<String, String>();

        // With fewer samples than minFpsCount, scoring is skipped and the score is set to 1000,
        // which is then compared against scoreThreshold like any other score. The size argument
        // decides this, not the list's own length.
        if(size < fpsConfig.minFpsCount) {
            LogUtil.debug(TAG, "FpsStrategyHelper:checkFpsScore: fps count is too less. size is "+size);
            fpsWholeScore = 1000;
        } else {
            fpsWholeScore = computeFpsScore(size, fpsList);
        }

        // set fps level
        if (fpsWholeScore < fpsConfig.scoreThreshold)
        {
            // Only level 2 triggers the callback, and a null callback is skipped; level 0 is
            // reported without notifying anyone.
            fpsLevel = 2;
            if (callback != null)
            {
                callback.changeSpecialEffects(fpsLevel);
            }
        }
        else {
            fpsLevel = 0;
        }

        LogUtil.debug(TAG, "FpsStrategyHelper: fps score: " + fpsWholeScore + " , fps level: " + fpsLevel);
        // Locale.CHINA formats with a dot as the decimal separator, so 72.456 is reported as
        // "72.46".
        String sFpsScore = String.format(Locale.CHINA,"%.2f", fpsWholeScore);
        map.put("fps_score", sFpsScore);
        map.put("fps_level", String.valueOf(fpsLevel));

        ReportManager.reportFps(map);
    }

    public void setCallback(GCallback callback) {
        this.callback = callback;
    }

    public boolean isFpsEnabled() {
        return fpsEnabled;
    }

    public void startCheck() {
        requestFpsConfigAsync();
    }
}
