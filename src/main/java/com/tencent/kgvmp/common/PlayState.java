package com.tencent.kgvmp.common;

/**
 * Scene ids that the SDK itself looks for.
 */
public enum PlayState {
    NO_SET("-1"),
    MAIN_UI("1"),
    PLAYING("7");

    private final String value;

    PlayState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
