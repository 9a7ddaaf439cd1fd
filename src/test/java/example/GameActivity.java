package example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.fennolor.sdk.ZLPermission;
import com.fennolor.sdk.photo.ZLPhotoUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.game.GoogleGame;
import com.tencent.gcloud.msdk.report.FirebaseReport;
import com.tencent.gcloud.msdk.tools.IT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Plays the game's part: its onCreate starts each SDK part the way a game does, and keeps
 * what the parts returned so the runner can print it.
 */
public class GameActivity extends Activity {
    public final List<String> out = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        out.add("app_name: " + getString(0x7f0700bd));
        startFennolor();
        startMsdkGameReport();
    }

    private ZLPermission permission;

    /** fennolor: asks for the camera through ZLPermission's dialogs, and picks an image from the album. */
    private void startFennolor() {
        permission = new ZLPermission(this);
        List<ZLPermission.AlterDialogStr> dialogs = Arrays.asList(
                new ZLPermission.AlterDialogStr("Camera", "Allow the camera to take a photo.", "OK", "Cancel"),
                new ZLPermission.AlterDialogStr("Camera", "Turn the camera on in the app's settings.", "Settings", "Cancel"),
                new ZLPermission.AlterDialogStr("Camera", "A photo needs the camera.", "Ask again", "Cancel"));
        out.add("fennolor camera request: " + permission.GetPermission(false, Manifest.permission.CAMERA, dialogs));
        ZLPhotoUtils.getInstance().getImageWithAlbum(this);
        out.add("fennolor album pick started: " + ZLPhotoUtils.getInstance().isGetImage());
    }

    /** msdk game and report: the core's part, creating the Firebase report and Google game plug-ins and calling them. */
    private void startMsdkGameReport() {
        MSDKPlatform.initialize(this);
        FirebaseReport firebase = new FirebaseReport();
        firebase.init();
        HashMap<String, String> params = new HashMap<>();
        params.put("level", "1");
        firebase.reportEvent("Firebase", "level_start", params, false, null);
        out.add("msdk firebase logged: " + FirebaseAnalytics.getInstance(this).logged.get(0).first);
        new GoogleGame().setup("example", null);
        // the connection answers on the main thread; a failure with a resolution waits for its activity result
        new Handler(Looper.getMainLooper()).post(() -> out.add("msdk google game setup: "
                + (IT.getLastRet(701) == null ? "no result yet, the connection's resolution screen is up" : IT.getLastRet(701))));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZLPermission.OnRequestPermissionsResult();
        out.add("fennolor camera granted: " + permission.CheckSelfPermission(Manifest.permission.CAMERA));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000 || requestCode == 10001) {
            ZLPhotoUtils photo = ZLPhotoUtils.getInstance();
            Uri image = requestCode == 10000 ? photo.getImageUri() : (data == null ? null : data.getData());
            out.add("fennolor image: " + (resultCode == RESULT_OK ? image : null));
            photo.reSetGetImage();
        }
    }
}
