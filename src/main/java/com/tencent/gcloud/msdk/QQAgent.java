package com.tencent.gcloud.msdk;

import android.content.Context;

import com.tencent.gcloud.msdk.tools.IT;

/**
 * QQ's settings for the QQ plug-ins.
 */
public class QQAgent {
    public static final String QQ_APP_ID = "QQ_APP_ID";

    public static String getQQAppId(Context context) {
        return IT.getConfig(QQ_APP_ID, "");
    }
}
