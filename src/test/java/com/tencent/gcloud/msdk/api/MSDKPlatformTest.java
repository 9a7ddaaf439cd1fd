/*
 * Robolectric tests of the static MSDKPlatform entry points. The first checks that Login.bind and
 * Account.requestVerifyCode write their channel and arguments to the log under MSDKLog.TAG. The
 * second checks that plugin info passed to IT.onPluginRetCallback is what
 * MSDKTools.getLoginChannelOpenID later gives for that channel.
 */
package com.tencent.gcloud.msdk.api;

import android.app.Activity;

import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MSDKPlatformTest {
    @Test
    public void coreCallsAreLoggedWhenTheCoreDidNotLoad() {
        MSDKPlatform.initialize(Robolectric.buildActivity(Activity.class).setup().get());
        // Clearing after initialize keeps startup log lines out of the string searched below, so
        // only the two calls' own lines can match.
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
        // A channel with no reported plugin info gives an empty string, not null.
        assertEquals("", MSDKTools.getLoginChannelOpenID("QQ"));
    }
}
