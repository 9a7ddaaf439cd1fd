package com.tencent.gcloud.msdk.embedwebview;

import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.view.ToolBarWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JS bridge of the embedded web view. The page talks to the game with prompt(json): a JSON
 * object whose "msdkMethod" is "sendToGame" is handed to the game unchanged (msgType 101); any other
 * prompt is left to the page. The game talks to the page with callJS(json): the page's
 * window.msdkReceive(jsonString) is called, where the page defines it.
 */
public class EmbedJsProcessor {
    public final static String KEY_METHOD = "msdkMethod";
    public final static String METHOD_SEND_TO_GAME = "sendToGame";
    public final static String JS_RECEIVER = "msdkReceive";
    private final ToolBarWebView mToolBarWebView;

    public EmbedJsProcessor(ToolBarWebView toolBarWebView) {
        mToolBarWebView = toolBarWebView;
    }

    /** true when the message was for the game and was handed on. */
    public boolean processJsMessage(String msg) {
        String method;
        try {
            method = new JSONObject(IT.isEmpty(msg) ? "" : msg).optString(KEY_METHOD, "");
        } catch (JSONException e) {
            MSDKLog.d("js message is not for msdk : " + msg);
            return false;
        }
        if (!METHOD_SEND_TO_GAME.equals(method)) {
            MSDKLog.d("js message with unknown msdkMethod : " + method);
            return false;
        }
        EmbedWebViewManager.getInstance().sendJsToGame(msg);
        return true;
    }

    /** The game's activity is back: the page's timers run again. */
    public void onResume() {
        if (mToolBarWebView.getWebView() != null) {
            mToolBarWebView.getWebView().resumeTimers();
        }
    }

    /** The game's activity is hidden: the page's timers stop. */
    public void onStop() {
        if (mToolBarWebView.getWebView() != null) {
            mToolBarWebView.getWebView().pauseTimers();
        }
    }

    public void sendToJs(String json) {
        String js = "window." + JS_RECEIVER + " && window." + JS_RECEIVER + "(" + JSONObject.quote(json) + ");";
        MSDKLog.d("sendToJs : " + js);
        mToolBarWebView.getWebView().evaluateJavascript(js, null);
    }
}
