/*
 * Holds the SDK's shared state in static volatile fields, so every thread sees the latest write
 * without locks: game-supplied identity and match info, vendor answers, cloud config sections and
 * feature switches. Callers store values through the setters, and snapshot() merges the event
 * values, the custom info and a fixed set of identity fields into the common part of each report.
 * Several getters answer from one field under different names, so changing that field changes all
 * of them.
 */
package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.config2.ApmConfig;
import com.tencent.kgvmp.config2.ChannelControl;
import com.tencent.kgvmp.config2.SceneTransformConfig;
import com.tencent.kgvmp.config2.VendorLimitConfig;
import com.tencent.kgvmp.config2.VersionPropertyConfig;
import com.tencent.kgvmp.util.LogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's state: what the game and the device told it, the cloud config sections and the
 * feature switches. CloudChecker writes each switch as set*FuncOpen; the parts read them under
 * their own names (is*Open, is*Enabled), which answer from the same switch.
 */
public class ReportConfig {
    private static final String TAG = Constants.TAG;

    // 场景与状态，"-1" 表示尚未设置
    public static volatile String currentScene = "-1";
    /**
     * Starts as "-1" like currentScene; setCurrentScene gives both the same value.
     */
    public static volatile String lastScene = "-1";
    /**
     * An empty text means not yet given; snapshot() does not put these four fields into reports.
     */
    public static volatile String frameRate = "";
    public static volatile String secondState = "";
    public static volatile String thirdState = "";
    public static volatile String fourthState = "";
    /** Maps scene codes for the vendor; null when the cloud config has no "sceneTransform". */
    public static volatile SceneTransformConfig sceneMapper = null;

    /**
     * Never null, because setPackageName maps null to an empty string; it goes into both the
     * config URL query and each report.
     */
    private static volatile String packageName = "";
    /**
     * Unlike the other text fields in snapshot(), this one is put without String.valueOf, so a
     * null set here stays null in the map.
     */
    private static volatile String deviceFinger = "";
    private static volatile boolean debugMode = false;
    private static volatile String engineType = "";
    /**
     * Null until the game sends a match state.
     */
    private static volatile String matchState = null;
    /**
     * Counts new matches from 0, and each resetMatchData call adds one.
     */
    private static volatile int matchMark = 0;
    private static volatile String openId = "";
    private static volatile String appId = "";
    private static volatile String mapId = "";
    private static volatile String channelId = "";
    private static volatile String gpuInfo = "";
    private static volatile String apmKey = "";
    private static volatile String fpsDirty = "";
    private static volatile boolean mobileType = false;
    private static volatile String dynamicSetting = null;
    /**
     * Sent as "vendor_sdk" in each report: "1" after it is set to true, otherwise "0".
     */
    private static volatile boolean vendorSdkAvailable = false;
    /**
     * Stays -1 until a status is set; snapshot sends it as number text, for example "-1".
     */
    private static volatile int rpicStatus = -1;
    /**
     * Shared by setVendorLevel and setThermalLevel, so whichever call runs last decides the value.
     */
    private static volatile String tempLevel = null;
    private static volatile long lastTime = 0;
    private static volatile int deviceCheckResult = -1;
    /**
     * Starts as the text "-1" and keeps it until setOptConfig runs.
     */
    private static volatile String optConfig = "-1";
    /**
     * romVersion, swVersion and vendorUniqueId stay null until set, so their getters can return
     * null.
     */
    private static volatile String romVersion = null;
    private static volatile String swVersion = null;
    private static volatile String vendorUniqueId = null;
    /**
     * No setter exists for either field, so they keep these values.
     */
    private static volatile String mainVersion = "main_version";
    private static volatile String subVersion = "sub_version";

    /**
     * Each config section is null until its setter stores a parsed section, so readers must handle
     * null.
     */
    private static volatile ApmConfig apmConfig = null;
    private static volatile ChannelControl channelControl = null;
    private static volatile VendorLimitConfig vendorLimitConfig = null;
    private static volatile VersionProps versionProps = null;

