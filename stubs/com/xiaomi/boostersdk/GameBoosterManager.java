/*
 * Stand-in for the Xiaomi game booster SDK's GameBoosterManager (a phone maker's system SDK, served
 * by no registry). The phone has the booster only when the run names "xiaomi" in the system
 * property kgvmp.vendor; otherwise checkIfSupportGameBooster answers false and registering a
 * listener throws. It keeps the listeners and every game info it is given, so that a run can read
 * them and play the phone's side through the listeners.
 */
package com.xiaomi.boostersdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GameBoosterManager {

    public static final List<GameBoosterEngineCallback> LISTENERS = new ArrayList<GameBoosterEngineCallback>();
    public static final List<String> GAME_INFOS = new ArrayList<String>();

    public static boolean checkIfSupportGameBooster() {
        return "xiaomi".equalsIgnoreCase(System.getProperty("kgvmp.vendor"));
    }

    public static synchronized void registerThermalControlListener(Context context, GameBoosterEngineCallback callback) {
        if (!checkIfSupportGameBooster()) {
            throw new IllegalStateException("game booster is not supported");
        }
        LISTENERS.add(callback);
    }

    public static synchronized void updateGameInfo(String json) {
        GAME_INFOS.add(json);
    }

    /** The last game info the game shared, or null before any (the type is not read). */
    public static synchronized String getPlatformShareGameData(int type, Object extra) {
        if (!checkIfSupportGameBooster() || GAME_INFOS.isEmpty()) {
            return null;
        }
        return GAME_INFOS.get(GAME_INFOS.size() - 1);
    }
}
