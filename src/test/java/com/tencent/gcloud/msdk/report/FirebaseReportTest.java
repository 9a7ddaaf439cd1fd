/*
 * Checks that FirebaseReport turns each game event into one FirebaseAnalytics log call with its
 * params as a Bundle, and that it drops events reported before init. The FirebaseAnalytics seen
 * here exposes a logged list of name and Bundle pairs. Each test therefore records the list's size
 * first and inspects only the entries added after it.
 */
package com.tencent.gcloud.msdk.report;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tencent.gcloud.msdk.api.MSDKPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** FirebaseReport as the core creates and calls it. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseReportTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(activity);
        // The analytics handle is static, so it is cleared here; without this, an init from an
        // earlier test would let eventBeforeInitIsDropped log.
        FirebaseReport.mFirebaseAnalytics = null;
    }

    @Test
    public void eventReachesAnalyticsAsBundle() {
        FirebaseReport report = new FirebaseReport();
        report.init();
        List<Pair<String, Bundle>> logged = FirebaseAnalytics.getInstance(activity).logged;
        int before = logged.size();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level", "3");
        params.put("hero", "knight");
        report.reportEvent("Firebase", "level_up", params, true, null);
        // An empty name with null params is expected to be logged as default_event with an empty
        // Bundle rather than dropped.
        report.reportEvent("Firebase", "", null, false, null);

        assertEquals(before + 2, logged.size());
        Pair<String, Bundle> event = logged.get(before);
        assertEquals("level_up", event.first);
        // Two entries show that each map entry becomes one string key and that nothing else is
        // added.
        assertEquals(2, event.second.size());
        assertEquals("3", event.second.getString("level"));
        assertEquals("knight", event.second.getString("hero"));
        assertEquals("default_event", logged.get(before + 1).first);
        assertTrue(logged.get(before + 1).second.isEmpty());
    }

    @Test
    public void eventBeforeInitIsDropped() {
        List<Pair<String, Bundle>> logged = FirebaseAnalytics.getInstance(activity).logged;
        int before = logged.size();
        // No init, so the static handle stays null from setUp and the event must not reach the
        // list.
        new FirebaseReport().reportEvent("Firebase", "level_up", new HashMap<String, String>(), true, null);
        assertEquals(before, logged.size());
    }
}
