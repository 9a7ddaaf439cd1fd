/*
 * Gives fixed enum constants for report field names, so a report is keyed by these constants
 * instead of loose strings; each constant holds one name, set once by its constructor.
 */
package com.tencent.kgvmp.common;

/**
 * Report field names; getKey and getValue both give the name.
 */
public enum ReportKey {
    BATTERY_TEMP("battery_temp"),
    TIME_RELATIVE("time_relative"),
    FPS_AVG("fps_avg"),
    MATCH_MARK("match_mark"),
    SDK_SCENEID_SUPPORT("sceneid_support"),
    MATCH_STATE("match_state"),
    TEMP_LEVEL("temp_level"),
    DYNAMIC_SETTING("dynamic_setting"),
    VENDOR_LEVEL("vendor_level"),
    UNIQUE_ID("unique_id"),
    UNIQUE_ID2("unique_id2"),
    UNIQUE_ID3("unique_id3");

    private final String key;

    ReportKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the same string as getKey, so both accessors write the same field name; e.g.
     * BATTERY_TEMP gives "battery_temp" from either.
     */
    public String getValue() {
        return key;
    }
}
