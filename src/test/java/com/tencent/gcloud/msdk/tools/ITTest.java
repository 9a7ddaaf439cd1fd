/*
 * Tests IT's static helpers under Robolectric after MSDKPlatform.initialize. The helpers covered
 * are config lookups against the bundled ini, lenient JSON readers, the callback hand-off when the
 * core is not loaded, background bitmap loading, JPEG size compression and the return to the main
 * activity. queryBitmap answers asynchronously, so the query helper blocks on a latch that either
 * callback releases, and it copies the result or the failure out to the caller.
 */
package com.tencent.gcloud.msdk.tools;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ITTest {
    private Activity game;

    @Before
    public void initialize() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Each test starts from a platform newly initialised on a fresh activity.
        MSDKPlatform.initialize(game);
    }

    @Test
    public void configReadsTheIniAndFallsBackToTheDefault() {
        // The ini value 6 comes back as an int because the default is an int; the result's type
        // follows the default's type.
        assertEquals(6, IT.getConfig("MSDK_BIND_UI_VERIFY_CODE_LENGTH", 0));
        assertFalse(IT.getConfig("LINE_CHECK_SDK_VERSION_ENABLE", true));
        assertFalse(IT.getDebugConfig("Twitter", true));
        // an empty value, a missing key, a value of another type
        assertEquals("def", IT.getConfig("QQ_APP_ID", "def"));
        assertEquals("def", IT.getConfig("NO_SUCH_KEY", "def"));
        // With an int default this key falls back to 7, yet with a boolean default it reads as
        // true, so its value parses as a boolean but not as an int.
        assertEquals(7, IT.getConfig("MSDK_BIND_UI_LANG_TYPE_PARAM", 7));
        assertTrue(IT.getConfig("MSDK_BIND_UI_LANG_TYPE_PARAM", true));
        // The Adjust tracker token comes back as an empty string, not null, for this ini.
        assertEquals("", IT.getAdjustTrackerToken());
    }

    @Test
    public void jsonHelpersAreLenient() {
        String json = "{\"s\":\"v\",\"i\":12,\"b\":true}";
        assertEquals("v", IT.getJsonString(json, "s"));
        assertEquals(12, IT.getJsonInt(json, "i"));
        assertTrue(IT.getJsonBoolean(json, "b"));
        // Null, empty, a JSON array and malformed text each give the zero value of the reader's
        // type instead of throwing.
        for (String bad : new String[]{null, "", "[1]", "{broken"}) {
            assertEquals("", IT.getJsonString(bad, "s"));
            assertEquals(0, IT.getJsonInt(bad, "i"));
            assertFalse(IT.getJsonBoolean(bad, "b"));
        }
        assertEquals("", IT.getJsonString(json, "none"));
        // A string value read as an int gives 0 rather than an exception.
        assertEquals(0, IT.getJsonInt(json, "s"));
        assertFalse(IT.getJsonBoolean(json, "none"));
    }

    @Test
    public void handOverLogsTheRetJsonWhenTheCoreDidNotLoad() throws Exception {
        ShadowLog.clear();
        MSDKLoginRet ret = new MSDKLoginRet(127, 2, "closed", 2, "by user");
        // With the core not loaded, the ret is logged with its JSON and kept per observer ID,
        // readable through getLastRet(101).
        IT.onPluginRetCallback(101, ret, "seq-1");
        IT.reportLog("QQLogin", "seq-1", "{\"method\":\"login\"}");
        String log = ShadowLog.getLogsForTag(MSDKLog.TAG).toString();
        // The expected log line joins the sequence ID, the observer ID and the ret's JSON in this
        // exact format.
        assertTrue(log, log.contains("[ seq-1 ] onPluginRetCallback (core not loaded), observerID : 101, ret : " + ret.toJSONString()));
        assertTrue(log, log.contains("{\"method\":\"login\"}"));
        assertEquals(ret, IT.getLastRet(101));
        // the JSON form reads back, as onShareCallback reads a ret
        MSDKRet back = new MSDKRet(ret.toJSONString());
        assertEquals(127, back.methodNameID);
        assertEquals("by user", back.thirdMsg);
        assertEquals("closed", new JSONObject(ret.toJSONString()).getString("retMsg"));
    }

    private static HashMap<String, Bitmap> query(final MSDKRet[] failure, String... paths) throws Exception {
        // The latch turns the asynchronous query into a blocking call; onNotify copies the map,
        // and onResult stores the failure in failure[0].
        final CountDownLatch done = new CountDownLatch(1);
        final HashMap<String, Bitmap> result = new HashMap<>();
        IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>("seq") {
            public void onNotify(HashMap<String, Bitmap> map) {
                result.putAll(map);
                done.countDown();
            }

            public void onResult(MSDKRet ret) {
                failure[0] = ret;
                done.countDown();
            }
        }, paths);
        // Ten seconds bounds the wait, so a callback that never arrives fails the test here.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void queryBitmapLoadsFilesOffTheMainThread() throws Exception {
        Bitmap red = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = new File(IT.getStoragePath(game, "test"), "red.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MSDKRet[] failure = new MSDKRet[1];
        // Three paths: a real PNG, an empty string and a file that does not exist. The map keeps
        // the nonexistent file's key with a null bitmap but leaves out the empty path.
        HashMap<String, Bitmap> map = query(failure, file.getPath(), "", "/no/such.png");
        assertNull(failure[0]);
        assertEquals(8, map.get(file.getPath()).getWidth());
        assertTrue(map.containsKey("/no/such.png"));
        assertNull(map.get("/no/such.png"));
        assertFalse(map.containsKey(""));
        // With no paths at all, onNotify still arrives, with an empty map.
        assertTrue(query(failure).isEmpty());
    }

    @Test
    public void imageCompressFitsTheLimitInANewBitmap() {
        Bitmap noise = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Seeded random opaque pixels compress badly, so a 400 by 400 noise image cannot fit in
        // 20000 bytes without being scaled down.
        java.util.Random random = new java.util.Random(1);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                noise.setPixel(x, y, random.nextInt() | 0xff000000);
            }
        }
        Bitmap small = IT.imageCompress(noise, 20000);
        // A new bitmap is expected; re-encoded as JPEG at quality 90, it must fit in 20000 bytes
        // and be narrower than 400.
        assertNotSame(noise, small);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        assertTrue(bytes.size() + " bytes", bytes.size() <= 20000);
        assertTrue(small.getWidth() < 400);
        // Null input gives null.
        assertNull(IT.imageCompress(null, 20000));
    }

    @Test
    public void goBackToMainActivityCarriesTheExtrasAndFinishes() {
        Activity agent = Robolectric.buildActivity(Activity.class).setup().get();
        // The agent activity's extras are expected on the intent it starts, with CLEAR_TOP set,
        // and the agent then finishes.
        IT.goBackToMainActivity(agent, new Intent().putExtra("openid", "OID").putExtra("platform", "WeChat"));
        Intent started = shadowOf(agent).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("OID", started.getStringExtra("openid"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(agent.isFinishing());
    }
}
