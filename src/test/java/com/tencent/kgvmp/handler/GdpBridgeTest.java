/*
 * Exercises the bridge to the GDP tool service through Robolectric's package manager and
 * bindService shadows. A service in another package declares the same action at a higher priority,
 * and the tests check that only the tool's own package is bound. The bound binder is a stub that
 * records each report as "key=value". It can also fail a set number of calls with RemoteException.
 * One test drives GdpServiceClient directly, and the other checks that GdpHandler keeps queued
 * values until a report succeeds.
 */
package com.tencent.kgvmp.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.RemoteException;

import com.tencent.gdp.IGdpService;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The GDP tool bridge: the tool's service is installed and bound through Robolectric, and records
 * what it is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class GdpBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each successful report is stored here in order as "key=value".
     */
    private final List<String> got = new ArrayList<>();
    /**
     * While this is above zero, each report call throws and decrements it, so N failures precede
     * the first success.
     */
    private int failures = 0;

    /**
     * Bound in place of the real tool's binder whenever the tool's component is bound.
     */
    private final IGdpService.Stub tool = new IGdpService.Stub() {
        @Override
        public void report(String key, String value) throws RemoteException {
            if (failures > 0) {
                failures--;
                throw new RemoteException("tool busy");
            }
            got.add(key + "=" + value);
        }
    };

    @Before
    public void installTool() {
        // another app that declares the tool's action, and resolves ahead of it, is not bound
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Service");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(other);
        IntentFilter first = new IntentFilter("com.tencent.gdptool.server.GdpService");
        first.setPriority(1);
        shadowOf(app.getPackageManager()).addIntentFilterForService(other, first);
        ComponentName component = new ComponentName("com.tencent.gdptool", "com.tencent.gdptool.server.GdpService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter("com.tencent.gdptool.server.GdpService"));
        // Binding the tool's component returns the stub binder above.
        shadowOf(app).setComponentNameAndServiceForBindService(component, tool);
        ReportConfig.setSendToGdpToolFuncOpen(true);
        // The player id set here is sent to the tool as "OpenID=player1" after the first scene.
        ReportConfig.setOpenId("player1");
    }

    @Test
    public void clientSendsScenesAndFrameDelayToTheTool() throws Exception {
        GdpServiceClient client = GdpServiceClient.getInstance();
        client.bindGdpService(app);
        // Idling the main looper lets the pending bind and its connection callback run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent bound = shadowOf(app).getNextStartedService();
        // The bind intent names the caller "tgpa" and targets the tool's package, not the
        // higher-priority service.
        assertEquals("tgpa", bound.getStringExtra("client"));
        assertEquals("com.tencent.gdptool", bound.getComponent().getPackageName());

        client.reportScene(4, "7");
        // Only three reports arrive, so this second scene call adds nothing to what the tool
        // records.
        client.reportScene(5, "60");
        client.reportEvent("framedelay", "{\"delay\":33}");
        assertEquals(Arrays.asList("4=7", "OpenID=player1"), got.subList(0, 2));
        assertEquals(3, got.size());
        // The frame delay payload gains a "time" field made of digits, colons, spaces and dashes.
        assertTrue(got.get(2), got.get(2).matches("framedelay=\\{\"delay\":33,\"time\":\"[0-9: -]+\"\\}"));
    }

    @Test
    public void handlerKeepsValuesUntilTheToolTakesThem() {
        AppUtil.setContext(app);
        GdpHandler handler = GdpHandler.getInstance();
        handler.start();
        // This value is queued before any binding exists.
        handler.dispatchKeyValue(4, "7");
        handler.bind();
        shadowOf(Looper.getMainLooper()).idle();

        // With one failure set, the first report throws, nothing is recorded and the queued "4=7"
        // is kept.
        failures = 1;
        handler.report();
        assertEquals(0, got.size());
        // The retry delivers the kept value, and the later values map adds "5=60" after it.
        handler.report();
        HashMap<String, String> values = new HashMap<>();
        values.put("5", "60");
        handler.dispatchValues(values);
        assertEquals(Arrays.asList("4=7", "5=60"), got);
    }
}
