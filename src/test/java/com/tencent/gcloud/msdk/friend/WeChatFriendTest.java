/*
 * Exercises WeChatFriend through WeChat's round trip: the plug-in starts an intent to the
 * com.tencent.mm package, and WeChat's reply arrives when it starts the game's
 * wxapi.WXEntryActivity, which resolves to WeChatAgentActivity. setUp resets the agent's static
 * API object and message queue, sets WECHAT_APP_ID in IT's read config and installs WeChat, so
 * each test starts from one state. send returns the extras that reached WeChat, reply builds
 * WeChat's response bundle and runs the agent, and endsAt checks requests that end before anything
 * is sent. Every result is read from observer 201.
 */
package com.tencent.gcloud.msdk.friend;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static com.tencent.gcloud.msdk.friend.FriendTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeChatFriendTest {
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = startGame();
        // config makes IT load MSDKConfig.ini first, then puts the key into the loaded map, so the
        // plug-in finds an app ID.
        config("WECHAT_APP_ID", "wx0123456789abcdef");
        // mWXApi and mWeChatMessagesQueue are static and would otherwise keep an earlier test's
        // state.
        WeChatAgentActivity.mWXApi = null;
        WeChatAgentActivity.mWeChatMessagesQueue.clear();
        // With version code 620954112 the 10009 request goes out; reinstalling with 620954111
        // makes it end with 16.
        install("com.tencent.mm", 620954112, "8.0.0");
        clear(201);
    }

    /** The core's call: a new plug-in with its seqID, then one request. */
    private void call(boolean share, MSDKFriendReqInfo reqInfo) {
        // A fresh plug-in per request matches how the core creates one with a seqID for each call.
        WeChatFriend friend = new WeChatFriend("seq");
        if (share) {
            friend.share(reqInfo, "seq", 201);
        } else {
            friend.sendMessage(reqInfo, "seq", 201);
        }
    }

    /** Returns the extras of the request that reached WeChat. */
    private Bundle send(boolean share, MSDKFriendReqInfo reqInfo) throws Exception {
        call(share, reqInfo);
        Intent toWeChat = awaitStarted();
        assertEquals("com.tencent.mm", toWeChat.getPackage());
        return toWeChat.getExtras();
    }

    /** WeChat's reply: it starts the game's <package>.wxapi.WXEntryActivity with the reply's extras. */
    private MSDKRet reply(int errCode, String transaction) throws Exception {
        // The response is written with the open SDK's own toBundle, so the agent parses it as it
        // would a real reply.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.errStr = "wx " + errCode;
        resp.transaction = transaction;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Intent intent = new Intent().setClassName(app(), app().getPackageName() + ".wxapi.WXEntryActivity").putExtras(extras);
        // Confirms the manifest maps WXEntryActivity under the app's package to
        // WeChatAgentActivity.
        assertEquals(WeChatAgentActivity.class.getName(),
                app().getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);
        // Running the agent's lifecycle delivers the reply; the result on 201 comes from the
        // agent, not from the earlier send.
        Robolectric.buildActivity(WeChatAgentActivity.class, intent).setup();
        return await(201);
    }

    @Test
    public void shareTextToTimelineEndsWithWeChatsReply() throws Exception {
        Bundle sent = send(true, req(10000, "desc", "come and play"));
        assertEquals("come and play", sent.getString("_wxtextobject_text"));
        // Share goes out with scene 1; a sendMessage to a user goes out with scene 3, as
        // eachTypeSendsItsWeChatRequest checks.
        assertEquals(1, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
        // The transaction starts with the message kind and is echoed back in the reply.
        assertTrue(sent.getString(BaseReq.KEY_TRANSACTION).startsWith("text"));
        // Nothing is reported until WeChat replies.
        assertNull(IT.getLastRet(201));
        MSDKRet ret = reply(0, sent.getString(BaseReq.KEY_TRANSACTION));
        assertEquals(211, ret.methodNameID);
        assertEquals(0, ret.retCode);
    }

    @Test
    public void cancelAndErrorRepliesKeepWeChatsCode() throws Exception {
        send(false, req(10000, "desc", "hi"));
        // errCode -2 becomes retCode 2; -3 becomes 9999 with WeChat's code and errStr kept in
        // thirdCode and thirdMsg.
        MSDKRet ret = reply(-2, "");
        assertEquals(212, ret.methodNameID);
        assertEquals(2, ret.retCode);
        // Cleared so the second await returns the second reply, not the first.
        clear(201);
        send(false, req(10000, "desc", "hi"));
        ret = reply(-3, "");
        assertEquals(9999, ret.retCode);
        assertEquals(-3, ret.thirdCode);
        assertEquals("wx -3", ret.thirdMsg);
    }

    @Test
    public void eachTypeSendsItsWeChatRequest() throws Exception {
        Bundle sent = send(false, req(10002, "imagePath", image("wx.png"), "user", "friend-openid"));
        // An image request carries the file's bytes and a thumbnail; the user field becomes
        // use_open_id.
        assertTrue(sent.getByteArray("_wximageobject_imageData").length > 0);
        assertTrue(sent.getByteArray("_wxobject_thumbdata").length > 0);
        assertEquals(3, sent.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertEquals("friend-openid", sent.getString("_wxapi_sendmessagetowx_req_use_open_id"));
        String url = "http://127.0.0.1/game";
        // Each later send checks one type's key field: 10001's page URL, 10004's music URL,
        // 10005's video path, 10003's game_data and media_tag_name from extraJson, 10006 and
        // 10007's weapp_id, and 10009's business type and query.
        assertEquals(url, send(false, req(10001, "title", "t", "link", url)).getString("_wxwebpageobject_webpageUrl"));
        assertEquals(url, send(false, req(10004, "link", url)).getString("_wxmusicobject_musicUrl"));
        assertEquals("/v.mp4", send(true, req(10005, "mediaPath", "/v.mp4")).getString("_wxgamevideofileobject_filePath"));
        sent = send(false, req(10003, "extraJson", "{\"game_data\":\"room=7\",\"media_tag_name\":\"tag\"}"));
        assertEquals("room=7", sent.getString("_wxappextendobject_extInfo"));
        assertEquals("tag", sent.getString("_wxobject_mediatagname"));
        sent = send(false, req(10006, "link", url, "extraJson", "{\"weapp_id\":\"gh_mp\",\"mini_program_type\":2}"));
        assertEquals("gh_mp", sent.getString("_wxminiprogram_username"));
        assertEquals(2, sent.getInt("_wxminiprogram_type"));
        sent = send(false, req(10007, "extraJson", "{\"weapp_id\":\"gh_mp\"}"));
        // 10007 goes out as the launch-mini-program command rather than as a message.
        assertEquals(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, sent.getInt(ConstantsAPI.KEY_COMMAND_TYPE));
        sent = send(false, req(10009, "extraJson", "{\"business_type\":\"nativeShare\",\"query\":\"q=1\"}"));
        assertEquals("nativeShare", sent.getString("_wxapi_open_business_view_businessType"));
        assertEquals("q=1", sent.getString("_wxapi_open_business_view_query"));
    }

    /** The code of a request that ends at once, with nothing sent to WeChat. */
    private int endsAt(boolean share, MSDKFriendReqInfo reqInfo) throws Exception {
        clear(201);
        call(share, reqInfo);
        int code = await(201).retCode;
        assertNull(shadowOf(app()).getNextStartedActivity());
        return code;
    }

    @Test
    public void badArgumentsUnsupportedTypesAndMissingOrOldWeChatEndAtOnce() throws Exception {
        String url = "http://127.0.0.1/game";
        // Missing fields give 11: text without desc, 10001 without title, 10006 without extraJson,
        // and 10004 via share although sendMessage accepts the same request.
        assertEquals(11, endsAt(false, req(10000)));
        assertEquals(11, endsAt(false, req(10001, "link", url)));
        assertEquals(11, endsAt(true, req(10004, "link", url)));
        assertEquals(11, endsAt(false, req(10006, "link", url)));
        // 10003 via share and the unknown type 20001 give 7.
        assertEquals(7, endsAt(true, req(10003)));
        assertEquals(7, endsAt(false, req(20001)));
        MSDKFriendReqInfo business = req(10009, "extraJson", "{\"business_type\":\"nativeShare\"}");
        install("com.tencent.mm", 620954111, "7.0.0");
        // The version code one below setUp's makes the business request end with 16; with WeChat
        // removed it ends with 15.
        assertEquals(16, endsAt(false, business));
        shadowOf(app().getPackageManager()).removePackage("com.tencent.mm");
        assertEquals(15, endsAt(false, business));
    }

    @Test
    public void withoutAnAppIdTheFriendAnswers17AndTheAgentGoesBackToTheGame() throws Exception {
        config("WECHAT_APP_ID", null);
        // Without the app ID the plug-in ends with 17 and sends nothing.
        assertEquals(17, endsAt(true, req(10000, "desc", "hi")));
        Bundle extras = new Bundle();
        new SendMessageToWX.Resp().toBundle(extras);
        // Given a reply with no app ID, the agent finishes and starts the game's activity again.
        assertTrue(Robolectric.buildActivity(WeChatAgentActivity.class, new Intent().putExtras(extras)).setup().get().isFinishing());
        assertEquals(game.getClass().getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aColdStartFromWeChatGoesBackToTheGameWithTheOpenid() throws Exception {
        // WeChat starts the game: no activity of the game has initialized the msdk, nothing read the config
        for (Field field : new Field[]{MSDKPlatform.class.getDeclaredField("sActivity"), IT.class.getDeclaredField("sConfig")}) {
            // Nulling MSDKPlatform.sActivity and IT.sConfig leaves no known game activity and no
            // read config, so the agent must find both itself.
            field.setAccessible(true);
            field.set(null, null);
        }
        // With no initialized activity, the game is found through the launcher entry registered
        // here under MAIN and LAUNCHER.
        ComponentName launcher = new ComponentName(app(), "example.GameActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, main);

        // ShowMessageFromWX.Req is what WeChat sends when it opens the game; its openId must reach
        // the game.
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.openId = "wx-openid";
        Bundle extras = new Bundle();
        req.toBundle(extras);
        ActivityController<WeChatAgentActivity> agent = Robolectric.buildActivity(WeChatAgentActivity.class,
                new Intent().setClassName(app(), app().getPackageName() + ".wxapi.WXEntryActivity").putExtras(extras));
        // the agent is the current activity (as its onCreate makes it) when the game's MSDKConfig.ini is read
        MSDKPlatform.setActivityCur(agent.get());
        // Set only after the agent is current, so the config is read while the agent is the
        // current activity.
        config("WECHAT_APP_ID", "wx0123456789abcdef");
        // setup runs the agent's onCreate, which hands off to the game and finishes.
        assertTrue(agent.setup().get().isFinishing());
        Intent toGame = shadowOf(app()).getNextStartedActivity();
        assertEquals(launcher, toGame.getComponent());
        assertEquals("wx-openid", toGame.getStringExtra("openid"));
        assertEquals("WeChat", toGame.getStringExtra("platform"));
        // The game's intent carries the openid, the platform name and THIRD_REQ_RESULT 0.
        assertEquals(0, toGame.getIntExtra("THIRD_REQ_RESULT", -1));
    }
}
