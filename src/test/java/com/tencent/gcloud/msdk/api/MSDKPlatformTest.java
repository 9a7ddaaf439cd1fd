package com.tencent.gcloud.msdk.api;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.NDKHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MSDKPlatformTest {
    @Test
    public void initializeKeepsTheGameActivityAndTheCurrentFallsBackToIt() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(game);
        assertSame(game, MSDKPlatform.getActivity());
        assertFalse(NDKHelper.isLoaded());
        Activity agent = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.setActivityCur(agent);
        assertSame(agent, MSDKPlatform.getActivityCur());
        MSDKPlatform.setActivityCur(null);
        assertSame(game, MSDKPlatform.getActivityCur());
        assertFalse(MSDKPlatform.Tools.isAppInstalled("jp.naver.line.android"));
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(game.getPackageManager()).installPackage(line);
        assertTrue(MSDKPlatform.Tools.isAppInstalled("jp.naver.line.android"));
        // the config is read through the game's activity
        assertEquals("en_US", IT.getConfig("MSDK_BIND_UI_LANG_TYPE_PARAM", "x"));
    }

    @Test
    public void coreCallsAreLoggedWhenTheCoreDidNotLoad() {
        MSDKPlatform.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        ShadowLog.clear();
        MSDKPlatform.Login.bind("Passport", "", "", "{\"account\":\"a@b.c\"}");
        MSDKPlatform.Account.requestVerifyCode("Passport", "a@b.c", 2, 1, "en_US", "", "");
        String log = ShadowLog.getLogsForTag(MSDKLog.TAG).toString();
        assertTrue(log, log.contains("Login.bind channel : Passport") && log.contains("{\"account\":\"a@b.c\"}"));
        assertTrue(log, log.contains("Account.requestVerifyCode channel : Passport, account : a@b.c"));
    }

    @Test
    public void loginChannelOpenIdIsTheLastPluginInfosOfThatChannel() {
        MSDKLoginPluginInfo info = new MSDKLoginPluginInfo(1);
        info.channel = "WeChat";
        info.channelOpenID = "WXOID";
        IT.onPluginRetCallback(109, info, "s1");
        assertEquals("WXOID", MSDKTools.getLoginChannelOpenID("WeChat"));
        assertEquals("", MSDKTools.getLoginChannelOpenID("QQ"));
    }
}
