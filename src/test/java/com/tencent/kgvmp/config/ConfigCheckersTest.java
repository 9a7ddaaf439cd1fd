package com.tencent.kgvmp.config;

import com.tencent.beacon.event.UserAction;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.FileUtil;
import com.tencent.vmp.GCallback;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The config checkers that PerformanceAdjuster starts, against the stand-in config server. */
@RunWith(RobolectricTestRunner.class)
public class ConfigCheckersTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("kgvmp.server", GameServer.start());
        ReportManager.setFilePath(dir.getRoot().getPath());
        ReportConfig.setPackageName("com.example.game");
    }

    /** Runs the opt check as PerformanceAdjuster.startOptCheck does and returns its report. */
    private Map<String, String> optCheck() throws Exception {
        int from = UserAction.EVENTS.size();
        new OptConfigChecker().checkOptConfigAsync();
        return awaitReport(from, Constants.OPT_TAG);
    }

    private static Map<String, String> awaitReport(int from, String tag) throws Exception {
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            for (int j = from; j < UserAction.EVENTS.size(); j++) {
                if (tag.equals(UserAction.EVENTS.get(j).params.get("tag"))) {
                    return UserAction.EVENTS.get(j).params;
                }
            }
        }
        throw new AssertionError("no report " + tag);
    }

    private String awaitFile(String path, String content) throws Exception {
        String read = null;
        for (int i = 0; i < 1000 && !content.equals(read); i++, Thread.sleep(10)) {
            read = FileUtil.readFile(path);
        }
        return read;
    }

    /** Flags come from the opt config; once the config file is downloaded, from the alternate one. */
    @Test
    public void optFlagsFollowTheDownloadedConfig() throws Exception {
        Map<String, String> report = optCheck();
        assertEquals(ResultCode.VMP_SUCCESS.getCode(), report.get("result"));
        assertEquals("101", report.get("optcfg"));
        assertEquals("101", ReportConfig.getOptCfg());

        String file = dir.getRoot() + "/" + Constants.CONFIG_FILE;
        ConfigDownloader.downloadConfig();
        assertEquals("{\"config\":\"default\"}", awaitFile(file, "{\"config\":\"default\"}"));
        assertEquals("011", optCheck().get("optcfg"));

        ReportConfig.setPackageName("com.tencent.tmgp.sgame");
        ConfigDownloader.downloadConfig();
        assertEquals("{\"config\":\"sgame\"}", awaitFile(file, "{\"config\":\"sgame\"}"));
    }

    /** A reply that names a flag it does not set, or says ret -1, leaves the stored flags alone. */
    @Test
    public void badOptRepliesKeepTheFlags() throws Exception {
        ReportConfig.setOptConfig("-1");
        ShadowBuild.setModel("BadReply");
        assertEquals(ResultCode.ERROR_CONFIG_JSON_SYNTAX_EXCEPTION.getCode(), optCheck().get("result"));
        ShadowBuild.setModel("OptOff");
        assertEquals(ResultCode.ERROR_OPTIMIZING_CONFIG_NOT_AVAILABL.getCode(), optCheck().get("result"));
        assertEquals("-1", ReportConfig.getOptCfg());
    }

    private static ArrayList<Float> fps(int count, float... values) {
        ArrayList<Float> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(values[i % values.length]);
        }
        return list;
    }

    /** Match FPS below the score threshold, or too jittery, asks the game to lower its effects. */
    @Test
    public void fpsScoreBelowThresholdLowersEffects() throws Exception {
        FpsStrategyChecker checker = new FpsStrategyChecker();
        int from = UserAction.EVENTS.size();
        checker.startCheck();
        assertEquals("1", awaitReport(from, Constants.FPS_TAG).get("fps_strategy"));
        assertTrue(checker.isFpsEnabled());
        final List<Integer> levels = new ArrayList<>();
        checker.setCallback(new GCallback() {
            @Override
            public void changeSpecialEffects(int level) {
                levels.add(level);
            }
        });
        String[][] cases = {{"30", "300.00", "2"}, {"60", "750.00", "0"}, {"jitter", "300.00", "2"}, {"few", "1000.00", "0"}};
        for (String[] c : cases) {
            ArrayList<Float> list = c[0].equals("jitter") ? fps(30, 50, 70) : c[0].equals("few") ? fps(19, 5)
                    : fps(30, Float.parseFloat(c[0]));
            levels.clear();
            from = UserAction.EVENTS.size();
            checker.checkFpsScore(list.size(), list);
            Map<String, String> report = UserAction.EVENTS.get(from).params;
            assertEquals(c[0], c[1], report.get("fps_score"));
            assertEquals(c[0], c[2], report.get("fps_level"));
            assertEquals(c[0], c[2].equals("2") ? 1 : 0, levels.size());
        }
    }

    /** Pre-download channels and version codes are kept as "name,value" and looked up by key. */
    @Test
    public void configStoreKeepsWhatIsSet() {
        ConfigStore store = ConfigStore.getInstance();
        store.setConfigValue("patch/res.pak", "cdn2,7");
        assertEquals("cdn2,7", store.getConfigDetail("patch/res.pak"));
        assertEquals("cdn2", store.getConfigName("patch/res.pak"));
        assertEquals("7", store.getConfigValue("patch/res.pak"));
        assertNull(store.getConfigDetail("patch/other.pak"));
    }
}
