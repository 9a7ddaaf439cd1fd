package com.tencent.gcloud.msdk.view;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ToolBarWebViewSettingTest {

    @Test
    public void missingKeysOrBadJsonGiveTheDefaults() {
        for (String extra : new String[]{null, "", "not json", "{}"}) {
            assertTrue(ToolBarWebViewSetting.isToolBarEnable(extra));
            assertTrue(ToolBarWebViewSetting.isPortraitBarEnable(extra));
            assertTrue(ToolBarWebViewSetting.isLandscapeBarEnable(extra));
            assertTrue(ToolBarWebViewSetting.isBackpressEnable(extra));
            assertFalse(ToolBarWebViewSetting.isFullscreenEnable(extra));
            assertFalse(ToolBarWebViewSetting.isX5Enable(extra));
            assertFalse(ToolBarWebViewSetting.isX5UploadEnable(extra));
            assertEquals(Collections.emptyList(), ToolBarWebViewSetting.getShareChannels(extra));
        }
    }

    @Test
    public void flagsTakeBooleansStringsAndNumbers() {
        String extra = "{\"toolBarEnable\":false,\"portraitBarEnable\":\"false\",\"landscapeBarEnable\":0,"
                + "\"canBackPressed\":false,\"fullScreenEnable\":1,\"x5Enable\":\"true\",\"x5UploadEnable\":true}";
        assertFalse(ToolBarWebViewSetting.isToolBarEnable(extra));
        assertFalse(ToolBarWebViewSetting.isPortraitBarEnable(extra));
        assertFalse(ToolBarWebViewSetting.isLandscapeBarEnable(extra));
        assertFalse(ToolBarWebViewSetting.isBackpressEnable(extra));
        assertTrue(ToolBarWebViewSetting.isFullscreenEnable(extra));
        assertTrue(ToolBarWebViewSetting.isX5Enable(extra));
        assertTrue(ToolBarWebViewSetting.isX5UploadEnable(extra));
    }

    @Test
    public void shareChannelsKeepOrderAndDropEmptiesAndRepeats() {
        assertEquals(Arrays.asList("WeChat", "Browser", "Facebook"), ToolBarWebViewSetting.getShareChannels(
                "{\"shareChannels\":[\"WeChat\",\"\",\"Browser\",\"WeChat\",\"Facebook\"]}"));
        assertEquals(Collections.emptyList(), ToolBarWebViewSetting.getShareChannels("{\"shareChannels\":\"WeChat\"}"));
    }
}
