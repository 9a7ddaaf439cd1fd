/*
 * Runs the QQ, LINE and Twitter login plug-ins without their apps: each starts an auth intent for
 * result, the test answers with an Intent, and the answer reaches the plug-in through Game and
 * MSDKPlatform or straight through the platform's observer. Outcomes are read from IT's static
 * result map. A successful login lands on observer 109 as MSDKLoginPluginInfo, a failed login on
 * 101 and a logout on 108. The map is cleared before each test and the read config dropped after
 * it, so config changes never leak into another test.
 */
package com.tencent.gcloud.msdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.msdk.LineLifeCycleObserver;
import com.tencent.gcloud.msdk.QQLifeCycleObserver;
import com.tencent.gcloud.msdk.TwitterLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.tools.IT;
import com.twitter.sdk.android.core.Twitter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The QQ, LINE and Twitter login plug-ins as the core runs them: created with a seqID, called with
 * login/logout; the test plays the auth app (the Intent it returns) and the core (forwarding the
 * activity result to the platform's observer, reading what reached IT.onPluginRetCallback).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPluginsTest {
    private Activity game;
    private ShadowActivity shadow;

    /** The game's activity: it initializes the msdk and hands its activity results to MSDKPlatform. */
    public static class Game extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The plug-ins start their auth intents from this activity, which shadow records.
            MSDKPlatform.initialize(this);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Passing results to MSDKPlatform is the route receiveResult takes to reach QQLogin.
            MSDKPlatform.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Before
    public void initialize() throws Exception {
        game = Robolectric.buildActivity(Game.class).setup().get();
        shadow = shadowOf(game);
        ((Map<?, ?>) field("sLastRets").get(null)).clear();
    }

    @After
    public void rereadConfig() throws Exception {
        // A null sConfig makes IT read the config again on next use, undoing config's replacement.
        field("sConfig").set(null, null);
    }

    /** The game's MSDKConfig.ini with these values: IT's settings as read, plus kv. */
    @SuppressWarnings("unchecked")
    private static void config(String... kv) throws Exception {
        // An empty key still makes IT load sConfig, so there is a map to copy.
        IT.getConfig("", "");
        // The loaded map is copied and the copy, with the test's pairs, replaces it in IT.
        Map<String, String> config = new HashMap<>((Map<String, String>) field("sConfig").get(null));
        for (int i = 0; i < kv.length; i += 2) {
            config.put(kv[i], kv[i + 1]);
        }
        field("sConfig").set(null, config);
    }

    private static Field field(String name) throws Exception {
        Field f = IT.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * permissions is turned into the auth request's scope, as the LINE tests show.
     */
    private static MSDKLoginParams login(String permissions) {
        MSDKLoginParams params = new MSDKLoginParams();
        params.seqID = "seq-login";
        params.methodID = 111;
        params.permissions = permissions;
        return params;
    }

    private static MSDKBaseParams logout() {
        MSDKBaseParams params = new MSDKBaseParams();
        params.seqID = "seq-logout";
        params.methodID = 117;
        return params;
    }

    private static void assertRet(int observer, int retCode, int thirdCode) {
        MSDKRet ret = IT.getLastRet(observer);
        assertEquals(retCode, ret.retCode);
        assertEquals(thirdCode, ret.thirdCode);
    }

    /**
     * Every extra is a string; the Twitter test adds its long user_id itself.
     */
    private static Intent answer(String... kv) {
        Intent data = new Intent();
        for (int i = 0; i < kv.length; i += 2) {
            data.putExtra(kv[i], kv[i + 1]);
        }
        return data;
    }

    // ---------------- QQ ----------------

    @Test
    public void qqLoginEndsInPluginInfoAndLogoutIn108() throws Exception {
        config("QQ_APP_ID", "1104466820");
        QQLogin qq = new QQLogin("seq-qq");
        qq.login(login(""));
        ShadowActivity.IntentForResult auth = shadow.getNextStartedActivityForResult();
        // QQ's auth uses request code 11101 and the app ID as client_id; empty permissions give
        // scope get_simple_userinfo.
        assertEquals(11101, auth.requestCode);
        assertEquals("1104466820", auth.intent.getStringExtra("client_id"));
        assertEquals("get_simple_userinfo", auth.intent.getStringExtra("scope"));

        // QQ's answer comes back to the game's activity, which hands it to MSDKPlatform
        shadow.receiveResult(auth.intent, Activity.RESULT_OK, answer("response",
                "{\"openid\":\"QQOPENID\",\"access_token\":\"AT\",\"pay_token\":\"PT\",\"expires_in\":\"7776000\"}"));
        // Success yields channel QQ, ID 2 and the openid, with the tokens moved into pluginData
        // JSON.
        MSDKLoginPluginInfo info = (MSDKLoginPluginInfo) IT.getLastRet(109);
        assertEquals("QQ", info.channel);
        assertEquals(2, info.channelID);
        assertEquals("QQOPENID", info.channelOpenID);
        JSONObject data = new JSONObject(info.pluginData);
        assertEquals("AT", data.getString("access_token"));
        assertEquals("PT", data.getString("pay_token"));
        // Nothing is left queued under key 1 once the answer is handled.
        assertNull(QQLifeCycleObserver.mQQMessageQueue.get(1));

        qq.logout(logout());
        // Logout needs no QQ app and reports 0 on 108 at once.
        assertRet(108, 0, 0);
    }

    @Test
    public void qqErrorCancelAndReplyWithoutKeyEndIn101() throws Exception {
        config("QQ_APP_ID", "1104466820");
        QQLogin qq = new QQLogin("seq-qq");
        QQLifeCycleObserver observer = new QQLifeCycleObserver();

        qq.login(login("all"));
        Intent error = new Intent().putExtra("error_code", 100044).putExtra("error_msg", "bad signature");
        observer.onActivityResult(11101, Activity.RESULT_OK, error);
        // The answer's error_code becomes thirdCode, with retCode 9999.
        assertRet(101, 9999, 100044);

        qq.login(login(""));
        observer.onActivityResult(11101, Activity.RESULT_CANCELED, null);
        // A cancel with no data gives retCode 2 and thirdCode -1.
        assertRet(101, 2, -1);

        qq.login(login(""));
        observer.onActivityResult(11101, Activity.RESULT_OK, answer("response", "{\"openid\":\"O\",\"access_token\":\"AT\",\"expires_in\":\"1\"}"));
        // A response without pay_token gives 9999 and 11, and no plug-in info is stored.
        assertRet(101, 9999, 11);
        assertNull(IT.getLastRet(109));
    }

    @Test
    public void qqWithoutAppIdEndsIn101AndStillLogsOut() {
        QQLogin qq = new QQLogin("seq-qq");
        qq.login(login(""));
        // Without QQ_APP_ID login ends with 17 and 13 and starts nothing; logout still succeeds.
        assertRet(101, 17, 13);
        assertNull(shadow.getNextStartedActivityForResult());
        qq.logout(logout());
        assertRet(108, 0, 0);
    }

    // ---------------- LINE ----------------

    @Test
    public void lineLoginEndsInPluginInfoAndLogoutIn108() throws Exception {
        config("LINE_CHANNEL_ID", "1654000000");
        LineLogin line = new LineLogin("seq-line");
        line.login(login(""));
        ShadowActivity.IntentForResult auth = shadow.getNextStartedActivityForResult();
        // LINE uses request code 14 and sends the channel ID; empty permissions give scope
        // "profile openid".
        assertEquals(14, auth.requestCode);
        assertEquals("1654000000", auth.intent.getStringExtra("channel_id"));
        assertEquals("profile openid", auth.intent.getStringExtra("scope"));

        // SUCCESS with an access_token gives channel Line, ID 14 and the token in pluginData.
        new LineLifeCycleObserver().onActivityResult(14, Activity.RESULT_OK, answer("response_code", "SUCCESS", "access_token", "LINETOKEN"));
        MSDKLoginPluginInfo info = (MSDKLoginPluginInfo) IT.getLastRet(109);
        assertEquals("Line", info.channel);
        assertEquals(14, info.channelID);
        assertEquals("LINETOKEN", new JSONObject(info.pluginData).getString("access_token"));

        line.logout(logout());
        // LINE's logout reports from another thread, so 108 is polled for up to five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (IT.getLastRet(108) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertRet(108, 0, 0);
    }

    @Test
    public void lineCancelOtherCodesAndMissingTokenEndIn101() throws Exception {
        config("LINE_CHANNEL_ID", "1654000000");
        LineLogin line = new LineLogin("seq-line");
        LineLifeCycleObserver observer = new LineLifeCycleObserver();

        line.login(login("email,openid"));
        // Comma-separated permissions become a space-separated scope.
        assertEquals("email openid", shadow.getNextStartedActivityForResult().intent.getStringExtra("scope"));
        observer.onActivityResult(14, Activity.RESULT_CANCELED, answer("response_code", "CANCEL"));
        // CANCEL gives 2 and 1, SERVER_ERROR 9999 and 3, and SUCCESS without a token 1000 and
        // 1000.
        assertRet(101, 2, 1);

        line.login(login(""));
        observer.onActivityResult(14, Activity.RESULT_OK, answer("response_code", "SERVER_ERROR"));
        assertRet(101, 9999, 3);

        line.login(login(""));
        observer.onActivityResult(14, Activity.RESULT_OK, answer("response_code", "SUCCESS"));
        assertRet(101, 1000, 1000);
        assertNull(IT.getLastRet(109));
    }

    @Test
    public void lineBadScopeAndMissingChannelEndIn101() throws Exception {
        config("LINE_CHANNEL_ID", "1654000000");
        new LineLogin("seq-line").login(login("profile, openid"));
        // A space after the comma makes the scope invalid: login ends with 1000 before any auth
        // intent.
        assertRet(101, 1000, 1000);
        assertNull(shadow.getNextStartedActivityForResult());

        config("LINE_CHANNEL_ID", "");
        new LineLogin("seq-line").login(login(""));
        // An empty channel ID counts as missing, giving 17 and 13.
        assertRet(101, 17, 13);
        assertNull(shadow.getNextStartedActivityForResult());
    }

    // ---------------- Twitter ----------------

    @Test
    public void twitterLoginAuthorizesThenReusesTheSessionUntilLogout() throws Exception {
        config("TWITTER_KEY", "TKEY", "TWITTER_SECRET", "TSECRET");
        TwitterLogin twitter = new TwitterLogin("seq-twitter");
        // Logging out first drops any session an earlier test left, so login must authorize.
        twitter.logout(logout());
        twitter.login(login(""));
        ShadowActivity.IntentForResult auth = shadow.getNextStartedActivityForResult();
        assertEquals("TKEY", auth.intent.getStringExtra("consumer_key"));

        // Token and secret travel as tk and ts; the user is screen_name with a long user_id.
        Intent data = answer("tk", "OAUTHTOKEN", "ts", "OAUTHSECRET", "screen_name", "player").putExtra("user_id", 42L);
        new TwitterLifeCycleObserver().onActivityResult(auth.requestCode, Activity.RESULT_OK, data);
        JSONObject plugin = new JSONObject(((MSDKLoginPluginInfo) IT.getLastRet(109)).pluginData);
        assertEquals("OAUTHTOKEN", plugin.getString("oauth_token"));
        assertEquals("OAUTHSECRET", plugin.getString("oauth_secret"));

        ((Map<?, ?>) field("sLastRets").get(null)).clear();
        twitter.login(login(""));
        // With the session kept, login reports channel ID 9 at once and starts no authorization.
        assertEquals(9, ((MSDKLoginPluginInfo) IT.getLastRet(109)).channelID);
        assertNull(shadow.getNextStartedActivityForResult());

        twitter.logout(logout());
        assertRet(108, 0, 0);
        // After logout the session is gone, so login starts authorization again.
        twitter.login(login(""));
        assertTrue(shadow.getNextStartedActivityForResult() != null);
    }

    @Test
    public void twitterFailureAndDestroyWithoutResultEndIn101() throws Exception {
        config("TWITTER_KEY", "TKEY", "TWITTER_SECRET", "TSECRET");
        TwitterLogin twitter = new TwitterLogin("seq-twitter");
        TwitterLifeCycleObserver observer = new TwitterLifeCycleObserver();
        twitter.logout(logout());

        twitter.login(login(""));
        // The request code is read from the started intent rather than fixed here.
        int requestCode = shadow.getNextStartedActivityForResult().requestCode;
        observer.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        // A canceled authorization gives 9999 and -1.
        assertRet(101, 9999, -1);

        twitter.login(login(""));
        observer.onDestroy();
        // onDestroy while login waits ends it with retCode 2 and thirdCode -1.
        assertRet(101, 2, -1);
    }

    @Test
    public void twitterWithoutKeyLeavesTheKitUninitialised() throws Exception {
        Field instance = Twitter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling Twitter.instance drops the kit an earlier test initialised with a key.
        instance.set(null, null);
        TwitterLogin twitter = new TwitterLogin("seq-twitter");
        try {
            // With no key configured the kit stays uninitialised: login throws
            // IllegalStateException and reports nothing on 101.
            twitter.login(login(""));
            fail("the kit is used uninitialised");
        } catch (IllegalStateException expected) {
            assertNull(IT.getLastRet(101));
        }
    }
}
