package com.tencent.gcloud.msdk.core.Report;

import java.util.HashMap;

/**
 * A report plug-in, created by the core with no argument.
 */
public interface ReportInterface {
    void init();

    void reportEvent(String channelName, String eventName, HashMap<String, String> params, boolean realTime, String extJson);

    void setPushToken(String channelName, String token);
}
