/*
 * Checks that NotchManager reads the notch size for the current device from the control file in
 * the external files directory. The size is returned as "width,height", and a model listed under
 * notchConfigBlack gets null instead. The last case places a multi-byte model name across the
 * 1024-byte mark of the file, and the entry must still be matched.
 */
package com.tencent.kgvmp.notch;

import android.content.Context;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.AppUtil;
import com.tencent.kgvmp.util.DeviceInfo;
import com.tencent.kgvmp.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NotchManagerTest {

    @Test
    public void notchSizeComesFromTheControlFileUnlessBlacklisted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppUtil.setContext(app);
        String file = FileUtil.getExternalFilesPath(app) + File.separator + Constants.CONTROL_FILE_NAME;
        // The entry matches the device's manufacturer and model in lower case, with a width of 80
        // and a height of 30.
        String data = "\"notchCloudData\":[{\"manufacturer\":\"" + DeviceInfo.getManufacturer().toLowerCase()
            + "\",\"mobile\":\"" + DeviceInfo.getMobile().toLowerCase() + "\",\"notchwidth\":80,\"notchheight\":30}]";
        FileUtil.saveFile(file, "{" + data + "}");
        assertEquals("80,30", NotchManager.getInstance().getNotchInfo());

        // Listing this model under notchConfigBlack hides the size, even though the data entry
        // still matches.
        FileUtil.saveFile(file, "{\"notchConfigBlack\":{\"models\":[\"" + DeviceInfo.getMobile().toLowerCase() + "\"]}," + data + "}");
        assertNull(NotchManager.getInstance().getNotchInfo());

        // a model name whose first character's bytes straddle the file's first 1024 bytes
        ShadowBuild.setModel("小米");
        String head = "{\"notchCloudData\":[{\"manufacturer\":\"" + DeviceInfo.getManufacturer().toLowerCase() + "\",\"mobile\":\"";
        // The "{", the padding and the rest of the head come to 1 + (1023 − L) + (L − 1) = 1023
        // ASCII characters. "小" therefore fills bytes 1023 to 1025 in UTF-8, straddling the 1024th
        // byte.
        char[] pad = new char[1023 - head.length()];
        Arrays.fill(pad, ' ');
        FileUtil.saveFile(file, "{" + new String(pad) + head.substring(1) + "小米\",\"notchwidth\":90,\"notchheight\":40}]}");
        assertEquals("90,40", NotchManager.getInstance().getNotchInfo());
        // The file is removed so that later tests do not read this control file.
        new File(file).delete();
    }
}
