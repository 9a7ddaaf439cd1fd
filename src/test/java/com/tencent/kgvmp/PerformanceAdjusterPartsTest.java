/*
 * Drives PerformanceAdjuster end to end under Robolectric against a local GameServer. Each test
 * writes a cloud config whose vendorChannelControl lists the channels, inits the adjuster, and
 * checks what reaches the game's callbacks, getDataFromTGPA, the events in UserAction.EVENTS and
 * the booster fake. Because the adjuster works on background threads, init joins them by name and
 * waits until VmpHandler's private handler exists. Process-wide state is reset on both sides of
 * each test: the Xiaomi adapter's fields before init and after, and in @After the config file,
 * properties, channel control and factory channel. The from index marks where each test's events
 * begin.
 */
package com.tencent.kgvmp;

import android.content.Context;
import android.provider.Settings;

import com.tencent.beacon.event.UserAction;
import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.config.OptConfigChecker;
import com.tencent.kgvmp.handler.VmpHandler;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.FileUtil;
import com.tencent.kgvmp.vendor.ProtocolType;
import com.tencent.kgvmp.vendor.SdkProxyFactory;
import com.tencent.kgvmp.vendor.XiaomiSdkAdapter;
import com.tencent.vmp.GCallback;
import com.tencent.vmp.GCallbackStr;
import com.xiaomi.boostersdk.GameBoosterManager;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The config checkers and the vendor channel as a game reaches them through PerformanceAdjuster:
 * init with a cloud config whose vendor channel list names one channel, then the game's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceAdjusterPartsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The cloud config that init reads; it is written before each init and deleted after each
     * test.
     */
    private final File local = new File(FileUtil.getExternalFilesPath(app), Constants.CLOUD_CONFIG_FILE);
    private final PerformanceAdjuster pa = new PerformanceAdjuster();
    /**
     * Size of UserAction.EVENTS when the current init started; event() searches only after it, so
     * events from earlier tests are ignored.
     */
    private int from;

    private void init(String channel) throws Exception {
        // Puts one channel under the default key, e.g. samsung2 gives {"default":["samsung2"]}.
        init(new JSONObject().put("default", new JSONArray().put(channel)));
    }

    private void init(JSONObject channels) throws Exception {
        // Starts the local GameServer and stores what start returns in the kgvmp.server property.
        System.setProperty("kgvmp.server", GameServer.start());
        // Starts from the server's own cloud config and replaces only vendorChannelControl.
        JSONObject cloud = new JSONObject(new String(Files.readAllBytes(
                new File(GameServer.FILES, "kgvmp/cloud/config.json").toPath()), "UTF-8"));
        cloud.put("vendorChannelControl", channels);
        FileUtil.saveFile(local.getPath(), cloud.toString());
        // Cleared before init so that callbacks kept by an earlier test do not receive this test's
        // levels.
        resetXiaomiCallbacks();
        // Marked before init so that the checks init starts fall inside this test's range.
        from = UserAction.EVENTS.size();
        pa.init(app);
        // init waits for its thread with SystemClock.sleep, which Robolectric's clock does not
        // spend, so the game's side here waits for that thread itself, then for the checks it
        // started (an earlier test's late check report must not stand for this one's)
        join("tgpa_init", "tgpa_config_check", "tgpa_optcfg_check");
        // the handler drops the game's data until its thread has made the handler
        final Field handler = VmpHandler.class.getDeclaredField("handler");
        handler.setAccessible(true);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return handler.get(VmpHandler.getInstance(app)) != null;
            }
        });
    }

    /**
     * Joins each live thread with each name for up to ten seconds; a name with no live thread is
     * skipped, so a thread that has already ended costs nothing.
     */
    private static void join(String... names) throws InterruptedException {
        for (String name : names) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals(name)) {
                    t.join(10000);
                }
            }
        }
    }

    /** The adapter is one per process and keeps the game's callbacks and last level. */
    private static void resetXiaomiCallbacks() throws Exception {
        // Sets the two callback fields to null and lastLevel to -1 on the single adapter instance.
        for (String name : new String[] {"vmpCallback", "gCallback", "lastLevel"}) {
            Field f = XiaomiSdkAdapter.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(XiaomiSdkAdapter.getInstance(), name.equals("lastLevel") ? (Object) (-1) : null);
        }
    }

    @After
    public void resetWhatInitSet() throws Exception {
        // Undoes what tests and init set: the config file, the vendor property, the channel
        // control, and the factory channel back to UNKOWN.
        local.delete();
        System.clearProperty("kgvmp.vendor");
        ReportConfig.setChannelControl(null);
        SdkProxyFactory.channel = ProtocolType.UNKOWN;
        resetXiaomiCallbacks();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls up to 1000 times at 10 ms, about ten seconds, then asserts once more so that a
        // timeout fails on the final value.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** The first event since init whose params hold key = value. */
    private Map<String, String> event(final String key, final String value) throws Exception {
        // One-slot array so the anonymous Callable can hand the match out.
        final Map<String, String>[] found = new Map[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scanned while holding the list's lock, since other threads add events to it;
                // subList from the mark limits the scan to this test's events.
                synchronized (UserAction.EVENTS) {
                    for (UserAction.Event e : UserAction.EVENTS.subList(from, UserAction.EVENTS.size())) {
                        if (value.equals(e.params.get(key))) {
                            found[0] = e.params;
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    private static ArrayList<Float> fps(int count, float value) {
        // count copies of value, e.g. fps(30, 60f) is thirty samples of 60.
        return new ArrayList<Float>(Collections.nCopies(count, value));
    }

    /** A check after init's config download asks the alternate opt server; a check without that file, the opt server. */
    @Test
    public void optFlagsReachTheGame() throws Exception {
        // The downloaded config sits beside the cloud config; with it deleted, a check asks the
        // opt server.
        final File config = new File(local.getParent(), Constants.CONFIG_FILE);
        config.delete();
        // init's own check races its config download, so the first start may ask either server
        init("samsung2");
        Map<String, String> report = event("tag", Constants.OPT_TAG);
        assertEquals(ResultCode.VMP_SUCCESS.getCode(), report.get("result"));
        // GetOptCfg must return the same optcfg that the first check reported, whichever server
        // answered.
        assertEquals(report.get("optcfg"), pa.getDataFromTGPA("GetOptCfg", ""));
        // Waits for the download thread so the config file exists before the next init.
        join("tgpa_download_config");
        assertTrue(config.length() > 0);
        init("samsung2");
        // With the downloaded file present, the check is expected to report 011.
        assertEquals("011", event("tag", Constants.OPT_TAG).get("optcfg"));
        assertEquals("011", pa.getDataFromTGPA("GetOptCfg", ""));
        join("tgpa_download_config");
        config.delete();
        // The mark is moved so the check below is matched, not the earlier 011 report.
        from = UserAction.EVENTS.size();
        // A check run alone with the file gone, then joined; it is expected to give 101.
        new OptConfigChecker().checkOptConfigAsync();
        join("tgpa_optcfg_check");
        assertEquals("101", event("tag", Constants.OPT_TAG).get("optcfg"));
        assertEquals("101", pa.getDataFromTGPA("GetOptCfg", ""));
    }

    @Test
    public void matchFpsBelowTheThresholdLowersTheGamesEffects() throws Exception {
        init("samsung2");
        // Waits until init's FPS-tagged event is recorded before the matches are posted.
        event("tag", Constants.FPS_TAG);
        final List<Integer> levels = new ArrayList<Integer>();
        pa.registerCallback(new GCallback() {
            @Override
            public void changeSpecialEffects(int level) {
                levels.add(level);
            }
        });
        ArrayList<Float> jitter = new ArrayList<Float>();
        // Alternating 50 and 70: a mean of 60, but with jitter.
        for (int i = 0; i < 30; i++) {
            jitter.add(i % 2 == 0 ? 50f : 70f);
        }
        // the first argument is the match state; the sample count is the list's own. A steady 60
        // passes, 60 on average with jitter does not, and too few samples are not scored
        for (ArrayList<Float> match : Arrays.asList(fps(30, 30f), fps(30, 60f), jitter, fps(19, 5f))) {
            pa.postGameMatchFPS(1, match);
        }
        // Per the comment above, the steady 30 and the jittered 60 lower the effects, each to
        // level 2; the steady 60 and the 19-sample list do not.
        assertEquals(Arrays.asList(2, 2), levels);
        List<String> scores = new ArrayList<String>();
        // Copied before the loop so events that other threads add meanwhile do not disturb the
        // iteration.
        for (UserAction.Event e : new ArrayList<UserAction.Event>(UserAction.EVENTS.subList(from, UserAction.EVENTS.size()))) {
            if (e.name.equals("tgpa_fps_strategy")) {
                scores.add(e.params.get("fps_score"));
            }
        }
        assertEquals(Arrays.asList("300.00", "750.00", "300.00", "1000.00"), scores);
    }

    @Test
    public void preDownloadGetsTheChannelSavedWithTheVersion() throws Exception {
        init("samsung2");
        // The main version is the key under which the pre-download path is saved and read back.
        final String key = ReportConfig.getMainVersion();
        // The value pairs a channel name with a number; the report below is expected to split it
        // into ChannelName cdn2 and UsedCloudChannel 7.
        pa.updateGameInfo(CommandField.SUB_VERCODE.getId(), "cdn2,7");
        // Saving happens off the test thread, so this polls until GetPredownPath returns the pair.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "cdn2,7".equals(pa.getDataFromTGPA("GetPredownPath", key));
            }
        });
        pa.updateGameInfo("PreDownload", "{\"Patchfile\":\"" + key + "\",\"ErrStage\":\"3\"}");
        Map<String, String> report = event("Patchfile", key);
        assertEquals("7", report.get("UsedCloudChannel"));
        assertEquals("cdn2", report.get("ChannelName"));
        assertEquals("3", report.get("ErrStage"));
        // A patch file that was never saved reads back as -1.
        assertEquals("-1", pa.getDataFromTGPA("GetPredownPath", "patch/unsaved.pak"));
    }

    @Test
    public void deviceBindReportsTheVendorIdAndUniqueIdEndsInTheMissingNative() throws Exception {
        ShadowBuild.setBrand("Xiaomi");
        // The brand, the Android ID and the vendor property are all set before init so the device
        // presents as this vendor from the start.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c93e2d47b68");
        System.setProperty("kgvmp.vendor", "xiaomi");
        init("xiaomi");
        pa.updateGameInfo("DeviceBind", "{\"uid\":\"u-4\"}");
        Map<String, String> report = event("uid", "u-4");
        // the booster answers type 1002 with the uuid it has for this device
        String uuid = new JSONObject(GameBoosterManager.getPlatformShareGameData(1002, null)).getString("uuid");
        // 36 characters is the length of a hyphenated UUID string.
        assertEquals(36, uuid.length());
        assertEquals(uuid, report.get("unique_id2"));
        // UniqueID reaches a native method, and libgradish is not loaded under Robolectric, so an
        // UnsatisfiedLinkError naming UniqueIdProducer.getID is expected.
        try {
            pa.getDataFromTGPA("UniqueID", "");
            fail("libgradish is not here");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(expected.getMessage().contains("UniqueIdProducer.getID"));
        }
    }

    @Test
    public void vendorChannelShowsInSdkTypeAndGetsTheGamesData() throws Exception {
        System.setProperty("kgvmp.vendor", "xiaomi");
        // the phone maker's own list, under the config's spelling, wins over the default one
        ShadowBuild.setManufacturer("Xiaomi");
        init(new JSONObject().put("Xiaomi", new JSONArray().put("xiaomi")).put("default", new JSONArray().put("samsung2")));
        // xiaomi comes from the manufacturer's list, not samsung2 from the default list.
        assertEquals("xiaomi", pa.getSdkType());
        // The booster fake's received infos are marked so only this test's two sends count.
        final int sent = GameBoosterManager.GAME_INFOS.size();
        pa.updateGameInfo("UserCount", "4");
        // The batch mixes an int key and a String key; the assertions below expect both as string
        // ids 8 and 9 in one JSON object, while the single update before it went alone as
        // {"7":"4"}.
        HashMap<Object, String> batch = new HashMap<Object, String>();
        batch.put(CommandField.FPS_TARGET.getId(), "90");
        batch.put(String.valueOf(CommandField.MODEL_LEVEL.getId()), "2");
        pa.updateGameInfo(batch);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GameBoosterManager.GAME_INFOS.size() >= sent + 2;
            }
        });
        assertEquals("{\"7\":\"4\"}", GameBoosterManager.GAME_INFOS.get(sent));
        JSONObject second = new JSONObject(GameBoosterManager.GAME_INFOS.get(sent + 1));
        assertEquals("90", second.getString("8"));
        assertEquals("2", second.getString("9"));
    }

    @Test
    public void vendorLevelsReachTheGamesCallbacks() throws Exception {
        System.setProperty("kgvmp.vendor", "xiaomi");
        init("xiaomi");
        final List<String> effects = new ArrayList<String>();
        pa.registerCallback(new GCallbackStr() {
            @Override
            public void changeSpecialEffects(String level) {
                effects.add(level);
            }
        });
        List<com.xiaomi.boostersdk.GameBoosterEngineCallback> phone = GameBoosterManager.LISTENERS;
        for (int level : new int[] {2, 1, 0}) {
            // Each level goes to the newest booster listener; the GCallbackStr is expected to see
            // 2 as LOW, 1 as MIDDLE and 0 as HIGH.
            phone.get(phone.size() - 1).onThermalControlChanged(level);
        }
        assertEquals(Arrays.asList("LOW", "MIDDLE", "HIGH"), effects);

        final List<String> infos = new ArrayList<String>();
        pa.registerCallback(new VmpCallback() {
            @Override
            public void notifySystemInfo(String json) {
                infos.add(json);
            }
        });
        // Once a VmpCallback is registered, the same level 2 is expected to reach it exactly once,
        // as JSON with signal and level both 2.
        phone.get(phone.size() - 1).onThermalControlChanged(2);
        assertEquals(Arrays.asList("{\"signal\":\"2\",\"level\":\"2\"}"), infos);
    }
}
