package com.tencent.kgvmp.report;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tencent.beacon.event.UserAction;
import com.tencent.kgvmp.common.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Before
    public void setUp() {
        DataReporter.initReporters();
        ReportManager.initReport();
        UserAction.EVENTS.clear();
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
    public void reportsReachBeaconWithTheCommonFields() {
        ReportConfig.setPackageName("com.example.game");
        HashMap<String, String> notch = new HashMap<String, String>();
        notch.put("notch", "80,30");
        ReportManager.reportNotchInfo(notch);

        UserAction.Event e = events("tgpa_notch").get(0);
        assertEquals("80,30", e.params.get("notch"));
        assertEquals("com.example.game", e.params.get("package"));
        assertEquals(ReportManager.getVmpNumber(), e.params.get("vmp_number"));
    }

    @Test
    public void dataDealerUploadsEveryMaxRecordCountSamples() {
        DataDealer dealer = new DataDealer();
        for (int i = 1; i < Constants.MAX_RECORD_COUNT; i++) {
            dealer.onData(5, new float[]{30f, 60f});
        }
        assertTrue(events("tgpa_fps").isEmpty());
        dealer.onData(5, new float[]{30f, 60f});

        UserAction.Event e = events("tgpa_fps").get(0);
        String[] avg = e.params.get("fps_avg").split("\\|", -1);
        assertEquals(Constants.MAX_RECORD_COUNT, avg.length);
        assertEquals("45.00", avg[0]);
        assertEquals("30.00_60.00", e.params.get("fps").split("\\|")[0]);
    }

    @Test
    public void dataDealer2HoldsRecordsUntilTheMatchEnds() {
        DataDealer2 dealer = new DataDealer2();
        ReportConfig.setCurrentScene("1");
        dealer.onEvent(4, "7");
        for (int i = 0; i < 2 * Constants.FRAMES_PER_RECORD; i++) {
            dealer.onData(5, new float[]{60f});
        }
        assertTrue(events("tgpa_fps").isEmpty());

        dealer.onEvent(4, "4");
        assertEquals(2, events("tgpa_fps").size());
        List<UserAction.Event> scenes = events("tgpa_scene");
        assertEquals("4", scenes.get(1).params.get("scene"));
        assertEquals("7", scenes.get(1).params.get("last_scene"));

        // "4" outside a match flushes nothing
        for (int i = 0; i < Constants.FRAMES_PER_RECORD; i++) {
            dealer.onData(5, new float[]{60f});
        }
        dealer.onEvent(4, "4");
        assertEquals(2, events("tgpa_fps").size());
    }

    @Test
    public void batteryTemperatureRidesOnReports() {
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BatteryInfoReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 315));
        shadowOf(Looper.getMainLooper()).idle();

        ReportManager.report(new HashMap<String, String>());
        assertEquals("31.5", events("tgpa_data").get(0).params.get("battery_temp"));
    }
}
