/*
 * Stand-in for the OPPO oiface SDK's OifaceManager (a phone maker's system SDK, served by no
 * registry). The phone has the oiface service only when the run names "oppo" in the system
 * property kgvmp.vendor; otherwise getOifaceversion answers null (not supported). It keeps the
 * status callbacks and every game info it is given, so that a run can read them and play the
 * phone's side through the callbacks.
 */
package com.oppo.oiface;

import java.util.ArrayList;
import java.util.List;

public class OifaceManager {

    private static final OifaceManager INSTANCE = new OifaceManager();

    public final List<CallBack> callbacks = new ArrayList<CallBack>();
    public final List<String> gameInfos = new ArrayList<String>();

    public static OifaceManager getInstance() {
        return INSTANCE;
    }

    public String getOifaceversion() {
        return "oppo".equalsIgnoreCase(System.getProperty("kgvmp.vendor")) ? "1.0" : null;
    }

    public synchronized void systemStatus(CallBack callBack) {
        callbacks.add(callBack);
    }

    public synchronized boolean updateGameInfo(String json) {
        gameInfos.add(json);
        return true;
    }
}
