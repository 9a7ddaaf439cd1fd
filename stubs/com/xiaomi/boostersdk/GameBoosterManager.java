/*
 * Stand-in for the Xiaomi game booster SDK's GameBoosterManager (a phone maker's system SDK, served
 * by no registry). The phone has the booster only when the run names "xiaomi" in the system
 * property kgvmp.vendor; otherwise checkIfSupportGameBooster answers false and registering a
 * listener throws. It keeps the listeners and every game info it is given, so that a run can read
 * them and play the phone's side through the listeners. Asked for type 1002 it answers the device's
 * uuid, {"uuid": ...}, a name-based UUID of the device's Settings.Secure.ANDROID_ID ("" when the
 * device has none); other types get the last game info.
 */
package com.xiaomi.boostersdk;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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

    /** Type 1002: the device's uuid (null if it cannot be read); other types: the last game info the game shared, or null before any. */
    public static synchronized String getPlatformShareGameData(int type, Object extra) {
        if (!checkIfSupportGameBooster()) {
            return null;
        }
        if (type == 1002) {
            try {
                // the booster runs beside the app; it reads the device's id through the app's process
                Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
                String uuid = androidId == null ? "" : UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8")).toString();
                return new JSONObject().put("uuid", uuid).toString();
            } catch (Exception e) {
                return null;
            }
        }
        return GAME_INFOS.isEmpty() ? null : GAME_INFOS.get(GAME_INFOS.size() - 1);
    }
}
