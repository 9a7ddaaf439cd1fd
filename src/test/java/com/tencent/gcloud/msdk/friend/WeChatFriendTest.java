package com.tencent.gcloud.msdk.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.tencent.gcloud.msdk.friend.FriendTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatFriendTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = startGame();
        config("WECHAT_APP_ID", "wx0123456789abcdef");
        WeChatAgentActivity.mWXApi = null;
        WeChatAgentActivity.mWeChatMessagesQueue.clear();
        install("com.tencent.mm", 620954112, "8.0.0");
        clear(201);
    }

    /** The core's call: a new plug-in with its seqID, then one request. */
    private Intent send(boolean share, MSDKFriendReqInfo reqInfo) throws Exception {
        WeChatFriend friend = new WeChatFriend("seq");
        if (share) {
            friend.share(reqInfo, "seq", 201);
        } else {
            friend.sendMessage(reqInfo, "seq", 201);
        }
        Intent toWeChat = awaitStarted();
        assertEquals("com.tencent.mm", toWeChat.getPackage());
        return toWeChat;
    }

    /** WeChat's reply: it starts the game's <package>.wxapi.WXEntryActivity with the reply's extras. */
    private void reply(BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Intent intent = new Intent().setClassName(app().getPackageName(), app().getPackageName() + ".wxapi.WXEntryActivity")
                .putExtras(extras);
        assertEquals(WeChatAgentActivity.class.getName(),
                app().getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);
        Robolectric.buildActivity(WeChatAgentActivity.class, intent).setup();
    }

    @Test
    public void shareTextToTimelineEndsWithWeChatsReply() throws Exception {
        MSDKFriendReqInfo reqInfo = req(10000);
        reqInfo.desc = "come and play";
        Bundle sent = send(true, reqInfo).getExtras();
        assertEquals("come and play", sent.getString("_wxtextobject_text"));
        assertEquals(1, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(sent.getString(BaseReq.KEY_TRANSACTION).startsWith("text"));
        assertNull(IT.getLastRet(201));

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = sent.getString(BaseReq.KEY_TRANSACTION);
        reply(resp);
        MSDKRet ret = await(201);
        assertEquals(211, ret.methodNameID);
        assertEquals(0, ret.retCode);
    }

    @Test
    public void replyCodesReachTheObserver() throws Exception {
        int[][] codes = {{-2, 2}, {-3, 9999}};
        for (int[] code : codes) {
            clear(201);
            MSDKFriendReqInfo reqInfo = req(10000);
            reqInfo.desc = "hi";
            send(false, reqInfo);
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = code[0];
            resp.errStr = "wx says " + code[0];
            reply(resp);
            MSDKRet ret = await(201);
            assertEquals(212, ret.methodNameID);
            assertEquals(code[1], ret.retCode);
            assertEquals(code[0], ret.thirdCode);
            assertEquals("wx says " + code[0], ret.thirdMsg);
        }
    }

    @Test
    public void imageFromAPathGoesToOneFriend() throws Exception {
        MSDKFriendReqInfo reqInfo = req(10002);
        reqInfo.imagePath = image("wx.png");
        reqInfo.user = "friend-openid";
        Bundle sent = send(false, reqInfo).getExtras();
        assertEquals("WXImageObject", sent.getString("_wxobject_identifier_"));
        assertTrue(sent.getByteArray("_wximageobject_imageData").length > 0);
        assertTrue(sent.getByteArray("_wxobject_thumbdata").length > 0);
        assertEquals(3, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertEquals("friend-openid", sent.getString("_wxapi_sendmessagetowx_req_use_open_id"));
    }

    @Test
    public void eachTypeSendsItsWeChatRequest() throws Exception {
        MSDKFriendReqInfo page = req(10001);
        page.title = "page";
        page.link = "http://127.0.0.1/page";
        assertEquals("http://127.0.0.1/page", send(false, page).getStringExtra("_wxwebpageobject_webpageUrl"));

        MSDKFriendReqInfo music = req(10004);
        music.link = "http://127.0.0.1/song";
        assertEquals("WXMusicObject", send(false, music).getStringExtra("_wxobject_identifier_"));

        MSDKFriendReqInfo video = req(10005);
        video.mediaPath = "/sdcard/clip.mp4";
        assertEquals("/sdcard/clip.mp4", send(true, video).getStringExtra("_wxgamevideofileobject_filePath"));

        MSDKFriendReqInfo appExtend = req(10003);
        appExtend.extraJson = "{\"game_data\":\"room=7\",\"media_tag_name\":\"tag\"}";
        Intent sent = send(false, appExtend);
        assertEquals("room=7", sent.getStringExtra("_wxappextendobject_extInfo"));
        assertEquals("tag", sent.getStringExtra("_wxobject_mediatagname"));

        MSDKFriendReqInfo miniProgram = req(10006);
        miniProgram.link = "http://127.0.0.1/mp";
        miniProgram.extraJson = "{\"weapp_id\":\"gh_mp\",\"mini_program_type\":2}";
        sent = send(false, miniProgram);
        assertEquals("gh_mp", sent.getStringExtra("_wxminiprogram_username"));
        assertEquals(2, sent.getIntExtra("_wxminiprogram_type", 0));

        MSDKFriendReqInfo launch = req(10007);
        launch.extraJson = "{\"weapp_id\":\"gh_mp\"}";
        sent = send(false, launch);
        assertEquals(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, sent.getIntExtra(ConstantsAPI.KEY_COMMAND_TYPE, 0));
        assertEquals("gh_mp", sent.getStringExtra("_launch_wxminiprogram_username"));

        MSDKFriendReqInfo business = req(10009);
        business.extraJson = "{\"business_type\":\"nativeShare\",\"query\":\"q=1\"}";
        sent = send(false, business);
        assertEquals("nativeShare", sent.getStringExtra("_wxapi_open_business_view_businessType"));
        assertEquals("q=1", sent.getStringExtra("_wxapi_open_business_view_query"));
    }

    /** The code of a request that ends at once, with nothing sent to WeChat. */
    private int endsAt(boolean share, MSDKFriendReqInfo reqInfo) throws Exception {
        clear(201);
        WeChatFriend friend = new WeChatFriend("seq");
        if (share) {
            friend.share(reqInfo, "seq", 201);
        } else {
            friend.sendMessage(reqInfo, "seq", 201);
        }
        int code = await(201).retCode;
        assertNull(shadowOf(app()).getNextStartedActivity());
        return code;
    }

    @Test
    public void badArgumentsUnsupportedTypesAndMissingOrOldWeChatEndAtOnce() throws Exception {
        assertEquals(11, endsAt(false, req(10000)));
        MSDKFriendReqInfo noTitle = req(10001);
        noTitle.link = "http://127.0.0.1/page";
        assertEquals(11, endsAt(false, noTitle));
        MSDKFriendReqInfo noThumb = req(10004);
        noThumb.link = "http://127.0.0.1/song";
        assertEquals(11, endsAt(true, noThumb));
        MSDKFriendReqInfo noWeApp = req(10006);
        noWeApp.link = "http://127.0.0.1/mp";
        assertEquals(11, endsAt(false, noWeApp));
        assertEquals(7, endsAt(true, req(10003)));
        assertEquals(7, endsAt(false, req(20001)));
        assertEquals(7, endsAt(false, req(10008)));

        MSDKFriendReqInfo business = req(10009);
        business.extraJson = "{\"business_type\":\"nativeShare\"}";
        install("com.tencent.mm", 620954111, "7.0.0");
        assertEquals(16, endsAt(false, business));
        shadowOf(app().getPackageManager()).removePackage("com.tencent.mm");
        assertEquals(15, endsAt(false, business));
    }

    @Test
    public void withoutAnAppIdTheFriendAnswers17AndTheAgentGoesBackToTheGame() throws Exception {
        config("WECHAT_APP_ID", null);
        MSDKFriendReqInfo reqInfo = req(10000);
        reqInfo.desc = "hi";
        assertEquals(17, endsAt(true, reqInfo));

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        WeChatAgentActivity agent = Robolectric.buildActivity(WeChatAgentActivity.class, new Intent().putExtras(extras)).setup().get();
        assertTrue(agent.isFinishing());
        assertEquals(game.getClass().getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLaunchFromWeChatGoesBackToTheGameWithTheOpenid() throws Exception {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.openId = "wx-openid";
        Bundle extras = new Bundle();
        req.toBundle(extras);
        WeChatAgentActivity agent = Robolectric.buildActivity(WeChatAgentActivity.class, new Intent().putExtras(extras)).setup().get();
        assertTrue(agent.isFinishing());
        Intent toGame = shadowOf(app()).getNextStartedActivity();
        assertEquals(game.getClass().getName(), toGame.getComponent().getClassName());
        assertEquals("wx-openid", toGame.getStringExtra("openid"));
        assertEquals("WeChat", toGame.getStringExtra("platform"));
        assertEquals(0, toGame.getIntExtra("THIRD_REQ_RESULT", -1));
    }

    @Test
    public void queryAddAndGameCenterAreNotSupported() throws Exception {
        WeChatFriend friend = new WeChatFriend("seq");
        clear(202);
        friend.queryFriends("", 10, 0, false, "seq", "");
        assertEquals(213, await(202).methodNameID);
        assertEquals(7, await(202).retCode);
        friend.addFriend(req(10000), "seq", 201);
        assertEquals(214, await(201).methodNameID);
        assertEquals(7, await(201).retCode);
        MSDKFriendReqInfo toUser = req(10000);
        toUser.user = "friend-openid";
        assertTrue(friend.needOpenid2Uid(212, toUser, "seq"));
        assertFalse(friend.needOpenid2Uid(211, toUser, "seq"));
    }
}
