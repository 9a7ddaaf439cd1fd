package example;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;

import com.android.vending.billing.PlayStoreBilling;
import com.fennolor.sdk.ZLPermission;
import com.fennolor.sdk.photo.ZLPhotoUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tencent.beacon.event.UserAction;
import com.tencent.gcloud.gem.GemService;
import com.tencent.gcloud.msdk.QQLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.account.MSDKAccountRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.ui.MSDKBindUI;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUIClearableEditTextView;
import com.tencent.gcloud.msdk.api.login.ui.MSDKLoginUIForgetPasswordLayout;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewRet;
import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.embedwebview.EmbedWebViewManager;
import com.tencent.gcloud.msdk.friend.FacebookFriend;
import com.tencent.gcloud.msdk.friend.LineFriend;
import com.tencent.gcloud.msdk.friend.WeChatFriend;
import com.tencent.gcloud.msdk.game.GoogleGame;
import com.tencent.gcloud.msdk.login.QQLogin;
import com.tencent.gcloud.msdk.report.FirebaseReport;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.kgvmp.PerformanceAdjuster;
import com.tencent.kgvmp.common.CommandField;
import com.tencent.midas.oversea.newapi.APMidasPayNewAPI;
import com.tencent.midas.oversea.newapi.params.BillingFlowParams;

import gameserver.GameServer;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Plays the game's part: its onCreate starts each SDK part the way a game does, and keeps
 * what the parts returned so the runner can print it.
 */
