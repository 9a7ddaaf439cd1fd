package com.tencent.kgvmp.common;

/**
 * Keys of the JSON that a VmpCallback gets for a vendor signal.
 */
public enum FrequencyKey {
    FREQUENCY_SIGNAL("signal"),
    FREQUENCY_LEVEL("level");

    private final String key;

    FrequencyKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
