/*
 * Drives PerformanceAdjuster under Robolectric the way a game would, and checks the reports it
 * produces by reading the events collected in UserAction.EVENTS, or TDataMaster's list when the
 * beacon.absent property is set. setUp snapshots and resets the static fields of the STATEFUL
 * classes, so each test's init starts from a cold state. restore waits for the SDK's tgpa_ worker
 * threads and then puts the snapshots back. Reports arrive from background threads, so event() and
 * the inline loops poll in 10 ms steps for up to 5 s instead of asserting at once.
 */
package com.tencent.kgvmp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.tencent.beacon.event.UserAction;
import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.config.ConfigDownloader;
import com.tencent.kgvmp.handler.VmpHandler;
import com.tencent.kgvmp.report.DataReporter;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportEvent;
import com.tencent.kgvmp.util.FileUtil;
import com.tencent.kgvmp.util.LogUtil;
import com.tencent.kgvmp.vendor.SdkProxyFactory;
import com.tencent.tdm.TDataMaster;

import example.RealSleep;
import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's start as a game calls it: init, game data, queries and the reports they end in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleep.class)
public class PerformanceAdjusterTest {
    /**
     * Classes whose static fields carry SDK state from one test to the next. setUp snapshots and
     * resets every static field of each class, and restore writes the snapshots back, so any class
     * added here gets the same treatment.
     */
    private static final Class<?>[] STATEFUL = {ReportConfig.class, ReportEvent.class, VmpHandler.class,
        SdkProxyFactory.class, LogUtil.class, DataReporter.class};
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Snapshot of each static field taken in setUp, keyed by field. Map values are stored as
     * HashMap copies, so later writes to the live map leave the snapshot unchanged.
     */
    private final Map<Field, Object> saved = new HashMap<Field, Object>();

