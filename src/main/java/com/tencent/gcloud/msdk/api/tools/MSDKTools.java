package com.tencent.gcloud.msdk.api.tools;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.tools.IT;

/**
 * Tools of the msdk API.
 */
public class MSDKTools {
    /** The channel openid of the last login plug-in info handed to the core, when it is channel's; else "". */
    public static String getLoginChannelOpenID(String channel) {
        MSDKRet ret = IT.getLastRet(109);
        if (ret instanceof MSDKLoginPluginInfo && ((MSDKLoginPluginInfo) ret).channel.equals(channel)) {
            String openID = ((MSDKLoginPluginInfo) ret).channelOpenID;
            return openID == null ? "" : openID;
        }
        return "";
    }
}
