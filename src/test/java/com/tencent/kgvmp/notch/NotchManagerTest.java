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

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class NotchManagerTest {

    @Test
    public void notchSizeComesFromTheControlFileUnlessBlacklisted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppUtil.setContext(app);
        String file = FileUtil.getExternalFilesPath(app) + File.separator + Constants.CONTROL_FILE_NAME;
        String data = "\"notchCloudData\":[{\"manufacturer\":\"" + DeviceInfo.getManufacturer().toLowerCase()
            + "\",\"mobile\":\"" + DeviceInfo.getMobile().toLowerCase() + "\",\"notchwidth\":80,\"notchheight\":30}]";
        FileUtil.saveFile(file, "{" + data + "}");
        assertEquals("80,30", NotchManager.getInstance().getNotchInfo());

        FileUtil.saveFile(file, "{\"notchConfigBlack\":{\"models\":[\"" + DeviceInfo.getMobile().toLowerCase() + "\"]}," + data + "}");
        assertNull(NotchManager.getInstance().getNotchInfo());
        new File(file).delete();
    }
}