    // 上报数据（事件值、电池温度等）与游戏的自定义信息
    private static final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Merged after values in snapshot(), so a key here replaces an event value with the same name.
     */
    private static final Map<String, String> customInfo = Collections.synchronizedMap(new HashMap<String, String>());

    /** The system property names that DeviceVersion reads, taken from VersionPropertyConfig. */
    public static class VersionProps {
        public final String romVersionProp;
        public final String romVersionFallbackProp;
        public final String swVersionProp;
        public final String swVersionFallbackProp;

        /**
         * Requires a non-null config, since its fields are read directly.
         */
        VersionProps(VersionPropertyConfig config) {
            romVersionProp = config.rom;
            romVersionFallbackProp = config.defaultRom;
            swVersionProp = config.software;
            swVersionFallbackProp = config.defaultSoftware;
        }
    }

    /**
     * Every switch starts closed, so each feature stays off until its setter runs.
     */
    private static volatile boolean sdkFuncOpen = false;
    private static volatile boolean callbackFuncOpen = false;
    private static volatile boolean sceneFuncOpen = false;
    private static volatile boolean threadFuncOpen = false;
    private static volatile boolean lightThreadFuncOpen = false;
    private static volatile boolean userCountFuncOpen = false;
    private static volatile boolean netLatencyFuncOpen = false;
    private static volatile boolean cpuApplyFuncOpen = false;
    private static volatile boolean gpuApplyFuncOpen = false;
    private static volatile boolean reportFuncOpen = false;
    private static volatile boolean deviceCheckFuncOpen = false;
    private static volatile boolean optConfigFuncOpen = false;
    private static volatile boolean sspFuncOpen = false;
    private static volatile boolean sspReportFuncOpen = false;
    private static volatile boolean fpsStrategyFuncOpen = false;
    private static volatile boolean predownloadFuncOpen = false;
    private static volatile boolean uniqueIdReportFuncOpen = false;
    private static volatile boolean sceneTransformFuncOpen = false;
    private static volatile boolean sceneTypeControlFuncOpen = false;
    private static volatile boolean safeUniqueIdReportFuncOpen = false;
    private static volatile boolean notchProbeFuncOpen = false;
    private static volatile boolean versionReportFuncOpen = false;
    private static volatile boolean transceiverFuncOpen = false;
    private static volatile boolean transceiverCallbackFuncOpen = false;
    private static volatile boolean sendToGdpToolFuncOpen = false;

