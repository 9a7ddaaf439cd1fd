package com.tencent.kgvmp.task2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body that AutoInitTask posts to the probe server to ask for its tasks.
 */
public class TaskRequest {
    private final String openId;
    private final String sdkName;
    private final String netProtocolType;
    private final String netAccessType;
    private final String gameKey;

    public TaskRequest(String openId, String sdkName, String netProtocolType, String netAccessType, String gameKey) {
        this.openId = openId;
        this.sdkName = sdkName;
        this.netProtocolType = netProtocolType;
        this.netAccessType = netAccessType;
        this.gameKey = gameKey;
    }

    /** The JSON body, or null when it cannot be built. */
    public String generatePostParam() {
        try {
            JSONObject json = new JSONObject();
            json.put("openid", openId);
            json.put("sdkname", sdkName);
            json.put("netprotocoltype", netProtocolType);
            json.put("netaccesstype", netAccessType);
            json.put("gamekey", gameKey);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
