/*
 * Runs AdjustReport against the real Adjust SDK under Robolectric, feeding it settings through
 * IT's private sConfig map and reading results back by reflection from Adjust's default instance.
 * setUp installs the config first. It then inits the shared static report only when Adjust has no
 * activity handler yet, so the first test in the process does the init and later tests reuse that
 * Adjust. Tracked events and push tokens are found by polling Adjust's serialized package queue
 * file, and deep-link clicks by polling Robolectric's captured log for the Adjust tag. tearDown
 * clears the injected config.
 */
package com.tencent.gcloud.msdk.report;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.tools.IT;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AdjustReport as the core creates and calls it, with the real Adjust SDK. Adjust starts once per
 * process, so the first setUp that finds it unstarted inits it; what is tracked is read from Adjust's own package
 * queue (no session is resumed here, so nothing is sent).
 */
@RunWith(RobolectricTestRunner.class)
public class AdjustReportTest {
    /**
     * Shared by all tests: setUp calls init on it only while Adjust has no handler, so later tests
     * reuse the state that the first init left.
     */
    private static final AdjustReport report = new AdjustReport();
    /**
     * The map installed as IT's config for the current test; because the map itself is installed,
     * later puts on it are seen by code that reads IT's config.
     */
    private Map<String, String> values;

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * ends in NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Sets the static sConfig field to this very map, not a copy; null removes the config.
     */
    private static void config(Map<String, String> values) throws Exception {
        Field f = IT.class.getDeclaredField("sConfig");
        f.setAccessible(true);
        f.set(null, values);
    }

    /**
     * Adjust's activity handler, or null while Adjust has not been started in this process.
     */
    private static Object handler() throws Exception {
        return field(Adjust.getDefaultInstance(), "activityHandler");
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh activity and hands it to MSDKPlatform before any config is set or
        // Adjust is called.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        MSDKPlatform.initialize(activity);
        values = new HashMap<String, String>();
        // The values that initConfiguresAdjustAndItsDeepLinks checks: DEBUG 1 is expected to
        // select sandbox, and INFO1 to INFO4 (11, 22, 33, x) are expected to come out as appSecret
        // 1122330, with the non-numeric x showing as 0.
        values.put("ADJUST_APP_TOKEN_ANDROID", "abcdefghijkl");
        values.put("ADJUST_DEBUG", "1");
        values.put("ADJUST_DEFAULT_TRACKER_ANDROID", "trk001");
        values.put("ADJUST_APPSECRET_ANDROID", "3");
        values.put("ADJUST_INFO1_ANDROID", "11");
        values.put("ADJUST_INFO2_ANDROID", "22");
        values.put("ADJUST_INFO3_ANDROID", "33");
        values.put("ADJUST_INFO4_ANDROID", "x");
        values.put("ADJUST_DEFERED_REATTRIBUTION", "1");
        values.put("ADJUST_OPEN_DEEPLINK_ENABLE", "1");
        // Installed before the handler check so that the first init reads these keys.
        config(values);
        // Only the first test in the process finds no handler; Adjust keeps its handler across
        // tests, so init runs once.
        if (handler() == null) {
            report.init();
        }
    }

    @After
    public void tearDown() throws Exception {
        // Removes the injected map so that code running after this test does not read these keys.
        config(null);
    }

