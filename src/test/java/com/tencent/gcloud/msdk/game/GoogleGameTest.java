/*
 * Checks GoogleGame's sign-in, leaderboard and achievement calls. Connection depends on what the
 * shadows hold: com.google.android.gms in the package manager and a Google account in the account
 * manager. Method IDs on observer 701 are 711 setup, 712 leaderboard display, 713 score, 714
 * achievement display and 715 unlock. Request codes are 10000 for the connection resolution, 10001
 * achievements and 10002 leaderboards. Scores and achievements are read back from static maps on
 * Games.Leaderboards and Games.Achievements.
 */
package com.tencent.gcloud.msdk.game;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.tencent.gcloud.msdk.GoogleLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.IT;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GoogleGame as the core creates and calls it; results come to observer 701, activity results through GoogleLifeCycleObserver. */
@RunWith(RobolectricTestRunner.class)
public class GoogleGameTest {
    private Activity activity;
    private final GoogleLifeCycleObserver observer = new GoogleLifeCycleObserver();

    @Before
    public void setUp() throws Exception {
        // The client is static: one built in an earlier test holds that test's context.
        Field client = GoogleGame.class.getDeclaredField("mGoogleApiClient");
        client.setAccessible(true);
        client.set(null, null);
        // The observer's queue is static as well, so entries from earlier tests are dropped.
        GoogleLifeCycleObserver.mActivityMessageQueue.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The new activity becomes the one GoogleGame starts intents from, so shadowOf(activity)
        // records them.
        MSDKPlatform.initialize(activity);
    }

    private void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private void addGoogleAccount() {
        shadowOf(AccountManager.get(activity)).addAccount(new Account("hero@example.com", "com.google"));
    }

    private static MSDKRet ret(int methodID, int retCode) {
        // Results are posted to the main looper, which is idled before 701 is read.
        shadowOf(Looper.getMainLooper()).idle();
        MSDKRet ret = IT.getLastRet(701);
        assertEquals(methodID, ret.methodNameID);
        assertEquals(retCode, ret.retCode);
        return ret;
    }

    private GoogleGame connected() {
        installPlayServices();
        addGoogleAccount();
        GoogleGame game = new GoogleGame();
        game.setup("s1", null);
        ret(711, 0);
        return game;
    }

    @Test
    public void setupSignsInThePlayerAndReconnects() throws Exception {
        GoogleGame game = connected();
        MSDKRet first = IT.getLastRet(701);
        assertEquals("sign in player : hero@example.com", first.thirdMsg);
        // A second setup on a connected client reports again; the new result object differs from
        // the first.
        game.setup("s2", null);
        assertNotSame(first, ret(711, 0));
        // what the core's log report receives is JSON
        String log = "";
        // The last MSDK log line naming GoogleGame is kept; the text after "json : " must parse as
        // JSON with method reconnect.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MSDK")) {
            log = item.msg.contains("type : GoogleGame") ? item.msg : log;
        }
        assertEquals("reconnect", new JSONObject(log.substring(log.indexOf("json : ") + 7)).getString("method"));
    }

    @Test
    public void leaderboardShowsAndTakesScores() {
        GoogleGame game = connected();
        game.showLeaderBoard("board1", "s3", null);
        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10002, shown.requestCode);
        assertEquals("board1", shown.intent.getStringExtra("leaderboard_id"));
        // RESULT_OK on 10002 ends the display with 712 and 0.
        observer.onActivityResult(10002, Activity.RESULT_OK, null);
        ret(712, 0);

        game.setScore("board1", 500, "s4", null);
        ret(713, 0);
        // A lower score is accepted too, but the kept best stays 500.
        game.setScore("board1", 300, "s5", null);
        ret(713, 0);
        assertEquals(Long.valueOf(500), Games.Leaderboards.bestScores.get("board1"));
    }

    @Test
    public void achievementsShowUnlockAndIncrement() {
        GoogleGame game = connected();
        game.showAchievement("s6", null);
        assertEquals(10001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        observer.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        // Cancelling the achievement screen gives retCode 2.
        ret(714, 2);

        game.unlockAchieve("first_win", 0.5, "s7", null);
        ret(715, 0);
        assertTrue(Games.Achievements.unlocked.contains("first_win"));
        // 0.5 unlocks first_win; 2.7 increments ten_wins by 2, its fraction dropped.
        game.unlockAchieve("ten_wins", 2.7, "s8", null);
        ret(715, 0);
        assertEquals(Integer.valueOf(2), Games.Achievements.steps.get("ten_wins"));
        // a negative count is passed on, and Play Games refuses it
        game.unlockAchieve("ten_wins", -1, "s9", null);
        assertEquals(10, ret(715, 9999).thirdCode);
    }

    @Test
    public void callsNeedSetupAndReconnectRequiredDisconnects() {
        GoogleGame game = new GoogleGame();
        game.setScore("board1", 1, "s1", null);
        // Before any setup there is no client, so setScore ends with 17.
        ret(713, 17);

        game = connected();
        game.showLeaderBoard("board1", "s2", null);
        // Result 10001 ends the display with 9999 and that code and leaves the client
        // disconnected, so showAchievement then gets 17.
        observer.onActivityResult(10002, 10001, null);
        assertEquals(10001, ret(712, 9999).thirdCode);
        game.showAchievement("s3", null);
        ret(714, 17);
    }

    @Test
    public void connectionFailureStartsItsResolution() {
        installPlayServices();
        GoogleGame game = new GoogleGame();
        game.setup("s1", null);
        shadowOf(Looper.getMainLooper()).idle();
        // Without an account the connection fails with a resolution, started as an intent sender
        // with request code 10000.
        assertEquals(10000, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        // the player picks an account: the activity result connects
        addGoogleAccount();
        // RESULT_OK on 10000 makes GoogleGame connect again, now finding the account.
        observer.onActivityResult(10000, Activity.RESULT_OK, null);
        assertEquals("sign in player : hero@example.com", ret(711, 0).thirdMsg);
    }

    @Test
    public void resolutionCanceledOrFailedEndsSetup() {
        // Play services present, no account: a cancel tries once more, whose failure is the cancel
        installPlayServices();
        GoogleGame game = new GoogleGame();
        game.setup("s1", null);
        shadowOf(Looper.getMainLooper()).idle();
        observer.onActivityResult(10000, Activity.RESULT_CANCELED, null);
        // The retry's connection error 4 is reported as thirdCode, with retCode 2 for the cancel.
        assertEquals(4, ret(711, 2).thirdCode);

        // the next failure is resolved again; an error result ends setup with it
        game.setup("s2", null);
        shadowOf(Looper.getMainLooper()).idle();
        // A result other than OK or CANCELED ends setup with 9999 and that result code.
        observer.onActivityResult(10000, 10004, null);
        assertEquals(10004, ret(711, 9999).thirdCode);

        // the resolution can't start: the connection error code
        shadowOf(activity).setThrowIntentSenderException(true);
        game.setup("s3", null);
        // setup ends at once with 9999 and connection error 4, with no activity result needed.
        assertEquals(4, ret(711, 9999).thirdCode);
    }

    @Test
    public void resolutionCanceledWithoutPlayServices() {
        GoogleGame game = new GoogleGame();
        game.setup("s1", null);
        shadowOf(Looper.getMainLooper()).idle();
        observer.onActivityResult(10000, Activity.RESULT_CANCELED, null);
        // Without Play services the cancel carries RESULT_CANCELED as thirdCode rather than a
        // connection error.
        assertEquals(Activity.RESULT_CANCELED, ret(711, 2).thirdCode);
    }
}
