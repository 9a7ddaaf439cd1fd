/*
 * Exercises the SDK's transceiver probes, first as a whole served task list and then one task at a
 * time. Before each test, the transceiver switches are turned on, the account is set, the root
 * TransceiverManager is initialised and a callback is registered. The callback records each JSON
 * signal and, on stop_here, asks the game to stop the transceiver. runList starts the served list
 * once for the whole class through the MAIN_UI scene, and the list tests then wait for each task's
 * report in UserAction.EVENTS, matched by transceiver_type and taskid. The remaining tests build
 * single tasks against unreachable targets and check status, error code and report fields after
 * execute.
 */
package com.tencent.kgvmp;

import com.tencent.beacon.event.UserAction;
import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.common.PlayState;
import com.tencent.kgvmp.config3.ErrorCode;
import com.tencent.kgvmp.config3.TaskStatus;
import com.tencent.kgvmp.f.task.AutoInitTask;
import com.tencent.kgvmp.http.task.HttpRangeTask;
import com.tencent.kgvmp.http.task.NetworkProbeTask;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.signal.SignalPipeTask;
import com.tencent.kgvmp.task.BaseTask;
import com.tencent.kgvmp.task.ldns.LdnsTask;
import com.tencent.kgvmp.upload.TransferFileTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import gameserver.TransceiverServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The transceiver as PerformanceAdjuster starts it: init with the game's OpenID and AppID, the
 * game's callback, then the MAIN_UI scene or updateGameInfo("Transceiver", "start"/"stop"). The
 * task list comes from the stand-in probe server (stubs/gameserver/files/transceiver/tasks.json).
 */
@RunWith(RobolectricTestRunner.class)
public class TransceiverManagerTest {
    /**
     * Signals received by the game's callback. The list is synchronized because transceiver
     * threads add to it while tests read, and static so it persists across tests.
     */
    private static final List<String> signals = Collections.synchronizedList(new ArrayList<String>());
    /**
     * One adjuster, shared by the callback and the tests, used to push Transceiver start and stop.
     */
    private static final PerformanceAdjuster game = new PerformanceAdjuster();
    private static File logDir;
    /**
     * Set once the served list has run, so later tests reuse its reports instead of starting it
     * again.
     */
    private static boolean listRan;

    /**
     * The root-package TransceiverManager, which receives init, the callback and scene updates.
     */
    private static TransceiverManager root() {
        return TransceiverManager.getInstance();
    }

    /**
     * The manager in the transceiver package, whose public fields (addresses, URLs, task list) the
     * tests read and set.
     */
    private static com.tencent.kgvmp.transceiver.TransceiverManager client() {
        return com.tencent.kgvmp.transceiver.TransceiverManager.getInstance();
    }

    @Before
    public void start() throws Exception {
        // Same server the adjuster tests use; its address goes to the SDK through kgvmp.server.
        System.setProperty("kgvmp.server", gameserver.GameServer.start());
        ReportConfig.setTransceiverFuncOpen(true);
        ReportConfig.setTransceiverCallbackFuncOpen(true);
        ReportConfig.setOpenId("openid-15");
        ReportConfig.setAppId("1015");
        root().init(RuntimeEnvironment.getApplication());
        root().registerCallback(new VmpCallback() {
            @Override
            public void notifySystemInfo(String json) {
                signals.add(json);
                // A signal containing stop_here makes the game stop the transceiver from inside
                // the callback.
                if (json.contains("stop_here")) {
                    game.updateGameInfo("Transceiver", "stop");
                }
            }
        });
    }

