package com.tencent.gcloud.msdk.common;

import com.tencent.gcloud.msdk.tools.IT;

/**
 * LINE's settings for the LINE plug-ins.
 */
public class LineUtil {
    public static final String LINE_CHANNEL_ID = "LINE_CHANNEL_ID";
    public static final String LINE_CHECK_SDK_VERSION_ENABLE = "LINE_CHECK_SDK_VERSION_ENABLE";

    public static String getLineChannelID() {
        return IT.getConfig(LINE_CHANNEL_ID, "");
    }

    /** LINE_CHECK_SDK_VERSION_ENABLE = 1 turns the Android version check of LINE login on. */
    public static boolean checkSDKVersionIsEnable() {
        return IT.getConfig(LINE_CHECK_SDK_VERSION_ENABLE, false);
    }
}
