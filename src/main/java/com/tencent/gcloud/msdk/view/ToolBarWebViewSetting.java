package com.tencent.gcloud.msdk.view;

import com.tencent.gcloud.msdk.embedwebview.EmbedWebViewManager;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The settings of a ToolBarWebView, read from the extra JSON of a web view request. A missing key
 * or bad JSON gives the default: tool bar on in both orientations, back press on, full screen and
 * X5 off, no share channel.
 */
public class ToolBarWebViewSetting {
    /** A JSON array of labels, from Browser, QQ, Qzone, WeChat, Moment and Facebook; one share button each. */
    public final static String KEY_SHARE_CHANNELS = "shareChannels";
    public final static String KEY_X5_ENABLE = "x5Enable";
    public final static String KEY_X5_UPLOAD_ENABLE = "x5UploadEnable";
    public final static String KEY_PORTRAIT_BAR_ENABLE = "portraitBarEnable";
    public final static String KEY_LANDSCAPE_BAR_ENABLE = "landscapeBarEnable";
    public final static String KEY_TOOL_BAR_ENABLE = "toolBarEnable";
    public final static String KEY_FULL_SCREEN_ENABLE = "fullScreenEnable";

    public static ArrayList<String> getShareChannels(String extraJson) {
        ArrayList<String> channels = new ArrayList<String>();
        JSONObject json = parse(extraJson);
        JSONArray array = json == null ? null : json.optJSONArray(KEY_SHARE_CHANNELS);
        for (int i = 0; array != null && i < array.length(); i++) {
            String label = array.optString(i, "");
            if (IT.isNonEmpty(label) && !channels.contains(label)) {
                channels.add(label);
            }
        }
        return channels;
    }

    public static boolean isX5Enable(String extraJson) {
        return getBoolean(extraJson, KEY_X5_ENABLE, false);
    }

    public static boolean isX5UploadEnable(String extraJson) {
        return getBoolean(extraJson, KEY_X5_UPLOAD_ENABLE, false);
    }

    public static boolean isPortraitBarEnable(String extraJson) {
        return getBoolean(extraJson, KEY_PORTRAIT_BAR_ENABLE, true);
    }

    public static boolean isLandscapeBarEnable(String extraJson) {
        return getBoolean(extraJson, KEY_LANDSCAPE_BAR_ENABLE, true);
    }

    public static boolean isToolBarEnable(String extraJson) {
        return getBoolean(extraJson, KEY_TOOL_BAR_ENABLE, true);
    }

    public static boolean isBackpressEnable(String extraJson) {
        return getBoolean(extraJson, EmbedWebViewManager.KEY_WEBVIEW_CAN_BACKPRESSED, true);
    }

    public static boolean isFullscreenEnable(String extraJson) {
        return getBoolean(extraJson, KEY_FULL_SCREEN_ENABLE, false);
    }

    /** true/false, "true"/"false" or 1/0 under key; def otherwise. */
    private static boolean getBoolean(String extraJson, String key, boolean def) {
        JSONObject json = parse(extraJson);
        Object value = json == null ? null : json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return json == null ? def : json.optBoolean(key, def);
    }

    private static JSONObject parse(String extraJson) {
        if (IT.isEmpty(extraJson)) {
            return null;
        }
        try {
            return new JSONObject(extraJson);
        } catch (JSONException e) {
            MSDKLog.e("web view extraJson is not a JSON object : " + extraJson);
            return null;
        }
    }
}
