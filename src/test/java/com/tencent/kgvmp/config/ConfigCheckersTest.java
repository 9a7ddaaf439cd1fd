/*
 * Drives the opt-config check against a local config server and reads back the report it emits.
 * The server address goes into the kgvmp.server system property, and report files go to a per-test
 * temporary folder. The helper remembers how many events were already logged, so the poll only
 * considers events from this check. The test shows that a malformed reply and a reply that turns
 * optimisation off both yield error codes. In both cases the stored opt flag is left unchanged.
 */
package com.tencent.kgvmp.config;

import com.tencent.beacon.event.UserAction;
import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ReportManager;
import com.tencent.kgvmp.report.ResultCode;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The config checkers that PerformanceAdjuster starts, against the stand-in config server. */
@RunWith(RobolectricTestRunner.class)
public class ConfigCheckersTest {
    /**
     * A fresh folder per test keeps report files written by one test from being read by another.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // GameServer.start() returns the address that the checkers read from this property, so it
        // must be set before any check runs.
        System.setProperty("kgvmp.server", GameServer.start());
        ReportManager.setFilePath(dir.getRoot().getPath());
        ReportConfig.setPackageName("com.example.game");
    }

    /** Runs the opt check as PerformanceAdjuster.startOptCheck does and returns its report. */
    private Map<String, String> optCheck() throws Exception {
        // Events logged before this point belong to earlier checks and are skipped by the poll.
        int from = UserAction.EVENTS.size();
        new OptConfigChecker().checkOptConfigAsync();
        return awaitReport(from, Constants.OPT_TAG);
    }

    private static Map<String, String> awaitReport(int from, String tag) throws Exception {
        // Polls at most 1000 times, sleeping 10 ms after each empty pass, so the wait is roughly
        // ten seconds.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            for (int j = from; j < UserAction.EVENTS.size(); j++) {
                // The first event after `from` whose tag parameter matches is returned, and its
                // params map holds the result code.
                if (tag.equals(UserAction.EVENTS.get(j).params.get("tag"))) {
                    return UserAction.EVENTS.get(j).params;
                }
            }
        }
        // Reaching here means no matching report appeared within the polling window.
        throw new AssertionError("no report " + tag);
    }

    /** A reply that names a flag it does not set, or says ret -1, leaves the stored flags alone. */
    @Test
    public void badOptRepliesKeepTheFlags() throws Exception {
        // Seeding "-1" lets the final assertion show that neither failed reply overwrote the
        // stored flag.
        ReportConfig.setOptConfig("-1");
        // The device model is changed between the two runs so that the server answers each check
        // differently.
        ShadowBuild.setModel("BadReply");
        assertEquals(ResultCode.ERROR_CONFIG_JSON_SYNTAX_EXCEPTION.getCode(), optCheck().get("result"));
        ShadowBuild.setModel("OptOff");
        assertEquals(ResultCode.ERROR_OPTIMIZING_CONFIG_NOT_AVAILABL.getCode(), optCheck().get("result"));
        assertEquals("-1", ReportConfig.getOptCfg());
    }
}