    /** Each test starts as a new process would (no handler running, switches off) and leaves the state it found. */
    @Before
    public void setUp() throws Exception {
        // Starts the local game server and passes its result to the SDK through the kgvmp.server
        // property, which the served-config checks depend on.
        System.setProperty("kgvmp.server", GameServer.start());
        for (Class<?> c : STATEFUL) {
            for (Field f : c.getDeclaredFields()) {
                // Only static, non-synthetic fields are saved; instance fields belong to objects
                // that each test builds anew.
                if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    Object v = f.get(null);
                    saved.put(f, v instanceof Map ? new HashMap<Object, Object>((Map<?, ?>) v) : v);
                    // Three resets, tried in order. A final Map cannot be replaced, so it is
                    // emptied in place. A non-final boolean (such as the feature switches) is set
                    // false. VmpHandler's instance field is nulled so no handler from an earlier
                    // test is reused. Every other field keeps its value but is still restored
                    // afterwards.
                    if (Modifier.isFinal(f.getModifiers()) && v instanceof Map) {
                        ((Map<?, ?>) v).clear();
                    } else if (!Modifier.isFinal(f.getModifiers()) && f.getType() == boolean.class) {
                        f.set(null, false);
                    } else if (f.getName().equals("instance") && c == VmpHandler.class) {
                        f.set(null, null);
                    }
                }
            }
        }
        // Emptied after the reset so that event() sees only this test's reports.
        UserAction.EVENTS.clear();
    }

    @After
    @SuppressWarnings("unchecked")
    public void restore() throws Exception {
        // the init's checker and download threads finish first, so none writes after the restore
        for (int i = 0; i < 500 && sdkThreadsRunning(); i++) {
            // Polls up to 500 times at 10 ms, about 5 s. If threads are still running after that,
            // the restore goes ahead anyway.
            Thread.sleep(10);
        }
        // Cleared before restoring so reports from the finished threads don't leak into the next
        // test.
        UserAction.EVENTS.clear();
        for (Map.Entry<Field, Object> e : saved.entrySet()) {
            Field f = e.getKey();
            // Static final fields can't be written by reflection, so only final Maps are restored,
            // by refilling the live map from its snapshot. Other final fields keep their current
            // value.
            if (Modifier.isFinal(f.getModifiers())) {
                if (e.getValue() instanceof Map) {
                    Map<Object, Object> m = (Map<Object, Object>) f.get(null);
                    m.clear();
                    m.putAll((Map<Object, Object>) e.getValue());
                }
            } else {
                // Non-final fields, Maps included, are set back to the saved value; for a Map that
                // value is the copy, not the original object.
                f.set(null, e.getValue());
            }
        }
    }

    /**
     * True while any thread whose name starts with tgpa_ is alive, except tgpa_vmpss, which is
     * left out of the wait. restore uses it to let init's checker and download threads end.
     */
    private static boolean sdkThreadsRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("tgpa_") && !t.getName().equals("tgpa_vmpss")) {
                return true;
            }
        }
        return false;
    }

    /** The last event of that name, waiting up to 5 s for one to come. */
    private static UserAction.Event event(String name) throws InterruptedException {
        // 500 tries 10 ms apart give the 5 s limit; the list is re-read each round because reports
        // come from SDK threads.
        for (int i = 0; i < 500; i++) {
            List<UserAction.Event> found = events(name);
            if (!found.isEmpty()) {
                return found.get(found.size() - 1);
            }
            Thread.sleep(10);
        }
        // The failure message lists every event name seen, so a missing report can be told apart
        // from a late or misnamed one.
        throw new AssertionError("no event " + name + " in " + names());
    }

    private static List<String> names() {
        List<String> names = new ArrayList<String>();
        // Iterates a copy of EVENTS because SDK threads may append while the loop runs.
        for (UserAction.Event e : new ArrayList<UserAction.Event>(UserAction.EVENTS)) {
            // tgpa_data events all share one name, so their where and type params are appended to
            // tell them apart in failure messages.
            names.add(e.name + (e.name.equals("tgpa_data") ? e.params.get("where") + e.params.get("type") : ""));
        }
        return names;
    }

    private static List<UserAction.Event> events(String name) {
        List<UserAction.Event> found = new ArrayList<UserAction.Event>();
        for (UserAction.Event e : new ArrayList<UserAction.Event>(UserAction.EVENTS)) {
            if (e.name.equals(name)) {
                found.add(e);
            }
        }
        return found;
    }

    @Test
    public void initLoadsTheServedConfigAndReportsItsResult() throws Exception {
        // The config is deleted first. The wait below ends as soon as the file has any bytes, so
        // only this init's download can satisfy it.
        File config = new File(FileUtil.getExternalFilesPath(app), Constants.CONFIG_FILE);
        config.delete();
        // the served config names ro.build.display.id for the software version, read once a process
        ShadowSystemProperties.override("ro.build.display.id", "OS2.0.7.VNCCNXM");
        // Clears the cached software version so init reads the overridden property instead of a
        // value kept from an earlier test.
        ReportConfig.setSwVersion(null);
        // External storage reports 1000 blocks, 200 free and 100 available. With the shadow's
        // 4096-byte blocks, the expected external_total is 1000 × 4096 = 4096000.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 200, 100);
        PerformanceAdjuster pa = new PerformanceAdjuster();
        pa.init(app);
        UserAction.Event init = event("tgpa_init");
        // Code and result 0 mark a successful init; run_time only has to stay under 5000.
        assertEquals("0", init.params.get("code"));
        assertEquals("0", init.params.get("result"));
        assertTrue(Long.parseLong(init.params.get("run_time")) < 5000);
        assertEquals(app.getPackageName(), init.params.get("package"));
        assertEquals("OS2.0.7.VNCCNXM", init.params.get("sw_version"));
        assertEquals("4096000", init.params.get("external_total"));
        assertTrue(ReportConfig.isSdkFuncOpen());
        // the config download in init's last step lands in the external files dir
        for (int i = 0; i < 500 && config.length() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals("{\"config\":\"default\"}", FileUtil.readFile(config.getPath()));
        // the sgame package downloads its own config
        ReportConfig.setPackageName("com.tencent.tmgp.sgame");
        ConfigDownloader.downloadConfig();
        // Waits for the sgame content itself, because the default config already gives the file a
        // non-zero length.
        for (int i = 0; i < 500 && !"{\"config\":\"sgame\"}".equals(FileUtil.readFile(config.getPath())); i++) {
            Thread.sleep(10);
        }
        assertEquals("{\"config\":\"sgame\"}", FileUtil.readFile(config.getPath()));

        // Cleared so event() below can only return the Unity init's report, not the one from
        // pa.init.
        UserAction.EVENTS.clear();
        // no Unity player in this process, so the engine's context is missing
        new PerformanceAdjuster().initForUnity();
        // Without that context, the Unity init reports code 1001 and tags the engine as Unity.
        assertEquals("1001", event("tgpa_init").params.get("code"));
        assertEquals("Unity", event("tgpa_init").params.get("engine"));
    }

    @Test
    public void gameInfoReachesTheReportsAndFpsIsBatched() throws Exception {
        PerformanceAdjuster pa = new PerformanceAdjuster();
        pa.init(app);
        // init returns before the handler thread takes messages (the handler drops what comes earlier)
        Field handler = VmpHandler.class.getDeclaredField("handler");
        handler.setAccessible(true);
        // Polls VmpHandler's private handler field until it is set, for up to 5 s, so none of the
        // updates below is dropped.
        for (int i = 0; i < 500 && handler.get(VmpHandler.getInstance(app)) == null; i++) {
            Thread.sleep(10);
        }
        // Each pushed field shows up later in the scene report, some under new keys: MobileType
        // "true" arrives as mobile_type 1 and MatchState as key 6, as the expected table shows.
        pa.updateGameInfo("OpenID", "player1");
        pa.updateGameInfo("AppID", "app1");
        pa.updateGameInfo("MapID", "map1");
        pa.updateGameInfo("ChannelID", "ch1");
        pa.updateGameInfo("GPU", "Adreno");
        pa.updateGameInfo("MobileType", "true");
        pa.updateGameInfo("FpsDirty", "1");
        pa.updateGameInfo("ApmKey", "13");
        pa.updateGameInfo("MatchState", "1");
        pa.updateGameInfo("Weather", "rain");
        pa.updateGameInfo("UserCount", "5");
        pa.updateGameInfo("HighFrameMode", "90");
        pa.updateGameInfo("PicQuality", "2");
        pa.updateGameInfo("Resolution", "1");
        // Game data also arrives by numeric key, as a JSON object under MultiGameData, as a map
        // and as an int. Each one ends up as a string key, 12 to 15, in the scene report.
        pa.updateGameInfo("12", "twelve");
        pa.updateGameInfo("MultiGameData", "{\"13\":\"thirteen\"}");
        HashMap<Object, String> batch = new HashMap<Object, String>();
        batch.put(14, "fourteen");
        pa.updateGameInfo(batch);
        pa.updateGameInfo(15, 3);
        pa.updateGameInfo("DynamicSetting", "low");
        // DynamicSetting produces its own tgpa_dynamic_setting report carrying the value.
        assertEquals("low", event("tgpa_dynamic_setting").params.get("dynamic_setting"));
        pa.updateGameInfo("PreDownload", "{\"Patchfile\":\"p1\"}");
        // The predownload report takes BusinessID from the AppID and ChannelID from the ChannelID
        // pushed above.
        UserAction.Event pre = event("tgpa_predownload");
        assertEquals("99", pre.params.get("ErrStage"));
        assertEquals("app1", pre.params.get("BusinessID"));
        assertEquals("ch1", pre.params.get("ChannelID"));
        pa.updateGameInfo(app, "DeviceBind", "{\"AppSyDid\":\"d1\"}");
        // DeviceBind, given with a Context, is reported under tgpa_unique_id with the AppSyDid
        // from its JSON.
        assertEquals("d1", event("tgpa_unique_id").params.get("AppSyDid"));

        // scene 4 then 5: the change is reported with every value pushed before it
        pa.updateGameInfo(CommandField.SCENE.getId(), "4");
        // MAX_RECORD_COUNT - 1 pairs of 30 and 60, plus one single value, fill the FPS record
        // exactly. Each pair averages to (30 + 60) / 2 = 45.00.
        for (int i = 0; i < Constants.MAX_RECORD_COUNT - 1; i++) {
            pa.updateGameInfo(CommandField.FPS.getId(), new float[]{30f, 60f});
        }
        // The last value, 59.456, is reported with two decimals as 59.46, both in the fps batch
        // and as key 5 of the scene report.
        pa.updateGameInfo(CommandField.FPS.getId(), 59.456f);
        pa.updateGameInfo("Resolution", "1");
        // Moving to scene 5 ends scene 4, so the tgpa_scene report names both and carries the
        // fields pushed so far.
        pa.updateGameInfo(CommandField.SCENE.getId(), "5");
        Map<String, String> scene = event("tgpa_scene").params;
        assertEquals("4", scene.get("last_scene"));
        assertEquals("5", scene.get("scene"));
        String[][] expected = {{"openid", "player1"}, {"appid", "app1"}, {"mapid", "map1"}, {"channelid", "ch1"},
            {"gpu", "Adreno"}, {"apm_key", "13"}, {"mobile_type", "1"}, {"fps_dirty", "1"}, {"6", "1"}, {"Weather", "rain"},
            {"7", "5"}, {"8", "90"}, {"9", "2"}, {"10", "1"}, {"12", "twelve"}, {"13", "thirteen"},
            {"14", "fourteen"}, {"15", "3"}, {"5", "59.46"}};
        for (String[] kv : expected) {
            // The key doubles as the assertion message, so a failure names the missing field.
            assertEquals(kv[0], kv[1], scene.get(kv[0]));
        }
        // MatchState is also stored in ReportConfig, not only in the report.
        assertEquals("1", ReportConfig.getMatchState());

        // Splitting with limit -1 keeps trailing empty entries, so the length check counts every
        // slot of the batch.
        String[] avg = event("tgpa_fps").params.get("fps_avg").split("\\|", -1);
        assertEquals(Constants.MAX_RECORD_COUNT, avg.length);
        assertEquals("45.00", avg[0]);
        assertEquals("59.46", avg[Constants.MAX_RECORD_COUNT - 1]);
    }

    @Test
    public void queriesAnswerFromWhatInitFound() throws Exception {
        // Device check set to -1 before init: until init runs, checkSdkCanWork is false and
        // CheckDevice answers result 0.
        ReportConfig.setDeviceCheckResult(-1);
        PerformanceAdjuster pa = new PerformanceAdjuster();
        assertFalse(pa.checkSdkCanWork());
        assertEquals("{\"result\":0}", pa.getDataFromTGPA("CheckDevice", ""));
        pa.init(app);
        assertTrue(pa.checkSdkCanWork());
        String optcfg = null;
        // Searches the tgpa_data reports tagged opt_config for their optcfg value, polling up to 5
        // s; the latest matching event wins.
        for (int i = 0; i < 500 && optcfg == null; i++) {
            for (UserAction.Event e : events("tgpa_data")) {
                optcfg = "opt_config".equals(e.params.get("tag")) ? e.params.get("optcfg") : optcfg;
            }
            Thread.sleep(10);
        }
        assertNotNull(optcfg);
        assertEquals(optcfg, pa.getDataFromTGPA("GetOptCfg", ""));
        // Polls until CheckDevice stops answering result 0, then expects result 1.
        for (int i = 0; i < 500 && pa.getDataFromTGPA("CheckDevice", "").equals("{\"result\":0}"); i++) {
            Thread.sleep(10);
        }
        assertEquals("{\"result\":1}", pa.getDataFromTGPA("CheckDevice", ""));
        // An unknown key answers -1.
        assertEquals("-1", pa.getDataFromTGPA("NoSuchKey", "x"));
        // no vendor service answers on this device, so the channel stays unknown
        assertEquals("unknown", pa.getSdkType());
        // Version and vmp number from the getters match the ones carried by the init report.
        assertEquals(event("tgpa_init").params.get("version"), pa.getVersionName());
        assertEquals(event("tgpa_init").params.get("vmp_number"), pa.getVmpNumber());

        // At log level 1, the unknown-key query below leaves nothing under the SDK tag. After
        // setLogAble(true) the same query is logged, which is what the two checks tell apart.
        LogUtil.setLogLevel(1);
        ShadowLog.clear();
        pa.getDataFromTGPA("NoSuchKey", "x");
        pa.setLogAble(false);
        assertTrue(ShadowLog.getLogsForTag(Constants.TAG).isEmpty());
        pa.setLogAble(true);
        pa.getDataFromTGPA("NoSuchKey", "x");
        assertFalse(ShadowLog.getLogsForTag(Constants.TAG).isEmpty());
    }

    @Test
    public void reportsGoToBeaconWithTheSessionAndTheGamesFields() throws Exception {
        PerformanceAdjuster pa = new PerformanceAdjuster();
        pa.init(app);
        pa.updateGameInfo("OpenID", "player2");
        pa.updateGameInfo("DynamicSetting", "high");
        // The dynamic setting report is sent in real time and carries the session fields: the
        // OpenID set just before, the vmp number and a relative time.
        UserAction.Event e = event("tgpa_dynamic_setting");
        assertTrue(e.realTime);
        assertEquals("player2", e.params.get("openid"));
        assertEquals(pa.getVmpNumber(), e.params.get("vmp_number"));
        assertNotNull(e.params.get("time_relative"));
    }

    @Test
    public void withoutBeaconReportsGoToTdmUnderTheirNames() throws Exception {
        // setUp does not reset the TDataMaster list, so only entries from index from onward belong
        // to this test.
        List<TDataMaster.Event> tdm = TDataMaster.getInstance().events;
        int from = tdm.size();
        // beacon.absent is set only around init and registerCallback, and cleared in finally so
        // later tests report through UserAction again.
        System.setProperty("beacon.absent", "true");
        try {
            PerformanceAdjuster pa = new PerformanceAdjuster();
            pa.init(app);
            pa.registerCallback(new VmpCallback() {
                @Override
                public void notifySystemInfo(String json) {
                }
            });
        } finally {
            System.clearProperty("beacon.absent");
        }
        List<String> names = new ArrayList<String>();
        for (TDataMaster.Event e : new ArrayList<TDataMaster.Event>(tdm.subList(from, tdm.size()))) {
            // TDM events carry their name in the event_name value.
            names.add(e.values.get("event_name"));
        }
        // The init report must exist and come before the register report. indexOf gives -1 when
        // register is missing, so that case fails too.
        assertTrue(names.toString(), names.indexOf("tgpa_init") >= 0 && names.indexOf("tgpa_init") < names.indexOf("tgpa_register"));
        // Nothing went to UserAction while the property was set.
        assertTrue(events("tgpa_init").isEmpty());
    }

    @Test
    public void batteryTemperatureAndNotchAfterInit() throws Exception {
        // init gets a set-up Activity instead of the application Context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PerformanceAdjuster().init(activity);
        // the notch goes out after the init result (other reports may come between)
        List<String> names = names();
        assertTrue(names.indexOf("tgpa_init") < names.indexOf("tgpa_notch"));
        assertEquals("0", event("tgpa_init").params.get("code"));
        assertEquals("0,0", event("tgpa_notch").params.get("notch_probe"));

        // Android sends the battery temperature in tenths of a degree Celsius, so 315 becomes
        // 31.5.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315));
        // Idling the main looper delivers the broadcast to registered receivers before the next
        // report.
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh PerformanceAdjuster still reports the temperature received above, so the value
        // is kept outside the instance.
        new PerformanceAdjuster().updateGameInfo("DynamicSetting", "mid");
        assertEquals("31.5", event("tgpa_dynamic_setting").params.get("battery_temp"));
    }
}
