package com.tencent.gcloud.msdk.friend;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.IT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.tencent.gcloud.msdk.friend.FriendTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LineFriendTest {
    @Before
    public void setUp() {
        startGame();
        install("jp.naver.line.android", 1, "10.2.0");
        // IT keeps the last result per observer across tests, so a stale one would satisfy await
        // at once.
        clear(201);
    }

    /** The core's call; returns the intent that the chooser hands to LINE. */
    private Intent send(MSDKFriendReqInfo reqInfo) throws Exception {
        // The plug-in answers from worker threads, so the result is polled, not read at once.
        new LineFriend("seq").sendMessage(reqInfo, "seq", 201);
        MSDKRet ret = await(201);
        assertEquals(212, ret.methodNameID);
        // thirdMsg is the assertion's message, so a failure shows the plug-in's text and not just
        // the code.
        assertEquals(ret.thirdMsg, 0, ret.retCode);
        Intent chooser = awaitStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real request in EXTRA_INTENT; the remaining checks are on that
        // inner intent.
        Intent toLine = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, toLine.getAction());
        assertEquals("jp.naver.line.android", toLine.getComponent().getPackageName());
        return toLine;
    }

    @Test
    public void textGoesToLinesChatPicker() throws Exception {
        Intent toLine = send(req(10000, "title", "invite", "desc", "come and play"));
        assertEquals("come and play", toLine.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("invite", toLine.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity", toLine.getComponent().getClassName());
    }

    @Test
    public void imageIsSharedThroughTheFileProviderOrBelowApi23AsAFileToAnOldLine() throws Exception {
        install("jp.naver.line.android", 1, "7.16.1");
        Intent toLine = send(req(10002, "imagePath", image("line.png")));
        assertEquals("jp.naver.line.android.activity.selectchat.SelectChatActivity", toLine.getComponent().getClassName());
        assertEquals("image/*", toLine.getType());
        Uri uri = toLine.getParcelableExtra(Intent.EXTRA_STREAM);
        // At the current API level the image is served by the plug-in's provider, backed by a file
        // in IT's line-share storage.
        assertEquals("com.tencent.gcloud.msdk.core.line.provider", uri.getAuthority());
        assertTrue(new File(IT.getStoragePath(app(), "line-share"), uri.getLastPathSegment()).isFile());

        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 22 takes the pre-API-23 branch; finally restores it so later tests
        // run at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            // The first send left its result on 201; without clearing, await would return it.
            clear(201);
            uri = send(req(10002, "imagePath", image("line.png"))).getParcelableExtra(Intent.EXTRA_STREAM);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("file", uri.getScheme());
        assertTrue(new File(uri.getPath()).isFile());
    }

    private int endsAt(MSDKFriendReqInfo reqInfo) throws Exception {
        clear(201);
        new LineFriend("seq").sendMessage(reqInfo, "seq", 201);
        int code = await(201).retCode;
        // getNextStartedActivity consumes the queue, so null proves the call started nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
        return code;
    }

    @Test
    public void badArgumentsOtherTypesAndAMissingLineEndAtOnce() throws Exception {
        // Text and image requests without fields give 11, type 10001 gives 7, and once LINE is
        // removed even a valid text request gives 15.
        assertEquals(11, endsAt(req(10000)));
        assertEquals(11, endsAt(req(10002)));
        assertEquals(7, endsAt(req(10001)));
        shadowOf(app().getPackageManager()).removePackage("jp.naver.line.android");
        assertEquals(15, endsAt(req(10000, "desc", "hi")));
    }

    @Test
    public void noPlugInQueriesOrAddsFriends() throws Exception {
        IFriend[] friends = {new LineFriend("seq"), new WeChatFriend("seq"), new FacebookFriend("seq")};
        for (IFriend friend : friends) {
            // queryFriends reports to its own observer argument, 202 here, which is cleared apart
            // from 201.
            clear(202);
            friend.queryFriends("", 202, 0, false, "seq", "");
            assertEquals(213, await(202).methodNameID);
            assertEquals(7, await(202).retCode);
            clear(201);
            friend.addFriend(req(10000), "seq", 201);
            assertEquals(214, await(201).methodNameID);
            assertEquals(7, await(201).retCode);
        }
        // Share on LINE also ends with 7, under method 211.
        new LineFriend("seq").share(req(10000, "desc", "hi"), "seq", 201);
        assertEquals(211, await(201).methodNameID);
        assertEquals(7, await(201).retCode);
        MSDKFriendReqInfo toUser = req(10000, "user", "friend-openid");
        // For the same request, WeChat's needOpenid2Uid is true for 212 and false for 211.
        assertTrue(friends[1].needOpenid2Uid(212, toUser, "seq"));
        assertFalse(friends[1].needOpenid2Uid(211, toUser, "seq"));
    }
}
