package example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fennolor.sdk.ZLPermission;
import com.fennolor.sdk.photo.ZLPhotoUtils;
import com.tencent.gcloud.msdk.FacebookLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.friend.FacebookFriend;
import com.tencent.gcloud.msdk.friend.LineFriend;
import com.tencent.gcloud.msdk.friend.WeChatFriend;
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
        startFriend();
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

    /**
     * msdk friend: the core's part, creating each friend plug-in with a seqID and sending a text
     * through it; what reached IT is the plug-in's answer (no app id is configured, no app installed).
     */
    private void startFriend() {
        MSDKPlatform.initialize(this);
        MSDKFriendReqInfo text = new MSDKFriendReqInfo();
        text.type = 10000;
        text.desc = "Come and play";
        new WeChatFriend("friend-1").share(text, "friend-1", 201);
        out.add("msdk WeChat share: " + IT.getLastRet(201));
        new LineFriend("friend-2").sendMessage(text, "friend-2", 201);
        out.add("msdk LINE send: " + IT.getLastRet(201));
        text.type = 10001;
        text.link = "http://127.0.0.1/game";
        new FacebookFriend("friend-3").sendMessage(text, "friend-3", 201);
        out.add("msdk Facebook send: " + IT.getLastRet(201));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ZLPermission.OnRequestPermissionsResult();
        out.add("fennolor camera granted: " + permission.CheckSelfPermission(Manifest.permission.CAMERA));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        new FacebookLifeCycleObserver().onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10000 || requestCode == 10001) {
            ZLPhotoUtils photo = ZLPhotoUtils.getInstance();
            Uri image = requestCode == 10000 ? photo.getImageUri() : (data == null ? null : data.getData());
            out.add("fennolor image: " + (resultCode == RESULT_OK ? image : null));
            photo.reSetGetImage();
        }
    }
}
