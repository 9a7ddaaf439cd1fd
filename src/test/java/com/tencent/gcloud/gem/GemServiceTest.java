/*
 * Tests GemService against GSDKPlatform, UserAction and TDataMaster, whose public static fields
 * and event lists record what they receive. Each call is checked for the values that reach
 * GSDKPlatform and for the monitor event it leaves in UserAction.EVENTS and TDataMaster. setUp
 * clears all of that static state, because it would otherwise carry over from one test to the
 * next.
 */
package com.tencent.gcloud.gem;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.RuntimeEnvironment;

import com.tencent.beacon.event.UserAction;
import com.tencent.gsdk.api.GSDKPlatform;
import com.tencent.tdm.TDataMaster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GemServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final GemService gem = new GemService();

    @Before
    public void setUp() {
        GSDKPlatform.appId = null;
        GSDKPlatform.beaconAppKey = null;
        GSDKPlatform.session = null;
        GSDKPlatform.setEventObserver(null);
        GSDKPlatform.setLogObserver(null);
        GSDKPlatform.EVENTS.clear();
        UserAction.EVENTS.clear();
        TDataMaster.getInstance().events.clear();
    }

    private Map<String, String> lastMonitor() {
        // Only the newest UserAction event is read, and it must be a monitor event; the tests
        // inspect its params map.
        UserAction.Event event = UserAction.EVENTS.get(UserAction.EVENTS.size() - 1);
        assertEquals("monitor", event.name);
        return event.params;
    }

    @Test
    public void initReachesGsdkAndRegistersObservers() {
        gem.init(context, "app1", true, 2);
        assertEquals("app1", GSDKPlatform.appId);
        assertEquals(4, GSDKPlatform.channelId);
        // init leaves no monitor event; the first one comes from setUserName.
        assertTrue(UserAction.EVENTS.isEmpty());
        gem.setUserName(1, "oid");
        assertEquals("GSDKSetUserName", lastMonitor().get("methodName"));

        gem.init(context, "app2", false, 1, 2);
        assertEquals(2, GSDKPlatform.channelId);
        gem.initWithBeacon(context, "beaconKey", true, 3);
        assertEquals("beaconKey", GSDKPlatform.beaconAppKey);
        assertEquals(3, GSDKPlatform.loginType);
    }

    @Test
    public void callsPassThroughAndReturnWhatGsdkReturns() {
        gem.init(context, "app1", false, 1);
        gem.setUserNameWithQuality(2, "oid", "hd");
        assertEquals("oid", GSDKPlatform.openId);
        assertEquals("hd", GSDKPlatform.quality);
        // Before startWithQuality, detectUdpSpeed returns an empty string. Afterwards it returns
        // the session's values sorted by key, plus timeOutDetects=1 from the one detectInTimeout
        // call.
        assertEquals("", gem.detectUdpSpeed());
        gem.startWithQuality("s1", "hero", "r1", "10", "map1", "t1");
        gem.detectInTimeout();
        assertEquals("{gameLevel=10, mapName=map1, roleId=r1, roleName=hero, svrId=s1, teamid=t1, timeOutDetects=1}",
                gem.detectUdpSpeed());
        gem.setEvent(60, true, "map1", false, true);
        gem.setPayEvent(1, 100, true, "p1");
        gem.reportEvent("k1", Collections.singletonMap("a", "b"));
        gem.reportEvent("k2", "info");
        gem.end();
        assertEquals(null, GSDKPlatform.session);
        // The four events appear in call order, each map sorted by key with the method under name.
        // The string form of reportEvent records its text as extraInfo under the name reportEvent.
        assertEquals("[{chatEnabled=false, frameRate=60, isPrivate=true, map=map1, name=GSDKSetEvent, netfps=true}, "
                + "{coinsNum=100, name=GSDKSetPayEvent, payType=1, pid=p1, success=true}, "
                + "{a=b, key=k1, name=GSDKReportEvent}, {extraInfo=info, key=k2, name=reportEvent}]",
                GSDKPlatform.EVENTS.toString());

        // With no battery broadcast yet, the result is -1. After level 30 on scale 50 it is 60,
        // that is 30 * 100 / 50.
        assertEquals(-1, gem.getBatteryLevel(context));
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(60, gem.getBatteryLevel(context));
    }

    @Test
    public void gsdkEventsBecomeMonitorReports() {
        gem.init(context, "app1", false, 1);
        gem.start("s1", "hero", "r1");
        Map<String, String> start = lastMonitor();
        assertEquals("GEM", start.get("componentName"));
        assertEquals("1.0.03.49", start.get("componentVersion"));
        // methodParams shows all six start parameters; the three that start() does not take appear
        // as null.
        assertEquals("[s1, hero, r1, null, null, null]", start.get("methodParams"));
        // A successful start reports resultCode 1, and TDataMaster records the very same map as
        // UserAction.
        assertEquals("1", start.get("resultCode"));
        assertEquals("1", start.get("methodType"));
        assertEquals(start, TDataMaster.getInstance().events.get(0).values);

        gem.end();
        // The second end finds no session, so its report carries resultCode 0 and the reason in
        // resultData.
        gem.end();
        Map<String, String> end = lastMonitor();
        assertEquals("0", end.get("resultCode"));
        assertEquals("no session", end.get("resultData"));
        gem.detectInTimeout();
        // detectInTimeout reports methodType 2, unlike the 1 of start.
        assertEquals("2", lastMonitor().get("methodType"));
    }

    @Test
    public void gsdkLogReachesTheAppLog() {
        gem.init(context, "app1", false, 1);
        ShadowLog.clear();
        gem.start("s1", "hero", "r1");
        // The log line under tag GEM holds the method name, its parameters and the outcome.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("GEM").get(0);
        assertEquals("GSDKStart[s1, hero, r1, null, null, null] ok ", item.msg);
    }
}
