package com.tencent.kgvmp.common;

/**
 * Ids of the values that the game pushes with updateGameInfo(int, ...). getId, getValue and
 * getCode all give the id; getKey gives the report field name.
 */
public enum CommandField {
    MAIN_VERCODE(1, "main_vercode"),
    SUB_VERCODE(2, "sub_vercode"),
    STRATEGY_CHECK(3, "strategy_check"),
    SCENE(4, "scene"),
    FPS(5, "fps"),
    ROLE_STATUS(6, "role_status"),
    USERS_COUNT(7, "users_count"),
    FPS_TARGET(8, "fps_target"),
    MODEL_LEVEL(9, "model_level"),
    HD_MODEL(10, "hd_model"),
    COMMOND_ID(16, "device_state");

    private final int id;
    private final String key;

    CommandField(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public int getValue() {
        return id;
    }

    public int getCode() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
