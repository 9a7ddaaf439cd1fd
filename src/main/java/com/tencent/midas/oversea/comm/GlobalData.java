package com.tencent.midas.oversea.comm;

/** The logged-in player and environment, set by APMidasPayNewAPI.init. */
public class GlobalData {
    private static final GlobalData instance = new GlobalData();

    public String openID;
    public String sessionID;
    /** "test" (sandbox) or "release" */
    public String env;

    public static GlobalData singleton() {
        return instance;
    }
}
