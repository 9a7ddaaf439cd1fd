/*
 * Stand-in for the vivo game SDK (a phone maker's system SDK, served by no registry). The phone has
 * the SDK only when the run names "vivo" in the system property kgvmp.vendor; otherwise
 * getInstance answers null. It keeps the registered callback, so that a run can play the phone's
 * side through it.
 */
package com.vivo.vivogamesdk;

public class VivoGameSDK {

    private static final VivoGameSDK INSTANCE = new VivoGameSDK();

    public volatile GameEngineCallBack callback;

    public static VivoGameSDK getInstance() {
        return "vivo".equalsIgnoreCase(System.getProperty("kgvmp.vendor")) ? INSTANCE : null;
    }

    /** This phone's SDK speaks the 1.x protocol. */
    public boolean isAvailable(String version) {
        return version != null && version.startsWith("V1.");
    }

    public boolean registerGame(String version, GameEngineCallBack callBack) {
        if (!isAvailable(version) || callBack == null) {
            return false;
        }
        this.callback = callBack;
        return true;
    }
}
