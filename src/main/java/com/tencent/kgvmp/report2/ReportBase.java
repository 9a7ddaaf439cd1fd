package com.tencent.kgvmp.report2;

import com.tencent.kgvmp.report.ReportManager;

import java.util.HashMap;

/**
 * Report channel of the transceiver tasks: each task result goes to the SDK's report sink
 * (ReportManager), marked with the task type and the transceiver account.
 */
public class ReportBase {
    private static final ReportBase instance = new ReportBase();
    private String openId = "";
    private String gameId = "";

    private ReportBase() {
    }

    public static ReportBase getInstance() {
        return instance;
    }

    public void init(String openId, String gameId) {
        this.openId = openId;
        this.gameId = gameId;
    }

    public void report(String eventType, HashMap<String, String> params) {
        HashMap<String, String> map = new HashMap<String, String>(params);
        map.put("transceiver_type", eventType);
        map.put("transceiver_openid", openId);
        map.put("transceiver_gameid", gameId);
        ReportManager.report(map);
    }
}
