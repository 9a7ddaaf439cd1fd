/*
 * Tests ZLPhotoUtils, where the isGetImage flag lets only one image pick run at a time. getImage
 * shows a chooser, and the camera and album paths start an activity for result, with request code
 * 10000 for camera and 10001 for album. The game clears the flag with reSetGetImage once it has
 * read the result. setUp calls reSetGetImage, so each test starts with no pick in progress. A
 * camera pick first inserts an entry into the media store, and the uri it gets back becomes the
 * capture output.
 */
package com.fennolor.sdk.photo;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Image picks as a game starts them on its activity and ends them in its onActivityResult. */
@RunWith(RobolectricTestRunner.class)
public class ZLPhotoUtilsTest {
    private Activity activity;
    private final ZLPhotoUtils photo = ZLPhotoUtils.getInstance();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        photo.reSetGetImage();
    }

    @Test
    public void chooserStartsOnePickAtATime() {
        photo.getImage(activity);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Index 1 of the chooser is the album entry, and the test picks it by its label.
        assertEquals("相冊導入", chooser.getItems()[1].toString());
        chooser.clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, album.requestCode);
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.intent.getData());

        // While the album pick is still marked in progress, a camera request starts nothing. After
        // reSetGetImage, an album pick starts again.
        photo.getImageWithCamera(activity);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        photo.reSetGetImage();

        photo.getImageWithAlbum(activity);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** A media store that takes a file path, as on API 24 to 28. */
    public static class PathMediaStore extends ContentProvider {
        /**
         * The provider keeps the last inserted values, so the test can read the DATA path the
         * camera pick wrote. It answers every insert with id 7, which getImageUri must then
         * return.
         */
        ContentValues inserted;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { inserted = v; return ContentUris.withAppendedId(u, 7); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void cameraWritesToDcimAndTheGameReadsTheUri() {
        PathMediaStore store = new PathMediaStore();
        // Registered under the media store authority, this provider receives the insert that
        // getImageWithCamera makes.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        photo.getImageWithCamera(activity);
        String path = store.inserted.getAsString(MediaStore.Images.Media.DATA);
        // The path must end in DCIM/Camera with a numeric file name, for example
        // .../DCIM/Camera/zl_Camera_123.jpg.
        assertTrue(path, path.matches(".*/DCIM/Camera/zl_Camera_\\d+\\.jpg"));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10000, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7), photo.getImageUri());
        // The uri from the insert is both what the game reads and where the camera writes, so both
        // checks compare against the same value.
        assertEquals(photo.getImageUri(), camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The game's onActivityResult has read the uri and ends the pick.
        photo.reSetGetImage();
        assertNull(photo.getImageUri());
        assertFalse(photo.isGetImage());
    }

    @Test
    public void refusedInsertEndsTheCameraPick() {
        // The API 35 media store refuses a file path: the pick ends, and a new one may start.
        photo.getImageWithCamera(activity);
        // No provider is registered here, so the insert does not succeed. The test checks that no
        // activity starts and that the flag is already clear.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(photo.isGetImage());
    }

    @Test
    public void everyFifthCheckClearsAStuckPick() {
        photo.setGetImage(true);
        int calls = 0;
        // The loop stops as soon as the flag clears and makes at most five checks, so it shows
        // that a stuck flag clears within five calls.
        while (photo.isGetImage() && calls < 5) {
            photo.checkNeedReSetGetImage();
            calls++;
        }
        assertFalse(photo.isGetImage());
        photo.getImageWithAlbum(activity);
        // A live album pick must survive four checks and be cleared only by the fifth, so a pick
        // that finishes within four checks is not cut off.
        for (int i = 0; i < 4; i++) {
            photo.checkNeedReSetGetImage();
        }
        assertTrue(photo.isGetImage());
        photo.checkNeedReSetGetImage();
        assertFalse(photo.isGetImage());
    }
}