    // 基础信息
    public static void setPackageName(String name) {
        packageName = name == null ? "" : name;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static void setDeviceFinger(String finger) {
        deviceFinger = finger;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** The debug marker file points the SDK at the test cloud config. */
    public static boolean isCustomCloudUrl() {
        // Both isCustomCloudUrl and useAlternateConfigUrl answer from debugMode, which is also
        // sent as the "debug" field of each report.
        return debugMode;
    }

    public static boolean useAlternateConfigUrl() {
        return debugMode;
    }

    public static void setEngineType(String engine) {
        engineType = engine;
    }

    public static String getReportScheme() {
        // Always returns "default".
        return "default";
    }

    /** Query string of the config URLs; the callers append "&brand=" or "&model=". */
    public static String getConfigUrlParams() {
        // The version text is written out here rather than read from Config.sdkVersion; for
        // example, package "a.b" gives "?package=a.b&version=1.3.5.2.275".
        return "?package=" + packageName + "&version=1.3.5.2.275";
    }

    public static String getUrlParams() {
        // Returns the same text as getConfigUrlParams.
        return getConfigUrlParams();
    }

    // 游戏推送的信息
    public static void setMatchState(String state) {
        matchState = state;
    }

    public static String getMatchState() {
        return matchState;
    }

    /** A new match: the mark counts up and the last event values of the old match go. */
    public static void resetMatchData() {
        matchMark++;
        ReportEvent.reportValues.clear();
    }

    /**
     * Starts at 0, so after three resetMatchData calls it returns 3.
     */
    public static int getMatchMark() {
        return matchMark;
    }

    public static void setOpenId(String id) {
        openId = id;
    }

    public static String getOpenId() {
        return openId;
    }

    public static void setAppId(String id) {
        appId = id;
    }

    public static String getBusinessId() {
        // The business id is the app id that setAppId stores.
        return appId;
    }

    public static void setMapId(String id) {
        mapId = id;
    }

    public static void setChannelId(String id) {
        channelId = id;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static void setGpuInfo(String gpu) {
        gpuInfo = gpu;
    }

    public static void setApmKey(String key) {
        apmKey = key;
    }

    public static void setFpsDirty(String dirty) {
        fpsDirty = dirty;
    }

    public static void setMobileType(boolean type) {
        mobileType = type;
    }

    /**
     * Null is accepted and then returned as is by getDynamicSetting.
     */
    public static void setDynamicSetting(String setting) {
        dynamicSetting = setting;
    }

    public static String getDynamicSetting() {
        return dynamicSetting;
    }

    public static void putCustomInfo(String key, String value) {
        // Nothing in this class removes entries, so a repeated key replaces the earlier value.
        customInfo.put(key, value);
    }

    /** Account and password of the transceiver: the game's open id and app id. */
    public static String getTransceiverAccount() {
        return openId;
    }

    public static String getTransceiverPassword() {
        return appId;
    }

    // 场景
    /** The scene is also kept as the last one, which the next scene change is reported against. */
    public static void setCurrentScene(String scene) {
        // After this call lastScene and currentScene are equal, and snapshot() sends currentScene
        // as "scene".
        currentScene = scene;
        lastScene = scene;
    }

    public static void setLastTime(long time) {
        lastTime = time;
    }

    public static long getLastTime() {
        return lastTime;
    }

    public static void put(String key, String value) {
        values.put(key, value);
    }

    public static void put(int key, String value) {
        // The int key is stored as its decimal text, so put(7, v) and put("7", v) write the same
        // entry.
        values.put(String.valueOf(key), value);
    }

    // 厂商信息
    public static void setVendorSdkAvailable(boolean available) {
        vendorSdkAvailable = available;
    }

    public static void setRpicStatus(int status) {
        rpicStatus = status;
    }

    /** Vendor level and thermal level are one value under two names. */
    public static void setVendorLevel(String level) {
        tempLevel = level;
    }

    public static void setThermalLevel(String level) {
        tempLevel = level;
    }

    public static String getTempLevel() {
        // Null until either level setter runs.
        return tempLevel;
    }

    public static String getVendorUniqueId() {
        return vendorUniqueId;
    }

    /** The vendor's id comes with the game's DeviceBind data. */
    public static void loadVendorUniqueId(HashMap<String, String> data) {
        // data must be non-null; a missing AppSyDid entry sets the id to null rather than keeping
        // the old one.
        vendorUniqueId = data.get("AppSyDid");
    }

    // 检测结果
    public static void setDeviceCheckResult(int result) {
        deviceCheckResult = result;
    }

    public static int getDeviceCheckResult() {
        // Returns -1 until setDeviceCheckResult runs.
        return deviceCheckResult;
    }

    public static void setOptConfig(String config) {
        optConfig = config;
    }

    public static String getOptConfig() {
        return optConfig;
    }

    /**
     * Alias of getOptConfig.
     */
    public static String getOptCfg() {
        return getOptConfig();
    }

    public static String getRomVersion() {
        return romVersion;
    }

    public static void setRomVersion(String version) {
        romVersion = version;
    }

    public static String getSwVersion() {
        return swVersion;
    }

    public static void setSwVersion(String version) {
        swVersion = version;
    }

    /** ConfigStore key names of the game's version codes. */
    public static String getMainVersion() {
        return mainVersion;
    }

    public static String getSubVersion() {
        return subVersion;
    }

    // 云控配置段
    public static void setApmConfig(ApmConfig config) {
        apmConfig = config;
    }

    public static ApmConfig getApmConfig() {
        return apmConfig;
    }

    public static void setChannelControl(ChannelControl control) {
        channelControl = control;
    }

    public static ChannelControl getChannelControl() {
        return channelControl;
    }

    public static void setVendorLimitConfig(VendorLimitConfig config) {
        vendorLimitConfig = config;
    }

    public static VendorLimitConfig getVendorLimitConfig() {
        return vendorLimitConfig;
    }

    public static void setSceneTransformConfig(SceneTransformConfig config) {
        sceneMapper = config;
    }

    public static void setVersionPropertyConfig(VersionPropertyConfig config) {
        // Builds a fresh VersionProps on each call, so config must be non-null; the property names
        // are copied at this moment.
        versionProps = new VersionProps(config);
    }

    public static VersionProps getVersionProps() {
        // Null until setVersionPropertyConfig runs.
        return versionProps;
    }

    /** What every report carries besides its own fields. */
    static HashMap<String, String> snapshot() {
        // Returns a new map on each call, so callers may change it freely.
        HashMap<String, String> map = new HashMap<String, String>();
        synchronized (values) {
            // Order matters: event values first, then custom info, then the fixed fields, so each
            // later source overwrites the same key from an earlier one; for example, custom info
            // under the key "scene" is replaced by currentScene.
            map.putAll(values);
        }
        synchronized (customInfo) {
            map.putAll(customInfo);
        }
        map.put("package", packageName);
        map.put("device_finger", deviceFinger);
        // Booleans are sent as "1" or "0".
        map.put("debug", debugMode ? "1" : "0");
        // String.valueOf turns a null field into the text "null" rather than a null map value.
        map.put("engine", String.valueOf(engineType));
        map.put("openid", String.valueOf(openId));
        map.put("appid", String.valueOf(appId));
        map.put("mapid", String.valueOf(mapId));
        map.put("channelid", String.valueOf(channelId));
        map.put("gpu", String.valueOf(gpuInfo));
        map.put("apm_key", String.valueOf(apmKey));
        map.put("fps_dirty", String.valueOf(fpsDirty));
        map.put("mobile_type", mobileType ? "1" : "0");
        map.put("vendor_sdk", vendorSdkAvailable ? "1" : "0");
        map.put("rpic", String.valueOf(rpicStatus));
        map.put("scene", String.valueOf(currentScene));
        return map;
    }

    /** Called by CloudChecker once every function switch is set. */
    public static void onFuncSwitchesLoaded() {
        // Only logs three of the switches and changes no state.
        LogUtil.debug(TAG, "ReportConfig: switches loaded. report: " + reportFuncOpen
                + ", callback: " + callbackFuncOpen + ", transceiver: " + transceiverFuncOpen);
    }

    // 云控开关（CloudChecker 写入）
    public static void setSdkFuncOpen(boolean open) {
        // Each switch is a separate volatile write, so while CloudChecker is still setting them a
        // reader may see some switches updated and others not.
        sdkFuncOpen = open;
    }

    public static boolean isSdkFuncOpen() {
        return sdkFuncOpen;
    }

    public static void setCallbackFuncOpen(boolean open) {
        callbackFuncOpen = open;
    }

    public static boolean isCallbackFuncOpen() {
        return callbackFuncOpen;
    }

    public static void setSceneFuncOpen(boolean open) {
        sceneFuncOpen = open;
    }

    public static boolean isSceneFuncOpen() {
        return sceneFuncOpen;
    }

    public static void setThreadFuncOpen(boolean open) {
        threadFuncOpen = open;
    }

    public static boolean isThreadFuncOpen() {
        return threadFuncOpen;
    }

    public static void setLightThreadFuncOpen(boolean open) {
        lightThreadFuncOpen = open;
    }

    public static boolean isLightThreadFuncOpen() {
        return lightThreadFuncOpen;
    }

    public static void setUserCountFuncOpen(boolean open) {
        userCountFuncOpen = open;
    }

    public static boolean isUserCountFuncOpen() {
        return userCountFuncOpen;
    }

    public static void setNetLatencyFuncOpen(boolean open) {
        netLatencyFuncOpen = open;
    }

    public static boolean isNetLatencyFuncOpen() {
        return netLatencyFuncOpen;
    }

    public static void setCpuApplyFuncOpen(boolean open) {
        cpuApplyFuncOpen = open;
    }

    public static boolean isCpuApplyFuncOpen() {
        return cpuApplyFuncOpen;
    }

    public static void setGpuApplyFuncOpen(boolean open) {
        gpuApplyFuncOpen = open;
    }

    public static boolean isGpuApplyFuncOpen() {
        return gpuApplyFuncOpen;
    }

    public static void setReportFuncOpen(boolean open) {
        reportFuncOpen = open;
    }

    public static boolean isReportFuncOpen() {
        return reportFuncOpen;
    }

    public static void setDeviceCheckFuncOpen(boolean open) {
        deviceCheckFuncOpen = open;
    }

    /**
     * isDeviceCheckOpen answers from this same switch.
     */
    public static boolean isDeviceCheckFuncOpen() {
        return deviceCheckFuncOpen;
    }

    public static void setOptConfigFuncOpen(boolean open) {
        optConfigFuncOpen = open;
    }

    /**
     * isOptCheckOpen answers from this same switch.
     */
    public static boolean isOptConfigFuncOpen() {
        return optConfigFuncOpen;
    }

    public static void setSspFuncOpen(boolean open) {
        sspFuncOpen = open;
    }

    public static boolean isSspFuncOpen() {
        return sspFuncOpen;
    }

    public static void setSspReportFuncOpen(boolean open) {
        sspReportFuncOpen = open;
    }

    public static boolean isSspReportFuncOpen() {
        return sspReportFuncOpen;
    }

    public static void setFpsStrategyFuncOpen(boolean open) {
        fpsStrategyFuncOpen = open;
    }

    /**
     * isFpsStrategyOpen returns the same value.
     */
    public static boolean isFpsStrategyFuncOpen() {
        return fpsStrategyFuncOpen;
    }

    public static void setPredownloadFuncOpen(boolean open) {
        predownloadFuncOpen = open;
    }

    /**
     * isPredownloadCheckOpen returns the same value.
     */
    public static boolean isPredownloadFuncOpen() {
        return predownloadFuncOpen;
    }

    public static void setUniqueIdReportFuncOpen(boolean open) {
        uniqueIdReportFuncOpen = open;
    }

    public static boolean isUniqueIdReportFuncOpen() {
        return uniqueIdReportFuncOpen;
    }

    public static void setSceneTransformFuncOpen(boolean open) {
        sceneTransformFuncOpen = open;
    }

    public static boolean isSceneTransformFuncOpen() {
        return sceneTransformFuncOpen;
    }

    public static void setSceneTypeControlFuncOpen(boolean open) {
        sceneTypeControlFuncOpen = open;
    }

    public static boolean isSceneTypeControlFuncOpen() {
        return sceneTypeControlFuncOpen;
    }

    /**
     * Kept separate from uniqueIdReportFuncOpen; only its own getter reads it in this class.
     */
    public static void setSafeUniqueIdReportFuncOpen(boolean open) {
        safeUniqueIdReportFuncOpen = open;
    }

    public static boolean isSafeUniqueIdReportFuncOpen() {
        return safeUniqueIdReportFuncOpen;
    }

    public static void setNotchProbeFuncOpen(boolean open) {
        notchProbeFuncOpen = open;
    }

    /**
     * isNotchProbeOpen returns the same value.
     */
    public static boolean isNotchProbeFuncOpen() {
        return notchProbeFuncOpen;
    }

    public static void setVersionReportFuncOpen(boolean open) {
        versionReportFuncOpen = open;
    }

    public static boolean isVersionReportFuncOpen() {
        return versionReportFuncOpen;
    }

    public static void setTransceiverFuncOpen(boolean open) {
        transceiverFuncOpen = open;
    }

    public static boolean isTransceiverFuncOpen() {
        return transceiverFuncOpen;
    }

    public static void setTransceiverCallbackFuncOpen(boolean open) {
        transceiverCallbackFuncOpen = open;
    }

    public static boolean isTransceiverCallbackFuncOpen() {
        return transceiverCallbackFuncOpen;
    }

    public static void setSendToGdpToolFuncOpen(boolean open) {
        sendToGdpToolFuncOpen = open;
    }

    public static boolean isSendToGdpToolFuncOpen() {
        return sendToGdpToolFuncOpen;
    }

    // 各模块按自己的名字读取同一开关
    public static boolean isRegisterOpen() {
        // isRegisterOpen, isCallbackEnabled, isLevelNotifyEnabled and isRpicNotifyEnabled all
        // return callbackFuncOpen, so one cloud switch turns all four on or off.
        return callbackFuncOpen;
    }

    public static boolean isCallbackEnabled() {
        return callbackFuncOpen;
    }

    public static boolean isLevelNotifyEnabled() {
        return callbackFuncOpen;
    }

    public static boolean isRpicNotifyEnabled() {
        return callbackFuncOpen;
    }

    public static boolean isReportEnabled() {
        // isReportEnabled and isLevelReportEnabled both follow reportFuncOpen;
        // MessageBuilder.checkStrategy reports only while it is open.
        return reportFuncOpen;
    }

    public static boolean isLevelReportEnabled() {
        return reportFuncOpen;
    }

    public static boolean isDeviceCheckOpen() {
        return deviceCheckFuncOpen;
    }

    public static boolean isOptCheckOpen() {
        return optConfigFuncOpen;
    }

    public static boolean isFpsStrategyOpen() {
        return fpsStrategyFuncOpen;
    }

    public static boolean isPredownloadCheckOpen() {
        return predownloadFuncOpen;
    }

    public static boolean isNotchProbeOpen() {
        return notchProbeFuncOpen;
    }

    public static boolean isTransceiverOpen() {
        // Two names for transceiverFuncOpen.
        return transceiverFuncOpen;
    }

    public static boolean isTransceiverEnabled() {
        return transceiverFuncOpen;
    }

    public static boolean isTransceiverCallbackOpen() {
        // Follows transceiverCallbackFuncOpen, which is separate from the main transceiver switch,
        // so callbacks can be off while tasks run.
        return transceiverCallbackFuncOpen;
    }

    public static boolean isTransceiverCallbackEnabled() {
        return transceiverCallbackFuncOpen;
    }

    public static boolean isUserInfoReportOpen() {
        // Follows uniqueIdReportFuncOpen, not safeUniqueIdReportFuncOpen.
        return uniqueIdReportFuncOpen;
    }

    public static boolean isGdpReportEnabled() {
        // All three GDP names follow sendToGdpToolFuncOpen.
        return sendToGdpToolFuncOpen;
    }

    public static boolean isGdpBindEnabled() {
        return sendToGdpToolFuncOpen;
    }

    public static boolean isGdpHandlerEnabled() {
        return sendToGdpToolFuncOpen;
    }

    public static boolean isSceneMapEnabled() {
        // Mind the pairing: isSceneMapEnabled reads the scene type control switch, while
        // isSceneMappingEnabled reads the scene transform switch.
        return sceneTypeControlFuncOpen;
    }

    public static boolean isSceneMappingEnabled() {
        return sceneTransformFuncOpen;
    }

    public static boolean isVersionSaveEnabled() {
        // Follows versionReportFuncOpen.
        return versionReportFuncOpen;
    }
}
