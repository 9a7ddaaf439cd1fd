/*
 * Tests how SdkProxyFactory picks a vendor channel and how each proxy passes game data out and
 * vendor signals back. The kgvmp.vendor property chooses which vendor service is present, and the
 * cloud channel list, built through cloudChannels, sets the order in which channels are tried.
 * Signals reach either the VmpCallback, recorded in infos, or the GCallback, recorded in levels.
 * Setup and teardown reset the static channel, the channel control, the scene transform switch and
 * the scene mapper. Without those resets, a channel chosen in one test would carry into the next.
 */
package com.tencent.kgvmp.vendor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.huawei.iaware.sdk.gamesdk.IAwareGameSdk;
import com.oppo.oiface.OifaceManager;
import com.tencent.beacon.event.UserAction;
import com.tencent.kgvmp.common.CommandField;
import com.tencent.kgvmp.config2.ChannelControl;
import com.tencent.kgvmp.config2.SceneTransformConfig;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.vmp.GCallback;
import com.vivo.vivogamesdk.VivoGameSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/**
 * The vendor channel: detection over the proxy chain, game data to the vendor service and the
 * vendor's signal back to the game's callback. The run picks the phone's service with kgvmp.vendor.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorChainTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each string the VmpCallback receives is recorded here.
     */
    private final List<String> infos = new ArrayList<>();
    /**
     * Each special-effects level passed to the GCallback is recorded here.
     */
    private final List<Integer> levels = new ArrayList<>();
    private final GCallback gCallback = new GCallback() {
        @Override
        public void changeSpecialEffects(int level) {
            levels.add(level);
        }
    };

    @Before
    public void setUp() {
        // The channel is static and survives between tests, so it is reset before each detection.
        SdkProxyFactory.channel = ProtocolType.UNKOWN;
        ReportConfig.setPackageName("com.example.game");
        ReportConfig.setCallbackFuncOpen(true);
        ReportConfig.setReportFuncOpen(true);
        ReportConfig.setChannelControl(null);
    }

    @After
    public void tearDown() {
        System.clearProperty("kgvmp.vendor");
        ReportConfig.setChannelControl(null);
        ReportConfig.setSceneTransformFuncOpen(false);
        // A leftover mapper would rewrite the scene codes sent in other tests.
        ReportConfig.sceneMapper = null;
    }

    /**
     * Puts the given channels, in order, under the "default" key of a new ChannelControl.
     */
    private void cloudChannels(String... channels) {
        ChannelControl control = new ChannelControl();
        control.channelMap = new HashMap<>();
        control.channelMap.put("default", new ArrayList<>(Arrays.asList(channels)));
        ReportConfig.setChannelControl(control);
    }

    @Test
    public void oppoPhoneByPackageGetsGameDataAndSendsCpuLevelToTheGame() throws JSONException {
        ShadowBuild.setManufacturer("OPPO");
        // With no cloud list set, the manufacturer and this property are enough to select OPPO.
        System.setProperty("kgvmp.vendor", "oppo");
        SdkProxyFactory.getInstance().initWithContext(app);
        assertEquals(ProtocolType.OPPO, SdkProxyFactory.channel);

        BaseVendorProxy proxy = SdkProxyFactory.getInstance().getCurrentProxy();
        OifaceManager oiface = OifaceManager.getInstance();
        proxy.notifyCallbackInfo(CommandField.SCENE.getValue(), "7");
        // The SCENE field reaches OPPO as key "4" in a one-entry JSON object.
        assertEquals("{\"4\":\"7\"}", oiface.gameInfos.get(oiface.gameInfos.size() - 1));
        // With the cloud's scene transform, the vendor gets the scene code that the cloud names.
        ReportConfig.setSceneTransformFuncOpen(true);
        ReportConfig.sceneMapper = new SceneTransformConfig();
        // This maps scene "7" to "70". Key "5" has no mapping, so "60" passes through unchanged.
        ReportConfig.sceneMapper.parse(new JSONObject("{\"sceneTransform\":{\"7\":\"70\"}}"));
        HashMap<String, String> values = new HashMap<>();
        values.put("4", "7");
        values.put("5", "60");
        proxy.notifyCallbackMap(values);
        JSONObject sent = new JSONObject(oiface.gameInfos.get(oiface.gameInfos.size() - 1));
        assertEquals("70", sent.getString("4"));
        assertEquals("60", sent.getString("5"));

        assertEquals(ResultCode.VMP_SUCCESS, proxy.registerVmpCallback(app, infos::add));
        int reported = UserAction.EVENTS.size();
        // cpuLevel 3 becomes signal 2 and level 2 for the game. The report logs the raw
        // vendor_level "3".
        oiface.callbacks.get(oiface.callbacks.size() - 1).systemCallBack("{\"cpuLevel\":3}");
        assertEquals(Arrays.asList("{\"signal\":\"2\",\"level\":\"2\"}"), infos);
        assertEquals("3", UserAction.EVENTS.get(reported).params.get("vendor_level"));
        // cpuLevel 0 maps to level 0, which the VmpCallback does not get.
        oiface.callbacks.get(oiface.callbacks.size() - 1).systemCallBack("{\"cpuLevel\":0}");
        // infos still holds only the earlier entry.
        assertEquals(1, infos.size());
    }

    @Test
    public void cloudChainFallsThroughUnavailableVendorsAndTheSocket() throws InterruptedException {
        System.setProperty("kgvmp.vendor", "huawei");
        // Every entry before "huawei" is unavailable in this run, so detection moves down the list
        // to Huawei.
        cloudChannels("samsung2", "tgpabinder", "vivo2", "xiaomi", "socket", "huawei");
        SdkProxyFactory.getInstance().initWithContext(app);
        // The socket fails on its own thread and the chain goes on from there.
        SocketProxy.getInstance().connectThread.join(5000);
        assertEquals(ProtocolType.HUAWEI, SdkProxyFactory.channel);

        HuaweiProxy huawei = HuaweiProxy.getInstance();
        huawei.registerGCallback(app, gCallback);
        IAwareGameSdk.GameCallBack phone = IAwareGameSdk.CALLBACKS.get(IAwareGameSdk.CALLBACKS.size() - 1);
        // Temperature t reaches the game as t − 1. The repeated 3 is not passed on again, so 3, 3,
        // 1, 2 give 2, 0, 1.
        phone.getPhoneInfo("{\"temperature\":3}");
        phone.getPhoneInfo("{\"temperature\":3}");
        phone.getPhoneInfo("{\"temperature\":1}");
        phone.getPhoneInfo("{\"temperature\":2}");
        assertEquals(Arrays.asList(2, 0, 1), levels);
    }

    @Test
    public void noVendorServiceLeavesTheChannelUnknown() throws InterruptedException {
        ShadowBuild.setManufacturer("Xiaomi");
        SdkProxyFactory.getInstance().initWithContext(app);
        SocketProxy.getInstance().connectThread.join(5000);
        // Without a kgvmp.vendor property, no channel is found, and registering a VmpCallback then
        // fails.
        assertEquals(ProtocolType.UNKOWN, SdkProxyFactory.channel);
        assertEquals(ResultCode.VMP_FAILED,
                SdkProxyFactory.getInstance().getCurrentProxy().registerVmpCallback(app, infos::add));
    }

    @Test
    public void vivoMapsItsThermalLevels() {
        System.setProperty("kgvmp.vendor", "vivo");
        cloudChannels("vivo");
        SdkProxyFactory.getInstance().initWithContext(app);
        assertEquals(ProtocolType.VIVO, SdkProxyFactory.channel);
        VivoSdkAdapter.getInstance().registerGCallback(app, gCallback);
        // Temperatures 3 and 2 become levels 2 and 1, the same t − 1 mapping as Huawei.
        VivoGameSDK.getInstance().callback.notifySystemTemperature(3);
        VivoGameSDK.getInstance().callback.notifySystemTemperature(2);
        assertEquals(Arrays.asList(2, 1), levels);
    }

    @Test
    public void socketServiceRepliesReachTheGame() {
        SocketProxy socket = SocketProxy.getInstance();
        socket.registerGCallback(app, gCallback);
        int reported = UserAction.EVENTS.size();
        // The IsSupport reply is reported as is_support "1".
        socket.handleReceived("{\"IsSupport\":\"1\"}");
        assertEquals("1", UserAction.EVENTS.get(reported).params.get("is_support"));
        socket.handleReceived("{\"temperature\":3}");
        // Temperatures 3 and 1 become levels 2 and 0.
        socket.handleReceived("{\"temperature\":1}");
        assertEquals(Arrays.asList(2, 0), levels);
    }
}
