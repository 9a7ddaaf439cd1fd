package com.tencent.kgvmp.report;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.common.PlayState;
import com.tencent.kgvmp.handler.SceneController;
import com.tencent.kgvmp.util.LogUtil;

import java.util.HashMap;

/**
 * The events that ReportManager sends, and the match and scene state that the FPS records carry.
 * The state getters read ReportConfig, which the game's updates write.
 */
public enum ReportEvent {
    INIT("tgpa_init", ReportEventType.SDK),
    REGISTER("tgpa_register", ReportEventType.SDK),
    NOTCH("tgpa_notch", ReportEventType.DEVICE),
    DATA("tgpa_data", ReportEventType.SDK),
    SCENE_CHANGE("tgpa_scene", ReportEventType.PERFORMANCE),
    FPS_RECORD("tgpa_fps", ReportEventType.PERFORMANCE),
    MATCH_FPS("tgpa_match_fps", ReportEventType.PERFORMANCE),
    FPS_STRATEGY("tgpa_fps_strategy", ReportEventType.PERFORMANCE),
    DYNAMIC_SETTING("tgpa_dynamic_setting", ReportEventType.PERFORMANCE),
    PRE_DOWNLOAD("tgpa_predownload", ReportEventType.SDK),
    UNIQUE_ID("tgpa_unique_id", ReportEventType.DEVICE);

    private final String eventName;
    private final ReportEventType type;

    ReportEvent(String eventName, ReportEventType type) {
        this.eventName = eventName;
        this.type = type;
    }

    public String getEventName() {
        return eventName;
    }

    public ReportEventType getType() {
        return type;
    }

    /** The scene last reported by the game (DataDealer2). */
    public static String currentState = PlayState.NO_SET.getValue();

    /** The latest value of each event type, appended to every FPS record. */
    public static HashMap<String, String> reportValues = new HashMap<String, String>();

    public static void updateState(String state) {
        currentState = state;
        ReportConfig.setCurrentScene(state);
    }

    public static void reportEvent(int type, String value) {
        reportValues.put(String.valueOf(type), value);
    }

    public static int getMatchMark() {
        return ReportConfig.getMatchMark();
    }

    public static String getSceneId() {
        return ReportConfig.currentScene;
    }

    /** A scene is supported when the vendor is sent an id for it. */
    public static boolean isSceneSupported(String sceneId) {
        return SceneController.getInstance().toVendorId(sceneId) != -1;
    }

    public static String getMatchState() {
        return ReportConfig.getMatchState();
    }

    public static String getTempLevel() {
        return ReportConfig.getTempLevel();
    }

    public static String getDynamicSetting() {
        return ReportConfig.getDynamicSetting();
    }

    public static void logKey(String key) {
        LogUtil.debug(Constants.TAG, "FpsRecord: key: " + key);
    }
}