public class GameActivity extends Activity {
    public final List<String> out = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        out.add("app_name: " + getString(R.string.app_name));
        startMSDK();
        startMSDKBindUI();
        startForgotPassword();
        startFennolor();
        startMsdkLogin();
        startWebView();
        startMidas();
        startGem();
        startMsdkGameReport();
        startFriend();
        startKgvmp();
    }

    /** kgvmp: the game starts the performance SDK (cloud config from the game server stand-in) and pushes its scene. */
    private void startKgvmp() {
        try {
            System.setProperty("kgvmp.server", GameServer.start());
        } catch (IOException e) {
            out.add("kgvmp server: " + e);
        }
        PerformanceAdjuster kgvmp = new PerformanceAdjuster();
        kgvmp.init(this);
        kgvmp.updateGameInfo(CommandField.SCENE.getId(), 4);
        for (UserAction.Event e : new ArrayList<>(UserAction.EVENTS)) {
            if (e.name.equals("tgpa_init")) {
                out.add("kgvmp init result: " + e.params.get("result") + " in " + e.params.get("run_time") + " ms, sdk type: " + kgvmp.getSdkType());
            }
        }
    }

    /** GEM: the game inits it, names the user and plays one session; gsdk (stand-in) answers. */
    private void startGem() {
        GemService gem = new GemService();
        gem.init(this, "example-app", true, 1);
        gem.setUserName(1, "player1");
        gem.start("server1", "hero", "role1");
        out.add("gem udp detect: " + gem.detectUdpSpeed());
        gem.end();
    }

    private ZLPermission permission;

    /** fennolor: asks for the camera through ZLPermission's dialogs, and picks an image from the album. */
    private void startFennolor() {
        permission = new ZLPermission(this);
        List<ZLPermission.AlterDialogStr> dialogs = Arrays.asList(
                new ZLPermission.AlterDialogStr("Camera", "Allow the camera to take a photo.", "OK", "Cancel"),
                new ZLPermission.AlterDialogStr("Camera", "Turn the camera on in the app's settings.", "Settings", "Cancel"),
                new ZLPermission.AlterDialogStr("Camera", "A photo needs the camera.", "Ask again", "Cancel"));
        out.add("fennolor camera request: " + permission.GetPermission(false, Manifest.permission.CAMERA, dialogs));
        ZLPhotoUtils.getInstance().getImageWithAlbum(this);
        out.add("fennolor album pick started: " + ZLPhotoUtils.getInstance().isGetImage());
    }

    /** msdk login: the core's part, a QQ login plug-in asked to log in (MSDKConfig.ini holds no QQ app id). */
    private void startMsdkLogin() {
        MSDKLoginParams params = new MSDKLoginParams();
        params.seqID = "example-login";
        new QQLogin(params.seqID).login(params);
        out.add("msdk QQ login: " + msdkRet(101));
    }

    /** msdk web view: opens a notice page in the embedded web view as the core does, then closes it. */
    private void startWebView() {
        MSDKPlatform.WebView.openUrl("https://game.invalid/notice", 1, false, true,
                "{\"MSDK_KEY_OBSERVER_ID\":300,\"shareChannels\":[\"Browser\",\"WeChat\"]}", false);
        EmbedWebViewManager.getInstance().close();
        out.add("msdk web view closed, msgType: " + ((MSDKWebViewRet) IT.getLastRet(300)).msgType);
    }

    /** msdk game and report: the core's part, creating the Firebase report and Google game plug-ins and calling them. */
    private void startMsdkGameReport() {
        FirebaseReport firebase = new FirebaseReport();
        firebase.init();
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "1");
        firebase.reportEvent("Firebase", "level_start", params, false, null);
        out.add("msdk firebase logged: " + FirebaseAnalytics.getInstance(this).logged.get(0).first);
        new GoogleGame().setup("example", null);
        // the connection answers on the main thread; a failure with a resolution waits for its activity result
        new Handler(Looper.getMainLooper()).post(() -> out.add("msdk google game setup: "
                + (IT.getLastRet(701) == null ? "no result yet, the connection's resolution screen is up" : IT.getLastRet(701))));
    }

    /**
     * msdk friend: the core's part, creating each friend plug-in with a seqID and sending a text
     * through it; what reached IT is the plug-in's answer (no app id is configured, no app installed).
     */
    private void startFriend() {
        MSDKFriendReqInfo text = new MSDKFriendReqInfo();
        text.type = 10000;
        text.desc = "Come and play";
        new WeChatFriend("friend-1").share(text, "friend-1", 201);
        out.add("msdk WeChat share: " + IT.getLastRet(201));
        new LineFriend("friend-2").sendMessage(text, "friend-2", 201);
        out.add("msdk LINE send: " + IT.getLastRet(201));
        text.type = 10001;
        text.link = "http://127.0.0.1/game";
        new FacebookFriend("friend-3").sendMessage(text, "friend-3", 201);
        out.add("msdk Facebook send: " + IT.getLastRet(201));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZLPermission.OnRequestPermissionsResult();
        out.add("fennolor camera granted: " + permission.CheckSelfPermission(Manifest.permission.CAMERA));
    }

    /** Midas: buys an item on Google Play; the device's Play store (stand-in) answers unpaid, so it ends cancelled. */
    private void startMidas() {
        try {
            System.setProperty("midas.server", GameServer.start());
            PlayStoreBilling store = new PlayStoreBilling(this);
            store.addProduct("inapp", "gem_60", "$0.99", 990000, "USD", 0, 0);
            Shadows.shadowOf(getApplication()).setComponentNameAndServiceForBindServiceForIntent(PlayStoreBilling.BIND_INTENT,
                    new ComponentName("com.android.vending", "InAppBillingService"), store);
            APMidasPayNewAPI.singleton().init("player1", "session1", "test");
            APMidasPayNewAPI.singleton().pay(this, new BillingFlowParams("gem_60", "item", false),
                    (code, msg) -> out.add("midas pay: " + code + " " + msg));
            for (int i = 0; i < 500 && store.pendingPayload() == null; i++) {
                Shadows.shadowOf(getMainLooper()).idle();
                Thread.sleep(10);
            }
            out.add("midas purchase screen, payload: " + store.pendingPayload());
            Intent data = new Intent();
            onActivityResult(10001, store.finishPurchase(data), data);
            Shadows.shadowOf(getMainLooper()).idle();
        } catch (Exception e) {
            out.add("midas pay: " + e);
        }
    }

    /** The game initializes the msdk (which makes the life-cycle observers); the core (played here) reads a QQ launch. */
    private void startMSDK() {
        MSDKPlatform.initialize(this);
        out.add("msdk QQ wake-up: " + new QQLifeCycleObserver().makeLoginWakeupRet(
                "{\"platform\":\"qq_m\",\"openid\":\"OID\",\"atoken\":\"AT\",\"ptoken\":\"PT\",\"gamedata\":\"\"}"));
    }

    /** The core opens the email bind UI; the player asks for a code, the core answers, the player closes it. */
    private void startMSDKBindUI() {
        MSDKBindUI bindUI = new MSDKBindUI();
        bindUI.openBindUI("seq-bind", new MSDKLoginParams());
        ((EditText) findViewById(R.id.msdk_bind_email_input_edittext)).setText("player@example.com");
        findViewById(R.id.msdk_bind_ui_email_next_button).performClick();
        MSDKAccountRet status = new MSDKAccountRet();
        status.methodNameID = 1315;
        out.add("msdk bind UI took the register status: " + bindUI.checkHandleAccountRetInBindUI(status, "game"));
        findViewById(R.id.msdk_bind_ui_close).performClick();
        out.add("msdk bind UI closed, " + msdkRet(101));
    }

    /** The login UI's forgot-password panel on a ViewStub in the game's layout: the player types an account and asks for a code. */
    private void startForgotPassword() {
        ViewStub stub = new ViewStub(this);
        ((ViewGroup) findViewById(android.R.id.content)).addView(stub);
        new MSDKLoginUIForgetPasswordLayout(this, stub, 60);
        ((MSDKLoginUIClearableEditTextView) findViewById(R.id.msdk_forget_password_enter_mobile_email)).setText("player@example.com");
        Button send = findViewById(R.id.msdk_forget_password_send_verification_code);
        send.performClick();
        String asked = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MSDKLog.TAG)) {
            asked = item.msg.startsWith("Account.requestVerifyCode") ? item.msg : asked;
        }
        out.add("msdk forgot password, the core was asked: " + asked + "; send code button: " + send.getText());
    }

    /** What the msdk plug-ins handed to the core (IT.onPluginRetCallback) for observerID, the last one. */
    String msdkRet(int observerID) {
        return "msdk observer " + observerID + ": " + IT.getLastRet(observerID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MSDKPlatform.onActivityResult(requestCode, resultCode, data);
        if (APMidasPayNewAPI.singleton().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == 10000 || requestCode == 10001) {
            ZLPhotoUtils photo = ZLPhotoUtils.getInstance();
            Uri image = requestCode == 10000 ? photo.getImageUri() : (data == null ? null : data.getData());
            out.add("fennolor image: " + (resultCode == RESULT_OK ? image : null));
            photo.reSetGetImage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MSDKPlatform.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MSDKPlatform.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MSDKPlatform.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MSDKPlatform.onDestroy();
    }
}