    /** count log files, oldest first, written within `seconds` seconds. */
    private static File logFiles(String name, int count, int seconds) throws Exception {
        // Files go into a folder of that name under the app's files dir. mkdirs leaves an existing
        // folder alone, so files with the same name are rewritten.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            File f = new File(dir, "log" + i + ".txt");
            FileOutputStream out = new FileOutputStream(f);
            out.write(("log line " + i).getBytes("UTF-8"));
            out.close();
            // File i gets base + (i % seconds) s, so times repeat every `seconds` files. With 3
            // files and 3 seconds, log2 is newest; with 100 files, many share a time.
            f.setLastModified(1000000000000L + i % seconds * 1000L);
        }
        return dir;
    }

    /** Runs the served task list once: the MAIN_UI scene starts the loop. */
    private static synchronized void runList() throws Exception {
        // synchronized together with the flag means the first test runs the list and every later
        // test returns at once.
        if (listRan) {
            return;
        }
        // three log files; the log task uploads the newest two
        logDir = logFiles("tgpa_logs", 3, 3);
        TransceiverServer.logPath = logDir.getPath() + "/";
        // the random autodns name needs a wildcard DNS record; "localhost" plays one
        client().autoDnsDomain = "localhost";
        root().onSceneUpdate(CommandField.SCENE.getCode(), PlayState.MAIN_UI.getValue());
        // Returns only after log task 107 has reported, waiting up to 30 s.
        event("log", "107");
        listRan = true;
    }

    private static List<Map<String, String>> events(String type) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // Holds the list's own lock while iterating, since SDK threads may append meanwhile.
        synchronized (UserAction.EVENTS) {
            for (UserAction.Event e : UserAction.EVENTS) {
                if (type.equals(e.params.get("transceiver_type"))) {
                    list.add(e.params);
                }
            }
        }
        return list;
    }

    /** Waits up to 30 s for the report of a task. */
    private static Map<String, String> event(String type, String taskId) throws Exception {
        // 300 tries 100 ms apart give the 30 s limit.
        for (int i = 0; i < 300; i++) {
            for (Map<String, String> e : events(type)) {
                // A null taskId takes the first report of the type. "sdk" also matches a report
                // whose response_code is 0, which is how the task-list fetch is found.
                if (taskId == null || taskId.equals(e.get("taskid")) || (taskId.equals("sdk") && "0".equals(e.get("response_code")))) {
                    return e;
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so the null return is never reached.
        fail("no " + type + " report for task " + taskId);
        return null;
    }

    private static String code(ErrorCode c) {
        return String.valueOf(c.getCode());
    }

    @Test
    public void sceneStartFetchesTheTaskListWithTheGamesAccount() throws Exception {
        runList();
        Map<String, String> e = event("sdk", "sdk");
        // The list request carries the OpenID as openid and the AppID as gamekey.
        assertTrue(e.get("request_param").contains("\"openid\":\"openid-15\""));
        assertTrue(e.get("request_param").contains("\"gamekey\":\"1015\""));
        // the task itself, the autodns task and the seven served tasks
        assertEquals("9", e.get("task_num"));
        assertEquals("openid-15", e.get("transceiver_openid"));
        // The client manager keeps the client IPv4 address that the server saw.
        assertEquals("127.0.0.1", client().clientIpv4);
    }

    @Test
    public void autoDnsTaskKeepsTheResolverTheServerSaw() throws Exception {
        runList();
        assertEquals("127.0.0.1", event("dns", null).get("local_dns"));
        assertEquals("127.0.0.1", client().localDns);
    }

    @Test
    public void ldnsTaskReportsTheAddresses() throws Exception {
        runList();
        Map<String, String> e = event("ldns", "101");
        assertEquals(code(ErrorCode.SUCCESS), e.get("event_code"));
        // The address list is the assertion message, so a failure shows what was resolved.
        assertTrue(e.get("ip_list"), e.get("ip_list").contains("127.0.0.1"));
    }

    @Test
    public void pingTaskPingsThisMachine() throws Exception {
        runList();
        Map<String, String> e = event("ping", "102");
        boolean pingWorks;
        try {
            // Checks whether this machine can run ping at all, since the expected packet counts
            // only hold when it can.
            pingWorks = Runtime.getRuntime().exec("ping -c 1 127.0.0.1").waitFor() == 0;
        } catch (Exception ex) {
            pingWorks = false;
        }
        if (pingWorks) {
            assertEquals("2.0", e.get("send_pkg"));
            assertEquals("2.0", e.get("rece_pkg"));
            assertEquals("0.0", e.get("pkg_loss_rate"));
        } else {
            // no ping on this machine: the task reports that it could not run or read it
            assertTrue(e.get("event_code").equals(code(ErrorCode.ERROR_PROCESS_EXECUTE_READ)) || e.get("send_pkg").isEmpty());
        }
        assertEquals("127.0.0.1", e.get("server_addr"));
        assertEquals("127.0.0.1", e.get("local_dns"));
    }

    @Test
    public void boceTasksEchoOverUdpAndTcp() throws Exception {
        runList();
        // Tasks 103 and 104 are the two echo probes; each must succeed with 3 packets seen from
        // 127.0.0.1.
        for (String id : new String[] {"103", "104"}) {
            Map<String, String> e = event("boce", id);
            assertEquals(code(ErrorCode.SUCCESS), e.get("event_code"));
            assertEquals("3", e.get("send_pkg"));
            assertEquals("127.0.0.1", e.get("client_addr"));
        }
    }

    @Test
    public void httpRangeTaskHashesTheRangeItRead() throws Exception {
        runList();
        Map<String, String> e = event("httpboce", "105");
        // 206 is the HTTP Partial Content status, and the hash of the bytes read must equal the
        // hash the task was given.
        assertEquals("206", e.get("dst_httpcode"));
        assertEquals(e.get("src_md5"), e.get("dst_md5"));
        assertEquals("127.0.0.1", e.get("server_addr"));
    }

    @Test
    public void signalTaskReachesTheGamesCallback() throws Exception {
        runList();
        assertEquals("success", event("signal", "106").get("signal_result"));
        // The signal also reached the game's callback as JSON.
        assertTrue(signals.contains("{\"signalpipe\":\"network_probe_done\"}"));
    }

    @Test
    public void logTaskUploadsTheNewestFilesSigned() throws Exception {
        runList();
        assertEquals(code(ErrorCode.SUCCESS), event("log", "107").get("event_code"));
        List<String> names = new ArrayList<String>();
        // The server keeps uploads by name; the zip's entries are read in order.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(TransceiverServer.UPLOADS.get("tgpa_log.zip")));
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            names.add(entry.getName());
        }
        // Entries come newest first, log2 then log1; log0, the oldest, is left out.
        assertEquals(Arrays.asList("log2.txt", "log1.txt"), names);
        assertFalse(new File(logDir.getPath() + "enq.zip").exists());
    }

    @Test
    public void logTaskUploadsFilesThatShareTheirTimes() throws Exception {
        HashMap<String, String> msg = new HashMap<String, String>();
        msg.put("type", "log");
        // 100 files over 3 distinct times (34, 33 and 33 files per time), so choosing the newest
        // files has to cope with ties.
        msg.put("logPath", logFiles("same_time_logs", 100, 3).getPath());
        msg.put("destName", "same_time.zip");
        // Built and run directly, outside the served list, under its own task id 302.
        TransferFileTask task = new TransferFileTask(RuntimeEnvironment.getApplication(), "log", 302, "log", msg);
        task.execute();
        assertEquals(code(ErrorCode.SUCCESS), task.reportParams.get("event_code"));
    }

    @Test
    public void stopFromTheGameLeavesTheRestForTheNextStart() throws Exception {
        runList();
        // Two signal tasks appended to the client's task list. The first one's signal makes the
        // callback stop the transceiver.
        BaseTask stop = signal(201, "stop_here");
        BaseTask after = signal(202, "after_stop");
        client().tasks.add(stop);
        client().tasks.add(after);
        game.updateGameInfo("Transceiver", "start");
        event("signal", "201");
        // Gives the loop time to reach the next task, had the stop not held.
        Thread.sleep(500);
        assertEquals(TaskStatus.TODO.getValue(), after.status);
        // A second start runs it, and its signal reaches the callback.
        game.updateGameInfo("Transceiver", "start");
        event("signal", "202");
        assertTrue(signals.contains("{\"signalpipe\":\"after_stop\"}"));
    }

    private static BaseTask signal(long id, String name) {
        HashMap<String, String> msg = new HashMap<String, String>();
        msg.put("type", "signal");
        msg.put("signal", name);
        return new SignalPipeTask("signal", id, "signal", msg);
    }

    @Test
    public void failedUploadIsRedoneThenDiscardedAndReportedOnce() throws Exception {
        HashMap<String, String> msg = new HashMap<String, String>();
        msg.put("type", "log");
        msg.put("logPath", logFiles("redo_logs", 3, 3).getPath());
        msg.put("destName", "redo.zip");
        TransferFileTask task = new TransferFileTask(RuntimeEnvironment.getApplication(), "log", 301, "log", msg);
        // The URL is saved and restored in finally because the client manager is shared with every
        // other test.
        String url = client().transferUrl;
        // Port 1 on localhost, where the upload fails.
        client().transferUrl = "http://127.0.0.1:1/closed";
        try {
            // Each of three failed runs leaves the task REDO and no temporary archive behind.
            for (int run = 1; run <= 3; run++) {
                task.execute();
                task.report();
                assertEquals(TaskStatus.REDO.getValue(), task.status);
                assertFalse(new File(msg.get("logPath") + "enq.zip").exists());
            }
            // The fourth failure moves the status to UPLOAD, and the only report for task 301
            // carries ERROR_TASK_OVER_MAXIMUM.
            task.execute();
            task.report();
        } finally {
            client().transferUrl = url;
        }
        assertEquals(TaskStatus.UPLOAD.getValue(), task.status);
        List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
        for (Map<String, String> e : events("log")) {
            if ("301".equals(e.get("taskid"))) {
                reports.add(e);
            }
        }
        assertEquals(1, reports.size());
        assertEquals(code(ErrorCode.ERROR_TASK_OVER_MAXIMUM), reports.get(0).get("event_code"));
    }

    @Test
    public void taskListQueryWithoutContextFails() {
        // A null Context makes the task-list query end FAILED with ERROR_PARAM_REQ_INVALID.
        AutoInitTask task = new AutoInitTask(null, "sdk", 0L, "sdk", new HashMap<String, String>());
        task.execute();
        assertEquals(TaskStatus.FAILED.getValue(), task.status);
        assertEquals(ErrorCode.ERROR_PARAM_REQ_INVALID.getCode(), task.errorCode);
    }

    @Test
    public void failedRangeDownloadIsReportedAsFailed() {
        // Both request methods are tried, and the method name is the assertion message.
        for (String method : new String[] {"get", "post"}) {
            HashMap<String, String> msg = new HashMap<String, String>();
            msg.put("type", "httpboce");
            msg.put("method", method);
            msg.put("md5", "0123456789abcdef0123456789abcdef");
            // A closed local port gives no response, so the task fails with ERROR_HTTP_RESP_NULL
            // and an empty dst_md5.
            msg.put("url", "http://127.0.0.1:1/closed");
            msg.put("rangeStart", "0");
            msg.put("rangeEnd", "9");
            msg.put("headInfo", "{}");
            HttpRangeTask task = new HttpRangeTask("httpboce", 401, "httpboce", msg);
            task.execute();
            assertEquals(method, TaskStatus.FAILED.getValue(), task.status);
            assertEquals(method, code(ErrorCode.ERROR_HTTP_RESP_NULL), task.reportParams.get("event_code"));
            assertEquals(method, "", task.reportParams.get("dst_md5"));
        }
    }

    @Test
    public void boceTaskThatReachesNothingFails() throws Exception {
        // Binding port 0 and closing it yields a local port with nothing listening.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // One host refuses the connection and the other never resolves, as .invalid names never
        // do; both end FAILED with ERROR_TASK_FAIL_UNKNOWN.
        for (String host : new String[] {"127.0.0.1", "no-such-host.invalid"}) {
            HashMap<String, String> msg = new HashMap<String, String>();
            msg.put("type", "boce");
            msg.put("method", "TCP");
            msg.put("host", host);
            msg.put("port", String.valueOf(closed.getLocalPort()));
            NetworkProbeTask task = new NetworkProbeTask("boce", 403, "boce", msg);
            task.execute();
            assertEquals(host, TaskStatus.FAILED.getValue(), task.status);
            assertEquals(host, code(ErrorCode.ERROR_TASK_FAIL_UNKNOWN), task.reportParams.get("event_code"));
        }
    }

    @Test
    public void ldnsTaskWithoutAnAnswerFromItsServerFails() {
        HashMap<String, String> msg = new HashMap<String, String>();
        msg.put("type", "ldns");
        msg.put("host", "no-such-host.invalid");
        msg.put("dnsIp", "127.0.0.1");
        LdnsTask task = new LdnsTask("ldns", 402, "ldns", msg);
        task.execute();
        assertEquals(TaskStatus.FAILED.getValue(), task.status);
        assertEquals(code(ErrorCode.ERROR_TASK_FAIL_UNKNOWN), task.reportParams.get("event_code"));
        assertEquals("", task.reportParams.get("ip_list"));
    }
}
