/*
 * Decides which SDK features are on for this device from a cloud JSON config. loadConfig reads the
 * cached file at localConfigPath or, if that file is absent, downloads the config. It parses the
 * text into a CloudConfig plus optional sections pushed straight into ReportConfig and
 * SceneController, and keeps the CloudConfig only on full success. prepareUser then fixes the
 * lowercased brand and model and one random number for this run. applyGlobalSwitches sets the SDK
 * master switch and applyFuncSwitches sets each feature switch, each by testing the user against
 * that feature's black or white list. These calls must run in that order, since the checks read
 * globalConfig, brand, model and randomNumber.
 */
package com.tencent.kgvmp.config2;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.handler.SceneCodeMapper;
import com.tencent.kgvmp.handler.SceneController;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.DeviceInfo;
import com.tencent.kgvmp.util.FileUtil;
import com.tencent.kgvmp.util.HttpUtil;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.util.StringUtil;
import com.tencent.kgvmp.util.TextUtil;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudChecker {
    private final static String logTag = Constants.TAG;

    /**
     * Set only by a fully successful loadConfig; while it is null, both switch methods leave every
     * switch untouched.
     */
    private CloudConfig globalConfig;
    private String brand;
    /**
     * brand, model and randomNumber keep their defaults (null, null and -1) until prepareUser
     * runs, and the list checks compare against whatever is held here.
     */
    private String model;
    // 随机数用以确定用户是否在某个范围内
    private int randomNumber = -1;

    /**
     * Path under the app's external files directory; whether this file exists alone decides
     * between reading it and downloading.
     */
    private String localConfigPath;

    /**
     * The constructor only computes the path; nothing is read until loadConfig.
     */
    public CloudChecker(Context context) {
        this.localConfigPath = FileUtil.getExternalFilesPath(context)
            + File.separator + Constants.CLOUD_CONFIG_FILE;
    }

    /**
     * A white list needs all three tests to pass: brand, model and random number must each match,
     * with "ALL" accepted as a wildcard. For example, brands ["ALL"], models ["ALL"] and ranges
     * ["0,99999"] admit a user drawing 42 but not one drawing 123456, so about one user in ten is
     * admitted.
     */
    private boolean isWhiteUser(ReportUploader param) {
        if (!matchList(param.brands, brand)) {
            return false;
        }
        if (!matchList(param.models, model)) {
            return false;
        }
        if (!matchRange(param.ranges, randomNumber)) {
            return false;
        }
        LogUtil.debug(logTag, "CloudChecker: user in white config. ");
        return true;
    }

    /**
     * A black list needs only one hit: the brand, the model or the random number. Brands and
     * models are looked up without the "ALL" check that matchList adds, while "ALL" in ranges
     * matches every user.
     */
    private boolean isBlackUser(ReportUploader param) {
        if (StringUtil.containsString(param.brands, brand)) { // 品牌命中黑名单
            return true;
        }
        if (StringUtil.containsString(param.models, model)) { // 机型命中黑名单
            return true;
        }
        if (matchRange(param.ranges, randomNumber)) { // 随机数命中范围
            return true;
        }
        LogUtil.debug(logTag, "CloudChecker: user is not in black config. ");
        return false;
    }

    /**
     * Wildcard check for white lists; value is compared as given, so callers pass the already
     * lowercased brand and model.
     */
    private boolean matchList(String[] list, String value) {
        return StringUtil.containsString(list, value)
            || StringUtil.containsString(list, "ALL");
    }

    // Each item is either a single number or a "min,max" range.
    private boolean matchRange(String[] list, int value) {
        // Each item must be numeric text, since Integer.parseInt throws for anything else and the
        // exception leaves this method.
        if (StringUtil.containsString(list, "ALL")) {
            return true;
        }
        // Items are tried in order and the first match returns true; an empty list returns false.
        for (int i = 0; i < list.length; i++) {
            String rangeItem = list[i];
            String[] rangeSplit = rangeItem.split(",");
            // A single number matches only that exact draw; an item with three or more comma parts
            // matches nothing.
            if (rangeSplit.length == 1 && Integer.parseInt(rangeSplit[0]) == value) {
                return true;
            }
            if (rangeSplit.length == 2) {
                int min = Integer.parseInt(rangeSplit[0]);
                int max = Integer.parseInt(rangeSplit[1]);
                // Bounds are ordered first and both ends are inclusive, so "900,100" and "100,900"
                // both match 100, 350 and 900 but not 950.
                int newMin = Math.min(min, max);
                int newMax = Math.max(min, max);
                if (value < newMin || value > newMax) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private String downloadConfig() {
        LogUtil.info(logTag, "ConfigDownload: download config thread start.");
        // The same 2000 value is used for both the connect and the read timeout of this one
        // request.
        final int HTTP_CONNECT_TIMEOUT = 2000;
        String defaultUrl = Constants.DOWNLOAD_URL;
        if (SceneCodeMapper.isSgamePackage()) {
            defaultUrl = Constants.DOWNLOAD_URL_SGAME;
        }
        // The base URL depends on the custom-URL switch and, failing that, on whether this is the
        // sgame package; the query always ends with brand and model.
        String url = ReportConfig.isCustomCloudUrl() ? Constants.CLOUD_URL_PREFIX : defaultUrl;
        url += ReportConfig.getConfigUrlParams() + "&brand=";
        // Only the brand is lowercased here; the model is sent in its original case, unlike the
        // lowercased model used for list matching.
        url += DeviceInfo.getBrand().toLowerCase(Locale.ENGLISH);
        url += "&model=";
        url += DeviceInfo.getModel();

        LogUtil.info(logTag, "ConfigDownload: cloud config url: " + url);
        HttpUtil httpUtil = new HttpUtil();
        httpUtil.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
        httpUtil.setReadTimeout(HTTP_CONNECT_TIMEOUT);
        // The returned text may be empty or null; loadConfig turns that into DOWNLOAD_CONFIG_EMPTY
        // and any thrown exception into DOWNLOAD_CONFIG_EXCEPTION.
        String jsonContent = httpUtil.httpGet(url);
        LogUtil.info(logTag, "ConfigDownload: config content: " + jsonContent);
        return jsonContent;
    }

    /**
     * Each failing stage returns its own ResultCode instead of throwing, and only VMP_SUCCESS
     * means globalConfig was replaced. A cached file that exists but is empty fails with
     * GET_LOCAL_CONFIG_EMPTY without falling back to a download.
     */
    public ResultCode loadConfig() {
        String jsonContent = null;

        // 首先尝试读本地文件（如果存在的话）
        if (FileUtil.fileExists(localConfigPath)) {
            try {
                LogUtil.info(logTag, "CloudChecker: start to load local config . ");
                jsonContent = FileUtil.readFileStrict(localConfigPath);
                if(TextUtil.isEmpty(jsonContent)){
                    LogUtil.debug(logTag, "CloudChecker: local config content is empty or null.");
                    return ResultCode.GET_LOCAL_CONFIG_EMPTY;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.debug(logTag, "CloudChecker: read local cloud config exception.");
                return ResultCode.READ_LOCAL_CONFIG_EXCEPTION;
            }

        } else {
            // 本地文件不存在则去尝试下载
            LogUtil.debug(logTag, "CloudChecker: can not find local cloud file. start to download it.");
            try {
                jsonContent = downloadConfig();
                if(TextUtil.isEmpty(jsonContent)){
                    LogUtil.debug(logTag, "CloudChecker: download config content is empty or null.");
                    return ResultCode.DOWNLOAD_CONFIG_EMPTY;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ResultCode.DOWNLOAD_CONFIG_EXCEPTION;
            }
        }

        // Built fresh and assigned to globalConfig only at the end, so a failed load keeps any
        // earlier config.
        CloudConfig config = new CloudConfig();
        boolean checkConfigResult = false;
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            checkConfigResult = config.parse(jsonObj);
            // Under the "apm" scheme APMKeys is required, and its absence throws JSONException,
            // failing the load. When this block runs, both config.parse and the APM parse must
            // succeed.
            if (ReportConfig.getReportScheme().compareTo("apm") == 0 ||
                    jsonObj.has("APMKeys")) {
                // APM方案的批量开关解析
                ApmConfig apmConfig = new ApmConfig();
                // The &= keeps a failure of config.parse even when the APM part succeeds; the APM
                // config is published only when both succeeded and at least one position exists.
                checkConfigResult &= apmConfig.parseConfig(jsonObj.getJSONObject("APMKeys"));
                if (checkConfigResult && apmConfig.positions.length > 0) {
                    ReportConfig.setApmConfig(apmConfig);
                }
            }
            // Each optional section below is written to shared state as soon as it parses,
            // independently of checkConfigResult, so it can take effect even when the load ends
            // with PARSE_JSON_VALUE_EXCEPTION. A section that fails to parse is only logged.
            if(jsonObj.has("limitKey")){
                VendorLimitConfig limitKeyConfig = new VendorLimitConfig();
                if(limitKeyConfig.parse(jsonObj)){
                    ReportConfig.setVendorLimitConfig(limitKeyConfig);
                }else{
                    LogUtil.debug(logTag,"CloudChecker: check vendor limited key failed, do not need limited. ");
                }
            }
            if(jsonObj.has("sceneTransform")){
                SceneTransformConfig sceneTransformConfig = new SceneTransformConfig();
                if(sceneTransformConfig.parse(jsonObj)){
                    ReportConfig.setSceneTransformConfig(sceneTransformConfig);
                }else{
                    LogUtil.debug(logTag,"CloudChecker: check vendor scene transform config failed, do not transform.");
                }
            }
            if(jsonObj.has("sceneTypeControl")){
                SceneTypeConfig sceneTypeConfig = new SceneTypeConfig();
                if(sceneTypeConfig.parse(jsonObj)){
                    // This section goes to SceneController rather than ReportConfig.
                    SceneController.getInstance().setSceneTypeConfig(sceneTypeConfig);
                }else{
                    LogUtil.debug(logTag,"CloudChecker: check scene type control config failed, do not control.");
                }
            }
            if(jsonObj.has("versionPropertyConfig")){
                VersionPropertyConfig versionPropertyConfig = new VersionPropertyConfig();
                if(versionPropertyConfig.parseVersionProperty(jsonObj)){
                    ReportConfig.setVersionPropertyConfig(versionPropertyConfig);
                }else{
                    LogUtil.debug(logTag,"CloudChecker: check version config failed, do not report version.");
                }
            }
            if(jsonObj.has("vendorChannelControl")){
                ChannelControl vendorChannelControl = new ChannelControl();
                if(vendorChannelControl.parseChannelControl(jsonObj)){
                    ReportConfig.setChannelControl(vendorChannelControl);
                }else{
                    LogUtil.debug(logTag,"CloudChecker: check vendor channel config failed, use local default channel.");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil.debug(logTag, "CloudChecker: file content parse exception.");
            return ResultCode.PARSE_JSON_CONFIG_EXCEPTION;

        }
        // Reached only when no JSONException was thrown; a false result from config.parse or the
        // APM parse ends here and leaves globalConfig unchanged.
        if(!checkConfigResult){
            LogUtil.debug(logTag, "CloudChecker: parse json's value exception.");
            return ResultCode.PARSE_JSON_VALUE_EXCEPTION;
        }

        LogUtil.info(logTag, "CloudChecker: parse cloud control json success.");
        this.globalConfig = config;
        return ResultCode.VMP_SUCCESS;
    }

    /**
     * Each call draws a new random number, so calling it again can move the user into or out of
     * any range-based list. Brand and model are lowercased with the English locale so that
     * matching does not depend on the device language.
     */
    public CloudChecker prepareUser() {
        brand = DeviceInfo.getBrand().toLowerCase(Locale.ENGLISH);
        model = DeviceInfo.getModel().toLowerCase(Locale.ENGLISH);
        Random rand = new Random();
        // nextInt(1000000) gives 0 to 999999, so config ranges above 999999 can never match.
        randomNumber = rand.nextInt(1000000);
        LogUtil.debug(logTag, "CloudChecker: get randomNumber: " + randomNumber);
        return this;
    }

    /**
     * In black mode the SDK is on unless the user hits the black list; in white mode it is on only
     * if the user matches the white list. Returns this so the feature switches can be chained
     * next.
     */
    public CloudChecker applyGlobalSwitches() {
        String debugLog;
        if (globalConfig == null) {
            debugLog = "CloudChecker: globalConfig is null.";
        } else {
            ReportConfig.setSdkFuncOpen(
                globalConfig.sdkBlackMode ? !isBlackUser(globalConfig.sdkBlackList) : isWhiteUser(globalConfig.sdkWhiteList)
            );
            debugLog = "CloudChecker: sdk func open status " + ReportConfig.isSdkFuncOpen();
        }
        LogUtil.debug(logTag, debugLog);
        return this;
    }

    /**
     * Every feature switch below follows the same rule as the SDK switch, with its own mode flag
     * and lists. All of them are judged against the same brand, model and random draw, so a user
     * inside a given range for one feature is inside that range for every feature that uses it.
     */
    public void applyFuncSwitches() {
        // When the config is missing or the SDK switch is off, every feature switch keeps its
        // previous value and onFuncSwitchesLoaded is not called.
        if (globalConfig == null || !ReportConfig.isSdkFuncOpen()) {
            LogUtil.debug(logTag, "CloudChecker: sdk func is not open in this user.");
            return;
        }

        // apply callback
        ReportConfig.setCallbackFuncOpen(
            globalConfig.callbackBlackMode ? !isBlackUser(globalConfig.callbackBlackList) : isWhiteUser(globalConfig.callbackWhiteList)
        );
        String debugLog = "CloudChecker: callback func open: " + ReportConfig.isCallbackFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply scene
        ReportConfig.setSceneFuncOpen(
            globalConfig.sceneBlackMode ? !isBlackUser(globalConfig.sceneBlackList) : isWhiteUser(globalConfig.sceneWhiteList)
        );
        debugLog = "CloudChecker: scene func open: " + ReportConfig.isSceneFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply thread
        ReportConfig.setThreadFuncOpen(
            globalConfig.threadBlackMode ? !isBlackUser(globalConfig.threadBlackList) : isWhiteUser(globalConfig.threadWhiteList)
        );
        debugLog = "CloudChecker: thread func open: " + ReportConfig.isThreadFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply light thread
        ReportConfig.setLightThreadFuncOpen(
            globalConfig.lightThreadBlackMode ? !isBlackUser(globalConfig.lightThreadBlackList) : isWhiteUser(globalConfig.lightThreadWhiteList)
        );
        debugLog = "CloudChecker: light thread func open: " + ReportConfig.isLightThreadFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply user count
        ReportConfig.setUserCountFuncOpen(
            globalConfig.userCountBlackMode ? !isBlackUser(globalConfig.userCountBlackList) : isWhiteUser(globalConfig.userCountWhiteList)
        );
        debugLog = "CloudChecker: user count func open: " + ReportConfig.isUserCountFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply net latency
        ReportConfig.setNetLatencyFuncOpen(
            globalConfig.netLatencyBlackMode ? !isBlackUser(globalConfig.netLatencyBlackList) : isWhiteUser(globalConfig.netLatencyWhiteList)
        );
        debugLog = "CloudChecker: net latency func open: " + ReportConfig.isNetLatencyFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply cpu apply
        ReportConfig.setCpuApplyFuncOpen(
                globalConfig.cpuApplyBlackMode ? !isBlackUser(globalConfig.cpuApplyBlackList) : isWhiteUser(globalConfig.cpuApplyWhiteList)
        );
        debugLog = "CloudChecker: cpu apply func open: " + ReportConfig.isCpuApplyFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply gpu apply
        ReportConfig.setGpuApplyFuncOpen(
                globalConfig.gpuApplyBlackMode ? !isBlackUser(globalConfig.gpuApplyBlackList) : isWhiteUser(globalConfig.gpuApplyWhiteList)
        );
        debugLog = "CloudChecker: gpu apply func open: " + ReportConfig.isGpuApplyFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply report
        ReportConfig.setReportFuncOpen(
            globalConfig.reportBlackMode ? !isBlackUser(globalConfig.reportBlackList) : isWhiteUser(globalConfig.reportWhiteList)
        );
        debugLog = "CloudChecker: report func open: " + ReportConfig.isReportFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply device check
        ReportConfig.setDeviceCheckFuncOpen(
            globalConfig.deviceCheckBlackMode ? !isBlackUser(globalConfig.deviceCheckBlackList) : isWhiteUser(globalConfig.deviceCheckWhiteList)
        );
        debugLog = "CloudChecker: device check func open: " + ReportConfig.isDeviceCheckFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply opt config
        ReportConfig.setOptConfigFuncOpen(
            globalConfig.optConfigBlackMode ? !isBlackUser(globalConfig.optConfigBlackList) : isWhiteUser(globalConfig.optConfigWhiteList)
        );
        debugLog = "CloudChecker: opt config func open: " + ReportConfig.isOptConfigFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply ssp
        ReportConfig.setSspFuncOpen(
            globalConfig.sspBlackMode ? !isBlackUser(globalConfig.sspBlackList) : isWhiteUser(globalConfig.sspWhiteList)
        );
        debugLog = "CloudChecker: ssp func open: " + ReportConfig.isSspFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply ssp report logic
        ReportConfig.setSspReportFuncOpen(
            globalConfig.sspReportBlackMode ? !isBlackUser(globalConfig.sspReportBlackList) : isWhiteUser(globalConfig.sspReportWhiteList)
        );
        debugLog = "CloudChecker: ssp report open: " + ReportConfig.isSspReportFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply fps strategy
        ReportConfig.setFpsStrategyFuncOpen(
            globalConfig.fpsStrategyBlackMode ? !isBlackUser(globalConfig.fpsStrategyBlackList) : isWhiteUser(globalConfig.fpsStrategyWhiteList)
        );
        debugLog = "CloudChecker: fps strategy func open: " + ReportConfig.isFpsStrategyFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply predownload
        ReportConfig.setPredownloadFuncOpen(
                globalConfig.predownloadBlackMode ? !isBlackUser(globalConfig.predownloadBlackList) : isWhiteUser(globalConfig.predownloadWhiteList)
        );
        debugLog = "CloudChecker: predownload func open: " + ReportConfig.isPredownloadFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply uniqueid report
        ReportConfig.setUniqueIdReportFuncOpen(
                globalConfig.uniqueIdReportBlackMode ? !isBlackUser(globalConfig.uniqueIdReportBlackList) : isWhiteUser(globalConfig.uniqueIdReportWhiteList)
        );
        debugLog = "CloudChecker: uniqueId report func open: " + ReportConfig.isUniqueIdReportFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply scene transform control
        ReportConfig.setSceneTransformFuncOpen(
                globalConfig.sceneTransformBlackMode ? !isBlackUser(globalConfig.sceneTransformBlackList) : isWhiteUser(globalConfig.sceneTransformWhiteList)
        );
        debugLog = "CloudChecker: scene transform control func open: " + ReportConfig.isSceneTransformFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply scene type control
        ReportConfig.setSceneTypeControlFuncOpen(
                globalConfig.sceneTypeControlBlackMode ? !isBlackUser(globalConfig.sceneTypeControlBlackList) : isWhiteUser(globalConfig.sceneTypeControlWhiteList)
        );
        debugLog = "CloudChecker: scene type control func open: " + ReportConfig.isSceneTypeControlFuncOpen();
        LogUtil.debug(logTag, debugLog);

        // apply SafeUUID report
        ReportConfig.setSafeUniqueIdReportFuncOpen(
                globalConfig.safeUniqueIdReportBlackMode ? !isBlackUser(globalConfig.safeUniqueIdReportBlackList) : isWhiteUser(globalConfig.safeUniqueIdReportWhiteList)
        );
        debugLog = "CloudChecker: safe uniqueId report func open: " + ReportConfig.isSafeUniqueIdReportFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply notch probe
        ReportConfig.setNotchProbeFuncOpen(
                globalConfig.notchProbeBlackMode ? !isBlackUser(globalConfig.notchProbeBlackList) : isWhiteUser(globalConfig.notchProbeWhiteList)
        );
        debugLog = "CloudChecker: notch probe func open: " + ReportConfig.isNotchProbeFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply version report
        ReportConfig.setVersionReportFuncOpen(
                globalConfig.versionReportBlackMode ? !isBlackUser(globalConfig.versionReportBlackList) : isWhiteUser(globalConfig.versionReportWhiteList)
        );
        debugLog = "CloudChecker: version report func open: " + ReportConfig.isVersionReportFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply transceiver
        ReportConfig.setTransceiverFuncOpen(
                globalConfig.transceiverBlackMode ? !isBlackUser(globalConfig.transceiverBlackList) : isWhiteUser(globalConfig.transceiverWhiteList)
        );
        debugLog = "CloudChecker: transceiver func open: " + ReportConfig.isTransceiverFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply transceiver Callback
        ReportConfig.setTransceiverCallbackFuncOpen(
                globalConfig.transceiverCallbackBlackMode ? !isBlackUser(globalConfig.transceiverCallbackBlackList) : isWhiteUser(globalConfig.transceiverCallbackWhiteList)
        );
        debugLog = "CloudChecker: transceiver Callback func open: " + ReportConfig.isTransceiverCallbackFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // apply send to gdptool
        ReportConfig.setSendToGdpToolFuncOpen(
                globalConfig.sendToGdpToolBlackMode ? !isBlackUser(globalConfig.sendToGdpToolBlackList) : isWhiteUser(globalConfig.sendToGdpToolWhiteList)
        );
        debugLog = "CloudChecker: send to gdptool func open: " + ReportConfig.isSendToGdpToolFuncOpen();
        LogUtil.debug(logTag, debugLog);
        // Runs only after every feature switch above has been written, so it sees the complete set
        // for this user.
        ReportConfig.onFuncSwitchesLoaded();
    }

}
