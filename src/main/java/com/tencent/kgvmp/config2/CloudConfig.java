/*
 * Sets the feature fields by reflection. For each name in FEATURES, parse sets the public fields
 * named name + "BlackMode", name + "BlackList" and name + "WhiteList". FEATURES and the field
 * declarations must therefore stay in step, or parse throws. Features are handled in array order,
 * so after a failure the earlier features keep their new values.
 */
package com.tencent.kgvmp.config2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feature switches of the cloud config. Each feature is a section
 * {"mode":"black"|"white","black":{list},"white":{list}} (lists as ReportUploader reads them).
 * Black mode opens the feature unless the user hits the black list; white mode opens it only for
 * users on the white list. A missing feature stays in white mode with empty lists, so it is
 * closed; a missing "sdk" section fails the parse.
 */
public class CloudConfig {
    /**
     * Each entry must match the prefix of three public fields below; the order only decides which
     * fields are already set when a later entry fails.
     */
    static final String[] FEATURES = {"sdk", "callback", "scene", "thread", "lightThread", "userCount",
        "netLatency", "cpuApply", "gpuApply", "report", "deviceCheck", "optConfig", "ssp", "sspReport",
        "fpsStrategy", "predownload", "uniqueIdReport", "sceneTransform", "sceneTypeControl",
        "safeUniqueIdReport", "notchProbe", "versionReport", "transceiver", "transceiverCallback",
        "sendToGdpTool"};

    /**
     * True only when the feature's section has mode "black"; "white", any other mode or no section
     * gives false.
     */
    public boolean sdkBlackMode, callbackBlackMode, sceneBlackMode, threadBlackMode, lightThreadBlackMode,
        userCountBlackMode, netLatencyBlackMode, cpuApplyBlackMode, gpuApplyBlackMode, reportBlackMode,
        deviceCheckBlackMode, optConfigBlackMode, sspBlackMode, sspReportBlackMode, fpsStrategyBlackMode,
        predownloadBlackMode, uniqueIdReportBlackMode, sceneTransformBlackMode, sceneTypeControlBlackMode,
        safeUniqueIdReportBlackMode, notchProbeBlackMode, versionReportBlackMode, transceiverBlackMode,
        transceiverCallbackBlackMode, sendToGdpToolBlackMode;

    /**
     * Never null after parse, because list returns an empty ReportUploader for a missing section
     * or sub-list.
     */
    public ReportUploader sdkBlackList, sdkWhiteList, callbackBlackList, callbackWhiteList, sceneBlackList,
        sceneWhiteList, threadBlackList, threadWhiteList, lightThreadBlackList, lightThreadWhiteList,
        userCountBlackList, userCountWhiteList, netLatencyBlackList, netLatencyWhiteList, cpuApplyBlackList,
        cpuApplyWhiteList, gpuApplyBlackList, gpuApplyWhiteList, reportBlackList, reportWhiteList,
        deviceCheckBlackList, deviceCheckWhiteList, optConfigBlackList, optConfigWhiteList, sspBlackList,
        sspWhiteList, sspReportBlackList, sspReportWhiteList, fpsStrategyBlackList, fpsStrategyWhiteList,
        predownloadBlackList, predownloadWhiteList, uniqueIdReportBlackList, uniqueIdReportWhiteList,
        sceneTransformBlackList, sceneTransformWhiteList, sceneTypeControlBlackList, sceneTypeControlWhiteList,
        safeUniqueIdReportBlackList, safeUniqueIdReportWhiteList, notchProbeBlackList, notchProbeWhiteList,
        versionReportBlackList, versionReportWhiteList, transceiverBlackList, transceiverWhiteList,
        transceiverCallbackBlackList, transceiverCallbackWhiteList, sendToGdpToolBlackList,
        sendToGdpToolWhiteList;

    /**
     * A null section or a missing key gives an empty list, so a missing feature still gets two
     * non-null lists.
     */
    private static ReportUploader list(JSONObject section, String key) throws JSONException {
        ReportUploader list = new ReportUploader();
        JSONObject json = section == null ? null : section.optJSONObject(key);
        if (json != null) {
            list.parse(json);
        }
        return list;
    }

    public boolean parse(JSONObject json) throws JSONException {
        try {
            for (String feature : FEATURES) {
                JSONObject section = json.optJSONObject(feature);
                // getField finds public fields only, so these three fields must stay public.
                getClass().getField(feature + "BlackMode").setBoolean(this,
                    section != null && "black".equals(section.optString("mode")));
                getClass().getField(feature + "BlackList").set(this, list(section, "black"));
                getClass().getField(feature + "WhiteList").set(this, list(section, "white"));
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field comes out as a JSONException, so callers handle a
            // single exception type.
            throw new JSONException(e.toString());
        }
        // The key is checked only after every field is set; e.g. {"scene":{"mode":"black"}} sets
        // sceneBlackMode and returns false. has checks only the key, so a non-object "sdk" returns
        // true while sdkBlackMode stays false.
        return json.has("sdk");
    }
}