    /** The package in Adjust's queue with the given parameter value, once it is written; null if none comes. */
    @SuppressWarnings("unchecked")
    private static ActivityPackage queued(String key, String value) throws Exception {
        // The queue file sits in the files dir of the handler's context, so that context is
        // fetched from the handler by reflection.
        Context context = (Context) handler().getClass().getMethod("getContext").invoke(handler());
        File file = new File(context.getFilesDir(), "AdjustIoPackageQueue");
        // Polls up to 100 times at 100 ms, about ten seconds, because Adjust writes the queue on
        // its own thread; each pass reopens the file to read the latest list.
        for (int i = 0; i < 100; i++) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                for (ActivityPackage p : (List<ActivityPackage>) in.readObject()) {
                    // Calling equals on value keeps packages that lack the key from matching,
                    // since get returns null for them.
                    if (value.equals(p.getParameters().get(key))) {
                        return p;
                    }
                }
            } catch (Exception e) {
                // not written yet, or being written
            }
            Thread.sleep(100);
        }
        // Null only after the full wait; the callers dereference the result, so a missing package
        // fails them with a NullPointerException.
        return null;
    }

    /**
     * Same ten-second poll as queued, but over the captured Adjust log, where a reattributed deep
     * link appears as an sdk_click message containing the link; a false answer always costs the
     * full wait.
     */
    private static boolean clickLogged(String deepLink) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
                if (item.msg.contains("/sdk_click") && item.msg.contains(deepLink)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void initConfiguresAdjustAndItsDeepLinks() throws Exception {
        // The config Adjust was started with, read back through the handler; its fields are
        // private, hence field().
        AdjustConfig config = (AdjustConfig) handler().getClass().getMethod("getAdjustConfig").invoke(handler());
        assertEquals("abcdefghijkl", field(config, "appToken"));
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, field(config, "environment"));
        assertEquals("trk001", field(config, "defaultTracker"));
        assertEquals("3", field(config, "secretId"));
        assertEquals("1122330", field(config, "appSecret"));

        // a deferred deep link from Adjust: reattributed and opened as the settings say
        OnDeeplinkResponseListener listener = (OnDeeplinkResponseListener) field(config, "onDeeplinkResponseListener");
        // The return value tells Adjust whether to open the link; with ADJUST_OPEN_DEEPLINK_ENABLE
        // 1 it is expected to be true.
        assertTrue(listener.launchReceivedDeeplink(Uri.parse("game://open/level2")));
        assertTrue(clickLogged("game://open/level2"));
        // The listener is already registered, so these puts reach it only because config()
        // installed this same map; both switches are expected to be read at each callback.
        values.put("ADJUST_DEFERED_REATTRIBUTION", "0");
        values.put("ADJUST_OPEN_DEEPLINK_ENABLE", "0");
        assertFalse(listener.launchReceivedDeeplink(Uri.parse("game://open/level3")));
        // A different link (level3) keeps this check from matching the level2 click that is
        // already in the log.
        assertFalse(clickLogged("game://open/level3"));
    }

    @Test
    public void eventParametersGoToPartnerOrCallback() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("level", "3");
        // Three calls: a partner-parameter event selected by the JSON flag, one with an empty
        // token, and a plain callback-parameter event.
        report.reportEvent("Adjust", "tokpartner", params, true, "{\"isPartnerParameters\":true}");
        report.reportEvent("Adjust", "", params, true, null);
        report.reportEvent("Adjust", "tokcallback", params, false, null);
        // The last event is waited for first, so the earlier partner event should already be in
        // the file when it is searched.
        ActivityPackage callback = queued("event_token", "tokcallback");
        ActivityPackage partner = queued("event_token", "tokpartner");
        assertEquals("{\"level\":\"3\"}", partner.getParameters().get("partner_params"));
        assertNull(partner.getParameters().get("callback_params"));
        // Each params map is JSON-encoded into one parameter, and each event carries only the kind
        // its flag chose.
        assertEquals("{\"level\":\"3\"}", callback.getParameters().get("callback_params"));
        // If the partner event has event_count n, the callback event must have n+1; a kept
        // empty-token event would make it n+2.
        assertNull(callback.getParameters().get("partner_params"));
        // the event without a token was dropped: the next one follows the first
        assertEquals(Integer.parseInt(partner.getParameters().get("event_count")) + 1,
                Integer.parseInt(callback.getParameters().get("event_count")));
    }

    @Test
    public void pushTokenReachesAdjust() throws Exception {
        // Adjust takes a push token once its activity state exists, here from a first event
        report.reportEvent("Adjust", "tokfirst", null, true, null);
        // The result is unused; the call only blocks, for up to ten seconds, until the first
        // event's package is written.
        queued("event_token", "tokfirst");
        report.setPushToken("Adjust", "push-001");
        // The push token is expected as its own package with source push.
        assertEquals("push", queued("push_token", "push-001").getParameters().get("source"));
    }
}
