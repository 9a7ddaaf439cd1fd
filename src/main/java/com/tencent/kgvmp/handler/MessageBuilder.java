/*
 * Builds the JSON text that vendors receive from game data, and stores vendor answers in the
 * report state. Every builder funnels into buildGameInfoFromMap, which copies each map entry into
 * a JSONObject and passes only the scene entry through SceneCodeMapper for the given protocol.
 * checkStrategy and setShareGameData work in the other direction, writing a vendor's answer into
 * ReportManager or ReportConfig.
 */
package com.tencent.kgvmp.handler;

import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.vendor.ProtocolType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 厂商消息的组装与解析：游戏数据以 {"命令id":"值"} 的 JSON 发给厂商，场景值先按协议类型转换
 */
public class MessageBuilder {
    private static final String TAG = Constants.PREFIX;

    /**
     * 单条数据，未做场景转换
     */
    public static HashMap<String, String> buildSceneData(int scene, String value, ProtocolType type) {
        HashMap<String, String> data = new HashMap<>();
        // The key is the decimal text of scene, so scene 5 with value "a" ends up as {"5":"a"}.
        data.put(String.valueOf(scene), value);
        return data;
    }

    public static String buildGameInfo(int scene, String value, ProtocolType type) {
        return buildGameInfoFromMap(buildSceneData(scene, value, type), type);
    }

    /**
     * 场景条目按协议类型转换后，整个 map 转成 JSON
     */
    public static String buildGameInfoFromMap(HashMap<String, String> map, ProtocolType type) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String value = entry.getValue();
                // Only the entry whose key equals the SCENE command id as text is converted, and
                // only when its value is non-null; every other entry passes through unchanged.
                if (String.valueOf(CommandField.SCENE.getValue()).equals(entry.getKey()) && value != null) {
                    value = SceneCodeMapper.decodeSceneCodeForProtocol(value, type);
                }
                // With org.json, putting a null value removes the key, so null entries do not
                // appear in the output.
                json.put(entry.getKey(), value);
            }
        } catch (Exception e) {
            // Entries put before the exception stay in the object, so the caller gets partial JSON
            // rather than an error.
            LogUtil.debug(TAG, "MessageBuilder: build json exception.");
        }
        return json.toString();
    }

    public static String buildJson(HashMap<String, String> map, ProtocolType type) {
        return buildGameInfoFromMap(map, type);
    }

    /**
     * 厂商对策略检查的回复 {"IsSupport":...}，随上报发出
     */
    public static void checkStrategy(JSONObject json) {
        // optString gives an empty string when IsSupport is missing, and that empty value is still
        // reported.
        String support = json.optString("IsSupport");
        LogUtil.debug(TAG, "MessageBuilder: vendor strategy support: " + support);
        if (ReportConfig.isReportEnabled()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("where", "strategy");
            map.put("is_support", support);
            ReportManager.reportData(map);
        }
    }

    /**
     * 厂商的 rpic_set 转成通知游戏的 JSON
     */
    public static String convertRpicSet(String rpicSet) {
        JSONObject json = new JSONObject();
        try {
            json.put("rpic_set", rpicSet);
        } catch (Exception e) {
            LogUtil.debug(TAG, "MessageBuilder: convert rpic set exception.");
        }
        return json.toString();
    }

    /**
     * 厂商平台共享的游戏数据随上报发出
     */
    public static void setShareGameData(String data) {
        if (data != null) {
            ReportConfig.put("share_game_data", data);
        }
    }
}
