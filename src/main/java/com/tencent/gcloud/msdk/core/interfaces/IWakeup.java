package com.tencent.gcloud.msdk.core.interfaces;

/**
 * Turns the launch data of a game started by a platform app into that platform's login info.
 */
public interface IWakeup {
    /** Returns the MSDKLoginPluginInfo JSON, or null when the data is not this platform's. */
    String makeLoginWakeupRet(String openIDInfo);
}
