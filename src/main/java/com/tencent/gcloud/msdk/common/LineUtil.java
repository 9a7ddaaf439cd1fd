package com.tencent.gcloud.msdk.common;

import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

/**
 * LINE's settings for the LINE plug-ins.
 */
public class LineUtil {
    public static final String LINE_CHANNEL_ID = "LINE_CHANNEL_ID";
    public static final String LINE_CHECK_SDK_VERSION_ENABLE = "LINE_CHECK_SDK_VERSION_ENABLE";

    /** The client of LINE_CHANNEL_ID, made by initialize; null while no channel id is set. */
    public static LineApiClient lineApiClient;

    public static void initialize(String seqID) {
        lineApiClient = null;
        String channelID = getLineChannelID();
        if (IT.isEmpty(channelID) || MSDKPlatform.getActivity() == null) {
            MSDKLog.e("[ " + seqID + " ] Line init failed, LINE_CHANNEL_ID in MSDKConfig.ini or the activity is null");
            return;
        }
        lineApiClient = new LineApiClientBuilder(MSDKPlatform.getActivity().getApplicationContext(), channelID).build();
    }

    public static String getLineChannelID() {
        return IT.getConfig(LINE_CHANNEL_ID, "");
    }

    /** LINE_CHECK_SDK_VERSION_ENABLE = 1 turns the Android version check of LINE login on. */
    public static boolean checkSDKVersionIsEnable() {
        return IT.getConfig(LINE_CHECK_SDK_VERSION_ENABLE, false);
    }
}
