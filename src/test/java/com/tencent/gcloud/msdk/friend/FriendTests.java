package com.tencent.gcloud.msdk.friend;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.tools.IT;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

/** What the friend tests share: the game's activity, the apps on the device, the config and the results. */
final class FriendTests {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The game's activity, handed to the msdk as the game does at its start. */
    static Activity startGame() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.initialize(game);
        MSDKPlatform.setActivityCur(null);
        return game;
    }

    static void install(String packageName, int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = versionName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Sets a key of the game's MSDKConfig.ini as read, or removes it for a null value. */
    @SuppressWarnings("unchecked")
    static void config(String key, String value) throws Exception {
        IT.getConfig(key, "");
        Field field = IT.class.getDeclaredField("sConfig");
        field.setAccessible(true);
        Map<String, String> config = (Map<String, String>) field.get(null);
        if (value == null) {
            config.remove(key);
        } else {
            config.put(key, value);
        }
    }

    /** A request of type with its string fields given as name, value pairs. */
    static MSDKFriendReqInfo req(int type, String... fields) throws Exception {
        MSDKFriendReqInfo reqInfo = new MSDKFriendReqInfo();
        reqInfo.type = type;
        for (int i = 0; i < fields.length; i += 2) {
            MSDKFriendReqInfo.class.getField(fields[i]).set(reqInfo, fields[i + 1]);
        }
        return reqInfo;
    }

    static String image(String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Forgets the observer's last result, so the next await sees only a new one. */
    static void clear(int observerID) {
        IT.onPluginRetCallback(observerID, null, "");
    }

    /** The result the core got for observerID, waiting for the plug-in's worker threads. */
    static MSDKRet await(final int observerID) throws InterruptedException {
        return poll(() -> IT.getLastRet(observerID), "no result for observer " + observerID);
    }

    /** The next activity intent that the app started, waiting for the plug-in's worker threads. */
    static Intent awaitStarted() throws InterruptedException {
        return poll(() -> shadowOf(app()).getNextStartedActivity(), "no activity started");
    }

    private static <T> T poll(Supplier<T> what, String none) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = what.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(none);
    }

    private FriendTests() {
    }
}
