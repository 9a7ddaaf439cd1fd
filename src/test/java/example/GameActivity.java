package example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fennolor.sdk.ZLPermission;
import com.fennolor.sdk.photo.ZLPhotoUtils;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewRet;
import com.tencent.gcloud.msdk.embedwebview.EmbedWebViewManager;
import com.tencent.gcloud.msdk.tools.IT;

import java.util.ArrayList;
import java.util.Arrays;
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
        startWebView();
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

    /** msdk web view: opens a notice page in the embedded web view as the core does, then closes it. */
    private void startWebView() {
        MSDKPlatform.initialize(this);
        MSDKPlatform.WebView.openUrl("https://game.invalid/notice", 1, false, true,
                "{\"MSDK_KEY_OBSERVER_ID\":300,\"shareChannels\":[\"Browser\",\"WeChat\"]}", false);
        EmbedWebViewManager.getInstance().close();
        out.add("msdk web view closed, msgType: " + ((MSDKWebViewRet) IT.getLastRet(300)).msgType);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZLPermission.OnRequestPermissionsResult();
        out.add("fennolor camera granted: " + permission.CheckSelfPermission(Manifest.permission.CAMERA));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        EmbedWebViewManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10000 || requestCode == 10001) {
            ZLPhotoUtils photo = ZLPhotoUtils.getInstance();
            Uri image = requestCode == 10000 ? photo.getImageUri() : (data == null ? null : data.getData());
            out.add("fennolor image: " + (resultCode == RESULT_OK ? image : null));
            photo.reSetGetImage();
        }
    }
}
