/*
 * Keeps three pieces of shared static state: the game's activity, the activity on top, and the
 * platform observer list. initialize must run first. Before it, getActivity returns null,
 * Tools.isAppInstalled passes a null activity, and the event hooks loop over an empty list but
 * still reach EmbedWebViewManager. The Login and Account calls go through coreLoaded, which
 * decides per call whether the native method runs or only a log line is written.
 */
package com.tencent.gcloud.msdk.api;

import android.app.Activity;
import android.content.Intent;

import com.tencent.gcloud.msdk.FacebookLifeCycleObserver;
import com.tencent.gcloud.msdk.GoogleLifeCycleObserver;
import com.tencent.gcloud.msdk.LineLifeCycleObserver;
import com.tencent.gcloud.msdk.QQLifeCycleObserver;
import com.tencent.gcloud.msdk.TwitterLifeCycleObserver;
import com.tencent.gcloud.msdk.WeChatLifeCycleObserver;
import com.tencent.gcloud.msdk.api.account.MSDKAccount;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewReqInfo;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.embedwebview.EmbedWebViewManager;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKDeviceInfo;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.NDKHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The msdk's Java front: the game calls initialize with its activity first; the plug-ins read the
 * activities here. Login and Account hand over to the core's natives where NDKHelper loaded the
 * core, and otherwise log what they would have handed over. The game's activity hands its events to
 * the static onActivityResult/onPause/onResume/onStop/onDestroy, which pass them on to the platforms'
 * life-cycle observers and the embedded web view.
 */
public class MSDKPlatform {
    /**
     * Set only by initialize with a non-null activity; a later initialize replaces it.
     */
    private static Activity sActivity;
    /**
     * Null until setActivityCur is called; while it is null, getActivityCur falls back to
     * sActivity.
     */
    private static Activity sActivityCur;
    /**
     * Filled once, on the first successful initialize. Each event hook walks it in the order
     * added: QQ, WeChat, Facebook, Google, Line, Twitter.
     */
    private static final List<ILifeCycle> sObservers = new ArrayList<ILifeCycle>();

