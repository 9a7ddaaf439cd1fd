/*
 * Collects the SDK's reports into one private send, which every public report method calls with
 * its event and its own fields. Session state lives in static fields: initReport resets the start
 * time and draws a fresh session number, and send stamps both onto every report along with
 * ReportConfig's common fields. Reports sent before initReport runs still go out, but with an
 * empty session number and with times counted from class load. For each report, send checks
 * whether DataReporter has a user id and picks the route from that.
 */
package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.config.DeviceVersion;
import com.tencent.kgvmp.config.StorageInfo;
import com.tencent.kgvmp.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The SDK's reports. Each adds the common fields from ReportConfig and goes out through
 * DataReporter (TDM or beacon) when one of those is there, else through TdmReporter.
 */
public class ReportManager {
    private static final String TAG = Constants.TAG;

    private static String baseDir = null;
    /**
     * Set at class load, so getTimeRelative has a base even if initReport is never called.
     */
    private static long startTime = System.currentTimeMillis();
    private static String vmpNumber = "";

    public static void setFilePath(String path) {
        baseDir = path;
    }

    /** The external files dir, where the downloaded config files are kept. */
    public static String getBaseDir() {
        return baseDir;
    }

    /** Starts a report session: the relative times count from here, under a new session number. */
    public static void initReport() {
        startTime = System.currentTimeMillis();
        // A random UUID with its hyphens removed, which leaves 32 hex characters.
        vmpNumber = UUID.randomUUID().toString().replace("-", "");
    }

    public static String getVmpNumber() {
        return vmpNumber;
    }

    public static String getTimeRelative() {
        // Milliseconds since the session start, as text: a start of 1000 and a current time of
        // 3500 give "2500".
        return String.valueOf(System.currentTimeMillis() - startTime);
    }

    private static void send(ReportEvent event, HashMap<String, String> params) {
        HashMap<String, String> map = ReportConfig.snapshot();
        map.put("vmp_number", vmpNumber);
        map.put("time_relative", getTimeRelative());
        if (params != null) {
            // Caller fields go in last, so a caller key such as time_relative replaces the common
            // value. A null params sends only the common fields.
            map.putAll(params);
        }
        // When DataReporter has a user id, it takes this report. Otherwise the event name is added
        // to the fields and the event's type id goes to TdmReporter.
        if (DataReporter.getUserId() != null) {
            DataReporter.reportEvent(event, map);
        } else {
            LogUtil.debug(TAG, "ReportManager: no tdm or beacon, report through tdm reporter.");
            map.put("event_name", event.getEventName());
            TdmReporter.report(event.getType(), map);
        }
    }

    /** The device's ROM and software versions (when the cloud config names their properties) and storage sizes go with it. */
    public static void reportInitResult(String version, String code, HashMap<String, String> params) {
        // Copies params so the caller's map is not changed. A null params throws
        // NullPointerException here.
        HashMap<String, String> map = new HashMap<String, String>(params);
        map.put("version", version);
        map.put("code", code);
        // The version fields are added only when the cloud config names the version properties.
        if (ReportConfig.getVersionProps() != null) {
            map.put("rom_version", DeviceVersion.getRomVersion());
            map.put("sw_version", DeviceVersion.getSwVersion());
        }
        StorageInfo storage = StorageInfo.getInstance();
        map.put("external_total", String.valueOf(storage.getExternalTotal()));
        map.put("external_avail", String.valueOf(storage.getExternalAvail()));
        map.put("internal_total", String.valueOf(storage.getInternalTotal()));
        map.put("internal_avail", String.valueOf(storage.getInternalAvail()));
        send(ReportEvent.INIT, map);
    }

    public static void reportRegisterResult(HashMap<String, String> params) {
        send(ReportEvent.REGISTER, params);
    }

    public static void reportNotchInfo(HashMap<String, String> params) {
        send(ReportEvent.NOTCH, params);
    }

    public static void report(HashMap<String, String> params) {
        send(ReportEvent.DATA, params);
    }

    public static void reportData(HashMap<String, String> params) {
        report(params);
    }

    public static void reportLevel(HashMap<String, String> params) {
        report(params);
    }

    /** The time spent in the last scene is counted from ReportConfig's last time. */
    public static void reportSceneChange(String newScene, String lastScene) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("scene", newScene);
        map.put("last_scene", lastScene);
        // Milliseconds since ReportConfig's last time. This method reads that time but does not
        // reset it.
        map.put("duration", String.valueOf(System.currentTimeMillis() - ReportConfig.getLastTime()));
        send(ReportEvent.SCENE_CHANGE, map);
    }

    /** One FPS record, its values joined by "|" per key (FpsRecord). */
    public static void reportValues(HashMap<String, String> values) {
        send(ReportEvent.FPS_RECORD, values);
    }

    public static void submitRecord(HashMap<String, String> values) {
        reportValues(values);
    }

    public static void reportMatchFps(ArrayList<Float> fps) {
        // Joins the values with "_": [59.5, 60.0] gives "59.5_60.0" with count "2", and an empty
        // list gives "" with count "0".
        StringBuilder sb = new StringBuilder();
        for (Float value : fps) {
            if (sb.length() > 0) {
                sb.append("_");
            }
            sb.append(value);
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("match_fps", sb.toString());
        map.put("count", String.valueOf(fps.size()));
        send(ReportEvent.MATCH_FPS, map);
    }

    public static void reportFps(HashMap<String, String> params) {
        send(ReportEvent.FPS_STRATEGY, params);
    }

    public static void reportDynamicSetting(String setting) {
        HashMap<String, String> map = new HashMap<String, String>();
        // A null setting is sent as the text "null".
        map.put("dynamic_setting", String.valueOf(setting));
        send(ReportEvent.DYNAMIC_SETTING, map);
    }

    public static void reportPreDownload(HashMap<String, String> params) {
        send(ReportEvent.PRE_DOWNLOAD, params);
    }

    public static void reportUniqueIdData(HashMap<String, String> params) {
        send(ReportEvent.UNIQUE_ID, params);
    }
}
