/*
 * Robolectric tests of FacebookFriend's share and sendMessage. Each case builds a request with the
 * FriendTests helpers and lets the plugin start the Facebook SDK's dialog on the game activity. It
 * then feeds back a protocol result intent through FacebookLifeCycleObserver.onActivityResult and
 * waits for the ret under 201, the number passed to share and sendMessage. Cases that should end
 * before any dialog go through endsAt, which also checks that no activity was started for a
 * result.
 */
package com.tencent.gcloud.msdk.friend;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.AppCall;
import com.facebook.internal.NativeProtocol;
import com.tencent.gcloud.msdk.FacebookLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.tools.IT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

import static com.tencent.gcloud.msdk.friend.FriendTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookFriendTest {
    private Activity game;

    @Before
    public void setUp() {
        game = startGame();
        // INTERNET is granted at install on a device.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET);
        // mActivityMessageQueue is static, so it is emptied before each test.
        FacebookLifeCycleObserver.mActivityMessageQueue.clear();
        clear(201);
    }

    /** The core's call; returns the Facebook dialog that the game's activity started for a result. */
    private ShadowActivity.IntentForResult show(boolean share, MSDKFriendReqInfo reqInfo) throws Exception {
        FacebookFriend friend = new FacebookFriend("seq");
        if (share) {
            friend.share(reqInfo, "seq", 201);
        } else {
            friend.sendMessage(reqInfo, "seq", 201);
        }
        // Polls up to 500 times, 10 ms apart (about 5 s), until a dialog was started or a ret
        // already arrived, so a failure shows the ret instead of waiting out the full time.
        for (int i = 0; i < 500 && shadowOf(game).peekNextStartedActivityForResult() == null && IT.getLastRet(201) == null; i++) {
            Thread.sleep(10);
        }
        ShadowActivity.IntentForResult dialog = shadowOf(game).getNextStartedActivityForResult();
        assertNotNull("no Facebook dialog, ret " + IT.getLastRet(201), dialog);
        assertEquals("com.facebook.FacebookActivity", dialog.intent.getComponent().getClassName());
        // The SDK marks the call pending just after starting the dialog, on the plug-in's thread for a photo.
        UUID callId = NativeProtocol.getCallIdFromIntent(dialog.intent);
        // Same limit again, until the SDK's pending call carries this dialog's call id, before any
        // answer is sent.
        for (int i = 0; i < 500 && (AppCall.getCurrentPendingCall() == null || !callId.equals(AppCall.getCurrentPendingCall().getCallId())); i++) {
            Thread.sleep(10);
        }
        return dialog;
    }

    /** Facebook's answer, forwarded as the core forwards the game activity's results. */
    private MSDKRet answer(ShadowActivity.IntentForResult dialog, int resultCode, Bundle results, FacebookException error) throws Exception {
        // createProtocolResultIntent builds the result intent for this dialog's call, with the
        // given results or error.
        new FacebookLifeCycleObserver().onActivityResult(dialog.requestCode, resultCode,
                NativeProtocol.createProtocolResultIntent(dialog.intent, results, error));
        return await(201);
    }

    @Test
    public void linkShareEndsWithTheDialogsSuccessCancelOrError() throws Exception {
        MSDKFriendReqInfo link = req(10001, "link", "http://127.0.0.1/game", "extraJson", "{\"friends\":[\"1001\"]}");
        // An empty result bundle with RESULT_OK ends with methodNameID 211 and retCode 0.
        MSDKRet ret = answer(show(true, link), Activity.RESULT_OK, new Bundle(), null);
        assertEquals(211, ret.methodNameID);
        assertEquals(0, ret.retCode);

        clear(201);
        Bundle cancelled = new Bundle();
        cancelled.putString("completionGesture", "cancel");
        // completionGesture cancel gives retCode 2 even with RESULT_OK.
        assertEquals(2, answer(show(true, link), Activity.RESULT_OK, cancelled, null).retCode);
        clear(201);
        // A FacebookException ends with retCode 9999 and thirdCode -1.
        ret = answer(show(true, link), Activity.RESULT_OK, null, new FacebookException("no network"));
        assertEquals(9999, ret.retCode);
        assertEquals(-1, ret.thirdCode);
        // a request without extra JSON is shared with no tags
        clear(201);
        link.extraJson = null;
        assertEquals(0, answer(show(true, link), Activity.RESULT_OK, new Bundle(), null).retCode);
    }

    @Test
    public void inviteToChosenFriendsReturnsTheRecipients() throws Exception {
        ShadowActivity.IntentForResult dialog = show(false, req(10003, "title", "Join", "desc", "come and play",
                "extraJson", "{\"inviteType\":\"batch\",\"userList\":[\"1001\",\"1002\"]}"));
        // The to[i] keys come back, in order, as the RequestRecipients array in extraJson.
        Bundle results = new Bundle();
        results.putString("request", "r1");
        results.putString("to[0]", "1001");
        results.putString("to[1]", "1002");
        MSDKRet ret = answer(dialog, Activity.RESULT_OK, results, null);
        assertEquals(212, ret.methodNameID);
        assertEquals(0, ret.retCode);
        assertEquals("{\"RequestRecipients\":[\"1001\",\"1002\"]}", ret.extraJson);
    }

    @Test
    public void photoFromAPathIsSharedForALoggedInPlayer() throws Exception {
        // A current access token is set for the photo case and cleared once it passes.
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "1000",
                null, null, null, null, null, null));
        assertEquals(0, answer(show(true, req(10002, "imagePath", image("fb.png"))), Activity.RESULT_OK, new Bundle(), null).retCode);
        AccessToken.setCurrentAccessToken(null);
    }

    private int endsAt(boolean share, MSDKFriendReqInfo reqInfo) throws Exception {
        clear(201);
        FacebookFriend friend = new FacebookFriend("seq");
        if (share) {
            friend.share(reqInfo, "seq", 201);
        } else {
            friend.sendMessage(reqInfo, "seq", 201);
        }
        int code = await(201).retCode;
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        return code;
    }

    @Test
    public void badArgumentsMissingAppsAndUnsupportedTypesEndAtOnce() throws Exception {
        // Requests 10003 and 10001 with no fields end at once with 11; a link sent as a message
        // ends with 15 until the package below is installed.
        assertEquals(11, endsAt(false, req(10003)));
        assertEquals(11, endsAt(true, req(10001)));
        MSDKFriendReqInfo link = req(10001, "link", "http://127.0.0.1/game");
        assertEquals(15, endsAt(false, link));
        // Messenger's dialog and the video share need the Facebook apps' own dialogs, which a device without them lacks.
        install("com.facebook.orca", 1, "200.0");
        assertEquals(9999, endsAt(false, link));
        assertEquals(9999, endsAt(true, req(10005, "mediaPath", "/sdcard/clip.mp4")));
        // Type 10000 shared and 10002 sent end with 7.
        assertEquals(7, endsAt(true, req(10000)));
        assertEquals(7, endsAt(false, req(10002)));
    }
}
