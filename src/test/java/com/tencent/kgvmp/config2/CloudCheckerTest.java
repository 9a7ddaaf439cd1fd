/*
 * Loads the cloud config through CloudChecker, either from the local server or from a file in the
 * app's external files directory. It then checks that the parsed switches land in ReportConfig.
 * Each load asserts the ResultCode of loadConfig before applying the user, global and function
 * switches in that order. After each test, the local file is deleted and the channel list is
 * cleared, because both would otherwise change later loads.
 */
package com.tencent.kgvmp.config2;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.report.ResultCode;
import com.tencent.kgvmp.util.DeviceInfo;
import com.tencent.kgvmp.util.FileUtil;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CloudCheckerTest {
    /**
     * The Robolectric application serves as the context for file paths and for the checker.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This file in the external files directory is the local config source.
     */
    private final File local = new File(FileUtil.getExternalFilesPath(app), Constants.CLOUD_CONFIG_FILE);

    @After
    public void dropLocalFile() {
        // Deleting the file lets the next test take its config from the server instead.
        local.delete();
        // the served channel list would otherwise pick the vendor channel of later tests in the run
        ReportConfig.setChannelControl(null);
    }

    /**
     * The switches are applied only after loadConfig has returned, and always in user, global and
     * function order. The checker is returned so that callers can inspect it further.
     */
    private CloudChecker load(ResultCode expected) {
        CloudChecker checker = new CloudChecker(app);
        assertEquals(expected, checker.loadConfig());
        checker.prepareUser().applyGlobalSwitches().applyFuncSwitches();
        return checker;
    }

    @Test
    public void servedConfigSwitchesReachTheirReaders() throws Exception {
        System.setProperty("kgvmp.server", GameServer.start());
        // The served config is requested with the application's own package name.
        ReportConfig.setPackageName(app.getPackageName());
        load(ResultCode.VMP_SUCCESS);

        assertTrue(ReportConfig.isSdkFuncOpen());
        assertTrue(ReportConfig.isRegisterOpen() && ReportConfig.isCallbackEnabled() && ReportConfig.isLevelNotifyEnabled());
        assertTrue(ReportConfig.isReportEnabled() && ReportConfig.isLevelReportEnabled());
        assertTrue(ReportConfig.isDeviceCheckOpen() && ReportConfig.isOptCheckOpen() && ReportConfig.isFpsStrategyOpen());
        assertTrue(ReportConfig.isPredownloadCheckOpen() && ReportConfig.isNotchProbeOpen());
        assertTrue(ReportConfig.isUserInfoReportOpen() && ReportConfig.isVersionSaveEnabled());
        assertTrue(ReportConfig.isUserCountFuncOpen());
        // white mode with empty lists, and a feature the config leaves out, stay closed
        assertFalse(ReportConfig.isTransceiverOpen() || ReportConfig.isTransceiverEnabled());
        assertFalse(ReportConfig.isGdpBindEnabled() || ReportConfig.isSceneMappingEnabled());
        assertNotNull(ReportConfig.getVersionProps());
        // The first channel in the served channel list is "socket".
        assertEquals("socket", ReportConfig.getChannelControl().getChannels().get(0));
    }

    @Test
    public void localFileWinsAndItsRulesHold() throws Exception {
        // The device's brand in lower case matches the entry in the black list below.
        String brand = DeviceInfo.getBrand().toLowerCase();
        // In black mode with this brand listed, the SDK is switched off.
        FileUtil.saveFile(local.getPath(), "{\"sdk\":{\"mode\":\"black\",\"black\":{\"brands\":[\"" + brand + "\"]}}}");
        load(ResultCode.VMP_SUCCESS);
        assertFalse(ReportConfig.isSdkFuncOpen());

        // In white mode, brands and models set to ALL plus the range 0 to 999999 admit this
        // device, so the SDK opens.
        FileUtil.saveFile(local.getPath(), "{\"sdk\":{\"mode\":\"white\",\"white\":{\"brands\":[\"ALL\"],\"models\":[\"ALL\"],\"ranges\":[\"0,999999\"]}}}");
        load(ResultCode.VMP_SUCCESS);
        assertTrue(ReportConfig.isSdkFuncOpen());

        // a failed base parse fails the load even when the APM section parses
        FileUtil.saveFile(local.getPath(), "{\"APMKeys\":{\"position\":[\"5\"],\"5\":{\"toM\":true}}}");
        load(ResultCode.PARSE_JSON_VALUE_EXCEPTION);

        // An empty local file is reported as GET_LOCAL_CONFIG_EMPTY rather than as a parse error.
        FileUtil.saveFile(local.getPath(), "");
        load(ResultCode.GET_LOCAL_CONFIG_EMPTY);
    }
}