    public static void initialize(Activity activity) {
        // A null activity leaves all state untouched, the observer list included, so the hooks
        // keep reaching only the web view.
        if (activity == null) {
            MSDKLog.e("MSDKPlatform.initialize with a null activity");
            return;
        }
        MSDKLog.d("MSDKPlatform.initialize with " + activity.getClass().getName());
        sActivity = activity;
        // Called on each initialize, not only the first. coreLoaded later asks NDKHelper whether
        // the load took effect.
        NDKHelper.loadSO();
        // The guard stops a second initialize from adding another set of observers, which would
        // dispatch every event twice.
        if (sObservers.isEmpty()) {
            Collections.addAll(sObservers, new QQLifeCycleObserver(), new WeChatLifeCycleObserver(), new FacebookLifeCycleObserver(),
                    new GoogleLifeCycleObserver(), new LineLifeCycleObserver(), new TwitterLifeCycleObserver());
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ILifeCycle observer : sObservers) {
            observer.onActivityResult(requestCode, resultCode, data);
        }
        // In each hook the web view is told after all platform observers.
        EmbedWebViewManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public static void onPause() {
        for (ILifeCycle observer : sObservers) {
            observer.onPause();
        }
        EmbedWebViewManager.getInstance().onPause();
    }

    public static void onResume() {
        for (ILifeCycle observer : sObservers) {
            observer.onResume();
        }
        EmbedWebViewManager.getInstance().onResume();
    }

    public static void onStop() {
        for (ILifeCycle observer : sObservers) {
            observer.onStop();
        }
        EmbedWebViewManager.getInstance().onStop();
    }

    public static void onDestroy() {
        for (ILifeCycle observer : sObservers) {
            observer.onDestroy();
        }
        EmbedWebViewManager.getInstance().onDestroy();
    }

    /** The game's activity, set by initialize. */
    public static Activity getActivity() {
        // Null before the first successful initialize.
        return sActivity;
    }

    /** The activity on top, set by the msdk's own activities; the game's activity when none is set. */
    public static Activity getActivityCur() {
        // Read once into a local so the null check and the returned value are the same reference,
        // even if another thread sets the field in between.
        Activity cur = sActivityCur;
        return cur != null ? cur : sActivity;
    }

    public static void setActivityCur(Activity activity) {
        sActivityCur = activity;
    }

    /**
     * Returns true when NDKHelper reports the core as loaded. Otherwise it logs the call
     * description and returns false, so the caller skips the native method. The description is
     * built by the caller before this check, so it is built even when the core is loaded and
     * nothing is logged.
     */
    private static boolean coreLoaded(String call) {
        if (!NDKHelper.isLoaded()) {
            MSDKLog.d(call + " (core not loaded)");
            return false;
        }
        return true;
    }

    public static class Login {
        public static void bind(String channel, String permissions, String subChannel, String extraJson) {
            if (coreLoaded("Login.bind channel : " + channel + ", permissions : " + permissions + ", subChannel : " + subChannel + ", extraJson : " + extraJson)) {
                MSDKLogin.bind(channel, permissions, subChannel, extraJson);
            }
        }
    }

    public static class Account {
        public static void getRegisterStatus(String channel, String account, int accountType, String language, String countryCode, String extraJson) {
            if (coreLoaded("Account.getRegisterStatus channel : " + channel + ", account : " + account + ", accountType : " + accountType + ", language : " + language + ", countryCode : " + countryCode + ", extraJson : " + extraJson)) {
                MSDKAccount.getRegisterStatus(channel, account, accountType, language, countryCode, extraJson);
            }
        }

        public static void requestVerifyCode(String channel, String account, int codeType, int accountType, String language, String countryCode, String extraJson) {
            if (coreLoaded("Account.requestVerifyCode channel : " + channel + ", account : " + account + ", codeType : " + codeType + ", accountType : " + accountType + ", language : " + language + ", countryCode : " + countryCode + ", extraJson : " + extraJson)) {
                MSDKAccount.requestVerifyCode(channel, account, codeType, accountType, language, countryCode, extraJson);
            }
        }

        public static void resetPassword(String channel, String account, String password, int accountType, int verifyCode, String language, String countryCode, String extraJson) {
            // The logged description leaves out the password while including every other argument.
            if (coreLoaded("Account.resetPassword channel : " + channel + ", account : " + account + ", accountType : " + accountType + ", verifyCode : " + verifyCode + ", language : " + language + ", countryCode : " + countryCode + ", extraJson : " + extraJson)) {
                MSDKAccount.resetPassword(channel, account, password, accountType, verifyCode, language, countryCode, extraJson);
            }
        }
    }

    public static class WebView {
        public static void openUrl(String url, int screenType, boolean isFullScreen, boolean isUseURLEncode, String extraJson, boolean isBrowser) {
            MSDKLog.d("WebView.openUrl url : " + url + ", screenType : " + screenType + ", isFullScreen : " + isFullScreen + ", isUseURLEncode : " + isUseURLEncode + ", extraJson : " + extraJson + ", isBrowser : " + isBrowser);
            MSDKWebViewReqInfo reqInfo = new MSDKWebViewReqInfo();
            reqInfo.url = url;
            reqInfo.isFullScreen = isFullScreen;
            reqInfo.extraJson = extraJson;
            // The page shows above what the player sees (a bind dialog too): in the web view's own
            // dialog, unless the caller's extraJson chooses.
            try {
                // An empty extraJson counts as an empty object, so it comes out as a one-key
                // object with KEY_WEBVIEW_WITH_DIALOG set to true. A caller's object that already
                // has the key keeps its own value and its original text.
                JSONObject json = new JSONObject(IT.isEmpty(extraJson) ? "{}" : extraJson);
                if (!json.has(EmbedWebViewManager.KEY_WEBVIEW_WITH_DIALOG)) {
                    reqInfo.extraJson = json.put(EmbedWebViewManager.KEY_WEBVIEW_WITH_DIALOG, true).toString();
                }
            } catch (JSONException e) {
                // On text that is not a JSON object, reqInfo.extraJson stays the caller's string
                // unchanged and the page is still opened.
                MSDKLog.e("WebView.openUrl extraJson is not a JSON object : " + extraJson);
            }
            EmbedWebViewManager.getInstance().openUrl(reqInfo, "WebView", 0);
        }
    }

    public static class Tools {
        public static boolean isAppInstalled(String packageName) {
            // Uses the game's activity, so before initialize it passes null.
            return MSDKDeviceInfo.isAppInstalled(sActivity, packageName);
        }
    }
}
