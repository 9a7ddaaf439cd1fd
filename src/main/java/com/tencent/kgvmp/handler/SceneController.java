package com.tencent.kgvmp.handler;

import com.tencent.kgvmp.config2.SceneTypeConfig;

/**
 * Turns the game's scene id into the id that the vendor gets, by the cloud's "sceneTypeControl"
 * section. Without that section a numeric scene passes as it is.
 */
public class SceneController {
    private static final SceneController INSTANCE = new SceneController();
    private volatile SceneTypeConfig config = null;

    public static SceneController getInstance() {
        return INSTANCE;
    }

    public void setSceneTypeConfig(SceneTypeConfig config) {
        this.config = config;
    }

    /** -1 means the scene is not sent to the vendor. */
    public int toVendorId(String scene) {
        SceneTypeConfig cfg = config;
        if (cfg != null) {
            return cfg.getVendorId(scene);
        }
        try {
            return Integer.parseInt(scene);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
