/*
 * Hosts a single embedded ToolBarWebView over the game's current activity and relays its events
 * back to the game. openUrl builds the view, its EmbedJsProcessor and its listener together
 * whenever no view is open or the platform activity has changed. It then shows the view as a
 * dialog or inside the activity on the UI thread and loads the URL. The listener reports close and
 * progress through IT.onPluginRetCallback under mObserverId, passes JS prompts to the bridge, and
 * turns toolbar share picks into intents for WebViewIPCActivity. The fields toolBarWebView,
 * mJsBridge, currentActivity and backgroundImagePath are set in openUrl and setWebViewBackground,
 * and cleared together in the listener's onClose; callJS, close and onShareCallback return early
 * while currentActivity is null.
 */
package com.tencent.gcloud.msdk.embedwebview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewRet;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.webview.WebViewInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.view.ToolBarWebView;
import com.tencent.gcloud.msdk.view.ToolBarWebViewSetting;
import com.tencent.gcloud.msdk.webview.ShareManager;
import com.tencent.gcloud.msdk.webview.WebViewIPCActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbedWebViewManager implements WebViewInterface {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static EmbedWebViewManager instance;
    /**
     * Keys into the request's extra JSON; openUrl reads withDialog and bgPath from it.
     */
    public final static String KEY_WEBVIEW_IS_EMBED = "isEmbedWebView";
    public final static String KEY_WEBVIEW_WITH_DIALOG = "withDialog";
    public final static String KEY_WEBVIEW_BACKGROUND_PATH = "bgPath";
    public final static String KEY_WEBVIEW_CAN_BACKPRESSED = "canBackPressed";
    /**
     * Stays -1 until openUrl reads the id from extraJson; it tags every plugin callback and IPC
     * intent, and onClose keeps it.
     */
    private int mObserverId = -1;
    private ToolBarWebView toolBarWebView = null;
    private EmbedJsProcessor mJsBridge = null;
    /**
     * The activity the current view was built on; null means no view is open, and openUrl compares
     * it with the platform activity to decide whether to rebuild.
     */
    private Activity currentActivity;
    /**
     * Path of the last background actually applied, so a request for the same path skips the
     * bitmap query.
     */
    private String backgroundImagePath;

    /**
     * Each listener is bound to the one view it was created with, so onClose can tell whether that
     * view is still the manager's live one.
     */
    class EmbedToolBarListener implements ToolBarWebView.ToolBarListener {
        private final ToolBarWebView view;

        EmbedToolBarListener(ToolBarWebView view) {
            this.view = view;
        }

        @Override
        public void onClose() {
            MSDKLog.d("event from embed tool bar, onClose");
            MSDKWebViewRet eventMsg = new MSDKWebViewRet();
            eventMsg.msgType = 100;
            eventMsg.retCode = 0;
            eventMsg.retMsg = "close webview";
            eventMsg.methodNameID = 411;
            // The event is sent before the ownership check below, so the game hears the close even
            // from a view that openUrl has already replaced.
            IT.onPluginRetCallback(mObserverId, eventMsg, "");

            // Clearing currentActivity here makes the next openUrl build a fresh view, and makes
            // callJS and close return early. mObserverId is kept. A view that openUrl has already
            // replaced leaves the new view's state alone.
            if (toolBarWebView != view) {
                return;
            }
            toolBarWebView = null;
            mJsBridge = null;
            currentActivity = null;
            backgroundImagePath = null;
            System.gc();
        }

        @Override
        public void onProgress(int progress) {
            MSDKLog.d("event from embed tool bar, onProgress:" + progress);
            MSDKWebViewRet eventMsg = new MSDKWebViewRet();
            eventMsg.msgType = 111;
            eventMsg.embedProgress = progress;
            // The URL comes from the manager's current view field, not from this listener's own
            // view.
            eventMsg.embedUrl = toolBarWebView.getUrl();
            eventMsg.retCode = 0;
            eventMsg.retMsg = "webview progress";
            eventMsg.methodNameID = 415;
            IT.onPluginRetCallback(mObserverId, eventMsg, "");
        }

        @Override
        public boolean onJsPrompt(String msg) {
            MSDKLog.d("event from embed tool bar, onJsPrompt:" + msg);
            // The bridge's boolean is returned to the view as the result of the prompt.
            return mJsBridge.processJsMessage(msg);
        }

        @Override
        public void onShare(String msg) {
            MSDKLog.d("event from embed tool bar, onJsPrompt:" + msg);
            // Unknown labels keep -1 and fall to the default below, where what becomes 0 and the
            // share is dropped. For example, "Qzone" gives 2, so channel "QQ" with what left at
            // MSG_TYPE_SHARE, while "QQ" gives 1, the same channel but MSG_TYPE_SEND.
            int shareFlag = -1;
            switch (msg) {
                case "Browser":
                    shareFlag = 0;
                    break;
                case "QQ":
                    shareFlag = 1;
                    break;
                case "Qzone":
                    shareFlag = 2;
                    break;
                case "WeChat":
                    shareFlag = 3;
                    break;
                case "Moment":
                    shareFlag = 4;
                    break;
                case "Facebook":
                    shareFlag = 5;
                    break;
                default:
            }

            // 102: share through the game, 103: share directly to the platform
            int what = WebViewIPCActivity.MSG_TYPE_SHARE;
            String channel = "";
            switch (shareFlag) {
                case 0:
                    // Browser sharing needs no channel or game message, so it returns right after
                    // handing the URL to ShareManager.
                    ShareManager.shareToBrowser(MSDKPlatform.getActivity(), toolBarWebView.getUrl());
                    return;
                case 1:
                    channel = "QQ";
                    what = WebViewIPCActivity.MSG_TYPE_SEND;
                    break;
                case 2:
                    channel = "QQ";
                    break;
                case 3:
                    channel = "WeChat";
                    what = WebViewIPCActivity.MSG_TYPE_SEND;
                    break;
                case 4:
                    channel = "WeChat";
                    break;
                case 5:
                    channel = "Facebook";
                    break;
                default:
                    what = 0;
                    break;
            }
            if (what == 0 || !IT.isNonEmpty(channel)) {
                MSDKLog.d("handleShareEvent data error");
                return;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("channel", channel);
                data.put("title", toolBarWebView.getTitle());
                String url = toolBarWebView.getUrl();
                // Channel and title are already in the JSON, but returning here sends nothing, so
                // a local file URL never reaches the game.
                if (url != null && url.startsWith("file://")) {
                    MSDKLog.e("not allow to share illegal URL begins with \"file://\"");
                    return;
                }
                data.put("link", url);
                data.put("type", 10001);
                // The thumbnail path comes from the view itself.
                data.put("thumbPath", toolBarWebView.getWebViewImagePath());
                data.put("isToastShow", true);

                data.put("from_key", 2);
                // The JSON string travels in an intent together with the observer id.
                sendMessageToGame(what, data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private EmbedWebViewManager() {
    }

    /**
     * The outer check avoids locking once the instance exists; the inner one stops two threads
     * that both saw null from building two instances.
     */
    public static EmbedWebViewManager getInstance() {
        if (instance == null) {
            synchronized (EmbedWebViewManager.class) {
                if (instance == null) {
                    instance = new EmbedWebViewManager();
                }
            }
        }
        return instance;
    }


    /**
     * The lifecycle forwarders do nothing when no view or bridge exists; onPause reaches only the
     * view and onStop only the bridge.
     */
    public void onPause() {
        if (toolBarWebView != null) {
            toolBarWebView.onPause();
        }
    }

    public void onResume() {
        if (toolBarWebView != null) {
            toolBarWebView.onResume();
        }

        if (mJsBridge != null) {
            mJsBridge.onResume();
        }
    }

    public void onStop() {
        if (mJsBridge != null) {
            mJsBridge.onStop();
        }
    }

    /**
     * Closes on the caller's thread directly, unlike close(), which posts to the UI thread;
     * neither clears the fields, which is left to the listener's onClose.
     */
    public void onDestroy() {
        if (toolBarWebView != null) {
            toolBarWebView.close();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (toolBarWebView != null) {
            toolBarWebView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void openUrl(final MSDKWebViewReqInfo wbInfo, String pluginName, int observerId) {
        MSDKLog.d("[ " + pluginName + " ] open url start, with observerId" + observerId);
        if (wbInfo == null || IT.isEmpty(wbInfo.url)) {
            MSDKLog.e("url can not be null");
            return;
        }

        if (MSDKPlatform.getActivity() == null) {
            MSDKLog.e("activity can not be null");
            return;
        }
        // Overwritten on every call, even when the existing view is reused.
        mObserverId = IT.getJsonInt(wbInfo.extraJson, "MSDK_KEY_OBSERVER_ID");

        // Rebuilds on first use, after onClose, or when the platform activity changed. close()
        // first posts the old view's close to the old activity, and the old listener's onClose
        // then finds its view is no longer current and leaves the new state alone.
        if (currentActivity == null || currentActivity != MSDKPlatform.getActivity()) {
            close();
            toolBarWebView = new ToolBarWebView(MSDKPlatform.getActivity(),
                    ToolBarWebViewSetting.getShareChannels(wbInfo.extraJson),
                    ToolBarWebViewSetting.isX5Enable(wbInfo.extraJson),
                    ToolBarWebViewSetting.isX5UploadEnable(wbInfo.extraJson),
                    ToolBarWebViewSetting.isPortraitBarEnable(wbInfo.extraJson),
                    ToolBarWebViewSetting.isLandscapeBarEnable(wbInfo.extraJson));
            toolBarWebView.setToolBarEnable(ToolBarWebViewSetting.isToolBarEnable(wbInfo.extraJson));
            mJsBridge = new EmbedJsProcessor(toolBarWebView);
            // The listener gets this exact view so its onClose can compare it with the field.
            toolBarWebView.setToolBarListener(new EmbedToolBarListener(toolBarWebView));
            currentActivity = MSDKPlatform.getActivity();
        }

        MSDKLog.d("start " + currentActivity);
        // Showing and loading run on the UI thread; setWebViewBackground below is called right
        // after posting, so its query may start before the page is shown.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (IT.getJsonBoolean(wbInfo.extraJson, KEY_WEBVIEW_WITH_DIALOG)) {
                    MSDKLog.d("open with dialog");
                    boolean canBackPressed = ToolBarWebViewSetting.isBackpressEnable(wbInfo.extraJson);
                    boolean isFullScreen = ToolBarWebViewSetting.isFullscreenEnable(wbInfo.extraJson);
                    // The request's isFullScreen flag can only switch fullscreen on; false keeps
                    // the extraJson setting.
                    if (wbInfo.isFullScreen) {
                        isFullScreen = true;
                    }
                    toolBarWebView.showWithDialog(canBackPressed, isFullScreen);
                } else {
                    MSDKLog.d("open in activity");
                    // Uses the platform activity at run time rather than currentActivity.
                    toolBarWebView.showWithActivity(MSDKPlatform.getActivity());
                }
                toolBarWebView.loadUrl(wbInfo.url);
            }
        });

        setWebViewBackground(IT.getJsonString(wbInfo.extraJson, KEY_WEBVIEW_BACKGROUND_PATH));
    }

    private void setWebViewBackground(final String imagePath) {
        MSDKLog.d("setWebViewBackground：" + imagePath);
        // An empty path keeps the current background. For example, two openUrl calls with the same
        // bgPath return here on the second call once the first bitmap has been applied.
        if (IT.isEmpty(imagePath) || imagePath.equals(backgroundImagePath)) {
            return;
        }

        IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>() {

            @Override
            public void onNotify(final HashMap<String, Bitmap> map) {
                if (IT.isEmpty(map)) {
                    MSDKLog.e("query bitmap return null, return");
                    return;
                }

                // The bitmap is looked up under the same path that was used as the query key.
                final Bitmap bitmap = map.get(imagePath);
                MSDKPlatform.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been closed before the bitmap came back.
                        if (toolBarWebView == null) {
                            return;
                        }
                        toolBarWebView.setWebViewBackground(bitmap);
                        // Recorded only after applying, so a failed or dropped query lets the same
                        // path be tried again.
                        backgroundImagePath = imagePath;
                    }
                });

            }

            @Override
            public void onResult(MSDKRet ret) {
                // A failed query only logs, leaving backgroundImagePath unchanged.
                MSDKLog.e("query bitmap failed");
            }

        }, imagePath);
    }

    @Override
    public void callJS(final String jsonJsPara) {
        MSDKLog.d("call js:" + jsonJsPara);
        // Avoids posting work when no view is open; the bridge is checked again inside the
        // runnable because onClose can clear it between posting and running.
        if (currentActivity == null) {
            MSDKLog.e("EmbedWebView is destroyed:" + jsonJsPara);
            return;
        }

        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mJsBridge == null) {
                    MSDKLog.e("EmbedWebView is destroyed:" + jsonJsPara);
                    return;
                }
                mJsBridge.sendToJs(jsonJsPara);
            }
        });
    }

    @Override
    public void onShareCallback(String json) {
        MSDKLog.d("onShareCallback:" + json);
        if (currentActivity == null || toolBarWebView == null) {
            return;
        }

        // A string that fails to parse leaves ret null, and the method returns without a toast.
        MSDKRet ret = null;
        try {
            ret = new MSDKRet(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (ret == null) {
            return;
        }

        final int retCode = ret.retCode;
        // The activity is taken now: onClose may clear the field before this runs.
        final Activity activity = currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The toast text is chosen by ShareManager from the callback's retCode.
                ShareManager.showToast(activity.getApplicationContext(), retCode);
            }
        });
    }

    @Override
    public void close() {
        MSDKLog.d("close web view");

        // close only posts the view's close; the fields stay set until the listener's onClose
        // clears them, so callJS still passes its first check in between.
        if (currentActivity == null) {
            MSDKLog.e("EmbedWebView is already destroyed");
            return;
        }

        // The view is taken now: openUrl may put a new view in the field before this runs.
        final ToolBarWebView view = toolBarWebView;
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                view.close();
            }
        });
    }

    /**
     * Launches WebViewIPCActivity from the platform activity, carrying the message type, the JSON
     * payload, the observer id and an empty sequence id.
     */
    private void sendMessageToGame(int what, String parasJsonMsg) {
        MSDKLog.d("what = " + what + ", parasJsonMsg = " + parasJsonMsg);
        Intent msg = new Intent(MSDKPlatform.getActivity(), WebViewIPCActivity.class);
        msg.putExtra(WebViewIPCActivity.KEY_MSG_TYPE, what);
        msg.putExtra(WebViewIPCActivity.KEY_MSG, parasJsonMsg);
        msg.putExtra(WebViewIPCActivity.KEY_OBSERVER_ID, mObserverId);
        msg.putExtra(WebViewIPCActivity.KEY_SEQ_ID, "");
        MSDKPlatform.getActivity().startActivity(msg);
    }

    /**
     * Wraps a message from page JS in an MSDKWebViewRet and delivers it through the same plugin
     * callback as the close and progress events, tagged with mObserverId.
     */
    public void sendJsToGame(String msgJsonData) {
        MSDKLog.d("sendJsToGame:" + msgJsonData);
        MSDKWebViewRet ret = new MSDKWebViewRet();
        ret.msgType = 101;
        ret.msgJsonData = msgJsonData;
        ret.retCode = 0;
        ret.retMsg = "js call webview nativie";
        ret.methodNameID = 413;
        IT.onPluginRetCallback(mObserverId, ret, "");
    }
}
