/*
 * Stand-in for the Huawei iAware game SDK (a phone maker's system SDK, served by no registry).
 * The phone has the service only when the run names "huawei" in the system property kgvmp.vendor;
 * otherwise registerGame answers false (not supported). It keeps the callbacks and every game info
 * it is given, so that a run can read them and play the phone's side through the callbacks.
 */
package com.huawei.iaware.sdk.gamesdk;

import java.util.ArrayList;
import java.util.List;

public class IAwareGameSdk {

    public interface GameCallBack {
        void getPhoneInfo(String info);
    }

    /** Every registered callback, phone-wide, in order. */
    public static final List<GameCallBack> CALLBACKS = new ArrayList<GameCallBack>();
    public static final List<String> GAME_INFOS = new ArrayList<String>();

    public boolean registerGame(String packageName, GameCallBack callBack) {
        if (!"huawei".equalsIgnoreCase(System.getProperty("kgvmp.vendor")) || packageName == null) {
            return false;
        }
        synchronized (CALLBACKS) {
            CALLBACKS.add(callBack);
        }
        return true;
    }

    public void updateGameAppInfo(String info) {
        synchronized (GAME_INFOS) {
            GAME_INFOS.add(info);
        }
    }
}
