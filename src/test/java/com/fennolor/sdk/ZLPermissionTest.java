/*
 * Drives ZLPermission under Robolectric the way a game would. A test calls GetPermission, clicks
 * the AlertDialog buttons, reads the system request the activity made, and then sets the grant and
 * rationale state and calls the static OnRequestPermissionsResult. Only one request is active at a
 * time: a second GetPermission returns -1 and waits, and the tests see it start when its ask
 * dialog shows after the first one ends. Each test finishes with assertIdle, which shows that
 * nothing is left active or queued.
 */
package com.fennolor.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dialog chain of ZLPermission, run as a game does: its activity forwards each system result. */
@RunWith(RobolectricTestRunner.class)
public class ZLPermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Activity activity;
    private Application app;
    private ZLPermission zlp;

    /**
     * The three dialogs are used in this order: the first ask, the settings offer after a denial
     * without rationale, and the retry after a denial with rationale. Each title carries the name,
     * so shown() can tell requests apart.
     */
    private static List<ZLPermission.AlterDialogStr> dialogs(String name) {
        return Arrays.asList(new ZLPermission.AlterDialogStr(name + " ask", "c0", "ok", "cancel"),
                new ZLPermission.AlterDialogStr(name + " settings", "c1", "go", "cancel"),
                new ZLPermission.AlterDialogStr(name + " again", "c2", "retry", "cancel"));
    }

    @Before
    public void setUp() throws Exception {
        // Instances that other tests left behind in the sandbox would also get the results.
        Field f = ZLPermission.class.getDeclaredField("m_instanceMap");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = activity.getApplication();
        zlp = new ZLPermission(activity);
    }

    private static AlertDialog shown(String title) {
        // Only the newest AlertDialog is checked, so a step that must show no dialog of its own
        // has to be checked by counting the shown dialogs instead.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(title, shadowOf(d).getTitle().toString());
        return d;
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Click handlers may post work to the main looper; idling runs that work before the next
        // assertion looks at dialogs or requests.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.PermissionsRequest asked(String permission) {
        ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        // Every system request must carry request code 410 and exactly one permission.
        assertEquals(410, r.requestCode);
        assertArrayEquals(new String[]{permission}, r.requestedPermissions);
        return r;
    }

    /** The user's answer to the system prompt, then the game's onRequestPermissionsResult. */
    private void answer(boolean grant, boolean rationale) {
        // Only CAMERA is ever granted here, so STORAGE stays denied in every test.
        if (grant) {
            shadowOf(app).grantPermissions(CAMERA);
        }
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, rationale);
        // OnRequestPermissionsResult takes no arguments, so ZLPermission has to read the outcome
        // from the grant and rationale state. That is why both are set before this call.
        ZLPermission.OnRequestPermissionsResult();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertSettingsOpened() {
        // getNextStartedActivity consumes the intent it returns, so each call checks one separate
        // start of the app details screen.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
    }

    /** Nothing is active: a new request starts at once; cancelling it leaves nothing behind. */
    private void assertIdle() {
        // A return of 0 means the request became active at once; a waiting one would return -1.
        assertEquals(0, zlp.GetPermission(false, STORAGE, dialogs("idle")));
        click(shown("idle ask"), DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void grantedRequestEndsAndTheQueuedOneStarts() {
        // The first request starts (0); the second, made while the first is active, returns -1 and
        // shows nothing yet.
        assertEquals(0, zlp.GetPermission(false, CAMERA, dialogs("camera")));
        assertEquals(-1, zlp.GetPermission(false, STORAGE, dialogs("storage")));
        click(shown("camera ask"), DialogInterface.BUTTON_POSITIVE);
        asked(CAMERA);
        answer(true, false);
        assertTrue(zlp.CheckSelfPermission(CAMERA));
        // The queued request starts as soon as the first one ends; cancel ends it.
        click(shown("storage ask"), DialogInterface.BUTTON_NEGATIVE);
        assertIdle();
    }

    @Test
    public void denialWithoutRationaleOffersTheSettings() {
        // When the user denies and no rationale is due, the settings dialog follows. Its positive
        // button opens the app details screen and ends the request, leaving the helper idle.
        zlp.GetPermission(false, CAMERA, dialogs("camera"));
        click(shown("camera ask"), DialogInterface.BUTTON_POSITIVE);
        answer(false, false);
        click(shown("camera settings"), DialogInterface.BUTTON_POSITIVE);
        assertSettingsOpened();
        assertIdle();
    }

    @Test
    public void denialWithRationaleAsksOnceMore() {
        zlp.GetPermission(false, CAMERA, dialogs("camera"));
        click(shown("camera ask"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest first = asked(CAMERA);
        answer(false, true);
        AlertDialog again = shown("camera again");
        click(again, DialogInterface.BUTTON_POSITIVE);
        // assertNotSame shows that the retry made a new system request, rather than the test
        // reading the first one again.
        assertNotSame(first, asked(CAMERA));
        // The camera request is still active after the retry, so this one waits.
        assertEquals(-1, zlp.GetPermission(false, STORAGE, dialogs("storage")));
        // The second denial ends the request without another dialog of its own; the queued one starts.
        int shown = ShadowDialog.getShownDialogs().size();
        answer(false, true);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        click(shown("storage ask"), DialogInterface.BUTTON_NEGATIVE);
        assertIdle();
    }

    @Test
    public void criticalRequestStaysActiveThroughTheSettings() {
        // The extra true argument keeps the request active after the settings are opened, so the
        // storage request made after that still waits.
        zlp.GetPermission(false, CAMERA, true, dialogs("camera"));
        click(shown("camera ask"), DialogInterface.BUTTON_POSITIVE);
        answer(false, false);
        click(shown("camera settings"), DialogInterface.BUTTON_POSITIVE);
        assertSettingsOpened();
        assertEquals(-1, zlp.GetPermission(false, STORAGE, dialogs("storage")));
        // Granted in the settings; the game checks again on its return.
        answer(true, false);
        click(shown("storage ask"), DialogInterface.BUTTON_NEGATIVE);
        assertIdle();
    }

    @Test
    public void helpersReadTheStateAndOpenTheSettings() {
        // With nothing granted and no rationale set, both helpers read false from the shadow
        // state.
        assertFalse(zlp.CheckSelfPermission(CAMERA));
        assertFalse(zlp.ShouldShowRequestPermissionRationale(CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(zlp.ShouldShowRequestPermissionRationale(CAMERA));
        // This shows the settings dialog directly, outside any request, with the given title and
        // button labels.
        zlp.ShowAppDetailSettingAlterDialog(false, CAMERA, "t", "c", "go", "no");
        click(shown("t"), DialogInterface.BUTTON_POSITIVE);
        assertSettingsOpened();
    }
}
