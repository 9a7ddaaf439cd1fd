package com.tencent.gcloud.msdk.api.login;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * What a login plug-in hands to the core (observer 109) once the channel signed the user in:
 * the channel, its id and openid, and the channel's token data as JSON.
 */
public class MSDKLoginPluginInfo extends MSDKRet {
    public String channel = "";
    public int channelID;
    public String channelOpenID = "";
    public String pluginData = "";

    public MSDKLoginPluginInfo() {
    }

    public MSDKLoginPluginInfo(int methodNameID) {
        super(methodNameID, 0);
    }
}
