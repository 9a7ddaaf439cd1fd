package com.tencent.kgvmp;

/**
 * Implemented by the game: gets the system info (vendor signals) as JSON.
 */
public interface VmpCallback {
    void notifySystemInfo(String json);
}
