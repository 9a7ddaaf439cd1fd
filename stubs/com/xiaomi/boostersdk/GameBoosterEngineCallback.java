/*
 * Stand-in for the Xiaomi game booster SDK's callback (a phone maker's system SDK, served by no
 * registry): the phone's thermal control level.
 */
package com.xiaomi.boostersdk;

public interface GameBoosterEngineCallback {
    void onThermalControlChanged(int level);
}
