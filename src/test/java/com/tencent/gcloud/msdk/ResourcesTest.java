/*
 * Checks under Robolectric that the report package's app_name string id resolves to the text
 * GameSdkLayer, and that the core and adjust R classes hold the same app_name id.
 */
package com.tencent.gcloud.msdk;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void pinnedAppNameIdReadsTheString() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("GameSdkLayer", context.getString(com.tencent.gcloud.msdk.report.R.string.app_name));
        assertEquals(com.tencent.gcloud.msdk.core.R.string.app_name, com.tencent.gcloud.msdk.adjust.R.string.app_name);
    }
}
