/*
 * Sends WeChat shares and messages for the IFriend interface, and reports the other friend
 * operations as unsupported. share and sendMessage first reject the content types they cannot
 * handle. processFriendRequest then checks the WeChat API handle and that the app is installed,
 * registers a one-shot response handler, and loads the image and thumbnail bitmaps asynchronously.
 * When the bitmaps arrive, handleWXMessage fills a WXMediaMessage from the request and its
 * extraJson, picks a thumbnail, and builds a type-specific object; makeWXRequest sends message
 * objects, while mini-program launch and business-view requests go straight to the API. Errors are
 * reported at once through IT.onPluginRetCallback, and WeChat's own answer comes back later
 * through the registered handler.
 */
package com.tencent.gcloud.msdk.friend;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXGameVideoFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能： 微信好友操作, 主要包括分享/消息
 */
public class WeChatFriend implements IFriend {

    /**
     * Byte limit passed to IT.imageCompress for the thumbnail, whether it comes from thumbPath or
     * from imagePath.
     */
    private final int MSDK_WECHAT_THUMB_MAX_SIZE = 64000;//bitmap max bytesLen 64K
    private final int MSDK_WECHAT_IMG_MAX_SIZE = 30000000;//bitmap max bytesLen 30M
    /**
     * Type 10009 compares getWXAppSupportAPI() with this value and reports code 16 when the
     * installed WeChat is below it.
     */
    private final int MSDK_WECHAT_OPEN_BUSINESS_VIEW_SDK_VERSION = 620954112;//小于该版本不支持 open business view
    /**
     * Key names read from extraJson to fill a WXOpenBusinessView request in type 10009.
     */
    private final String MSDK_WECHAT_BUSINESS_TYPE = "business_type";
    private final String MSDK_WECHAT_QUERY = "query";
    private final String MSDK_WECHAT_EXTINFO = "ext_info";
    /**
     * WeChat API handle copied from WeChatAgentActivity in the constructor; it can still be null,
     * so processFriendRequest checks it before any use.
     */
    private IWXAPI mIWXApi = null;

    /**
     * Initialises the WeChat environment against the current platform activity before reading
     * WeChatAgentActivity.mWXApi, so the handle is copied only after that setup has run.
     */
    public WeChatFriend(String seqID) {
        if(mIWXApi == null){
            MSDKLog.d("[ " + seqID + " ] WeChat Friend initialize start ");
            WeChatAgentActivity.initialWXEnv(MSDKPlatform.getActivity());
            mIWXApi = WeChatAgentActivity.mWXApi;
        }
    }

    /**
     * 判断微信平台是否支持对应功能的后台接口
     */
    @Override
    public boolean isBackendSupported(int methodID, int shareType, String seqID) {
        //微信不走后台接口
        boolean isBackendSupport = false;
        // Returns false for every methodID and shareType; the arguments are only logged.
        MSDKLog.d("[ " + seqID + " ] methodID : " + methodID + ", type : " + shareType + ", isBackendSupport : " + isBackendSupport);
        return isBackendSupport;
    }

    /**
     * 判断是否需要 openID 转 uid
     */
    @Override
    public boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String seqID) {
        // True only for methodID 212 (the ID sendMessage passes) with a non-empty user and a type
        // below 10007; for example, 212 with a user and type 10001 gives true, while type 10007 or
        // an empty user gives false.
        MSDKLog.d("[ " + seqID + " ] methodID : " + methodID + ", user : " +  reqInfo.user + ", type : " + reqInfo.type);

        return (methodID == 212 && !TextUtils.isEmpty(reqInfo.user) && reqInfo.type < 10007);
    }

    /**
     * 分享对应平台
     * @param reqInfo 分享信息
     * @param seqID 流水号
     * @param observerId 回调ID
     */
    @Override
    public void share(MSDKFriendReqInfo reqInfo, String seqID, int observerId) {
        MSDKLog.d(" [ " + seqID + " ] share start");
        //微信分享不支持 appExt、小程序、游戏中心和H5游戏的分享
        if (reqInfo.type == 10006
                || reqInfo.type == 10003
                || reqInfo.type == 10007
                || reqInfo.type == 10009
                || (reqInfo.type >= 20000 && reqInfo.type <= 20006)) {
            // Returning here means no WeChat handler is registered and no bitmap is loaded; for
            // example, type 20003 or 10006 ends with MSDKRet(211, 7).
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 7), seqID);
            return;
        }
        // Shares use scene 1, which handleWXMessage never changes to 3, so a share never sets
        // userOpenId even when reqInfo.user is filled.
        processFriendRequest(observerId, 1, reqInfo, seqID, 211);
    }

    /**
     * 发送消息对应平台
     * @param msdkFriendReqInfo 发送消息信息
     * @param seqID 流水号
     * @param observerId 回调ID
     */
    @Override
    public void sendMessage(MSDKFriendReqInfo msdkFriendReqInfo, String seqID, int observerId) {
        MSDKLog.d("sendMessage start");
        // Only the 20000–20006 range is rejected here, so types that share refuses, such as 10003,
        // 10007 and 10009, can still go through sendMessage.
        if(msdkFriendReqInfo.type >= 20000 && msdkFriendReqInfo.type <= 20006){
            //微信不支持 H5游戏相关功能的消息
            IT.onPluginRetCallback(observerId, new MSDKRet(212, 7), seqID);
        }else {
            // Scene 0 is passed; handleWXMessage turns it into scene 3 when reqInfo.user is
            // non-empty, which routes the message to that private chat.
            processFriendRequest(observerId, 0, msdkFriendReqInfo, seqID, 212);
        }
    }

    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerId) {
        MSDKLog.d("[ " + seqID + " ] with args reqInfo = " + reqInfo.toString());
        // Reports method 214 with code 7 at once; nothing is sent to WeChat.
        IT.onPluginRetCallback(observerId, new MSDKRet(214, 7), seqID);
    }

    /**
     * 查询好友列表（后台接口，微信本地不支持）
     * @param filterType 所获好友类型
     * @param pageSize 一页大小
     * @param pageIndex 第几页
     * @param queryAll 是否拉取所有好友
     * @param seqID 流水号
     * @param extra 扩展参数
     */
    @Override
    public void queryFriends(String filterType, int pageSize, int pageIndex, boolean queryAll, String seqID, String extra) {
        MSDKLog.d("[ "+ seqID +" ] queryFriends is backend interface, it should not execute here");
        // resp stays null if the MSDKFriendRet constructor throws, and in that case null is what
        // gets passed to the callback below.
        MSDKFriendRet resp = null;
        try {
            resp = new MSDKFriendRet(new JSONObject());
            resp.retCode = 7;
            // The message text comes from IT.getRetMsg for the same code, so code and text stay
            // consistent.
            resp.retMsg = IT.getRetMsg(resp.retCode);
            resp.methodNameID = 213;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The observer ID is fixed at 202 because this method receives no observerId.
        IT.onPluginRetCallback(202, resp, seqID);
    }

    /**
     * 游戏中心分享对应的平台（微信不支持）
     * @param msdkFriendReqInfo 消息数据
     * @param seqID 流水号
     * @param observerId 回调ID
     */
    @Override
    public void sendToGameCenter(MSDKFriendReqInfo msdkFriendReqInfo, String seqID, int observerId) {
        MSDKLog.d("[ " + seqID + " ] with args reqInfo = " + msdkFriendReqInfo.toString());
        // Reports method 215 with code 7 at once, without contacting WeChat.
        IT.onPluginRetCallback(observerId, new MSDKRet(215, 7), seqID);
    }

    /**
     * 功能：设置微信请求回调
     */
    private static void setWeChatCallback(final int observerId, final String seqID, final int methodID) {
        // Stores one IWXAPIEventHandler under the WECHAT_FRIEND_CALLBACK key; both onReq and
        // onResp delete that entry first, so the handler serves a single WeChat callback.
        MSDKLog.d(" [ " + seqID + " ] setWeChatCallback, observerID = " + observerId + " methodID = " + methodID);
        WeChatAgentActivity.mWeChatMessagesQueue.put(WeChatAgentActivity.WECHAT_FRIEND_CALLBACK, new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
                // A request from WeChat only removes the handler and reports nothing to the
                // observer.
                WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_FRIEND_CALLBACK);
            }

            @Override
            public void onResp(BaseResp resp) {
                WeChatAgentActivity.mWeChatMessagesQueue.delete(WeChatAgentActivity.WECHAT_FRIEND_CALLBACK);
                MSDKLog.d("[ " + seqID + " ] onResp errCode : " + resp.errCode);
                MSDKRet ret;

                // Maps WeChat errCode to the result code while keeping errCode and errStr as extra
                // fields; for example, -2 gives MSDKRet(methodID, 2, -2, errStr), and -4 falls to
                // default and gives 9999.
                switch (resp.errCode) {
                    case 0:
                        //分享成功
                        ret = new MSDKRet(methodID, 0, resp.errCode, resp.errStr);
                        break;
                    case -2:
                        //分享取消
                        ret = new MSDKRet(methodID, 2, resp.errCode, resp.errStr);
                        break;
                    default:
                        //分享失败
                        ret = new MSDKRet(methodID, 9999, resp.errCode, resp.errStr);
                        break;
                }

                // observerId, seqID and methodID are the values captured when the handler was
                // registered, not values from the response.
                IT.onPluginRetCallback(observerId, ret, seqID);

            }
        });
    }

    /**
     * 拼装wechat消息体并发送给wechat应用
     * @param observerId 回调ID
     * @param wxScene 场景(会话或朋友圈)
     * @param contentTag 微信分享消息类型标识
     * @param msg 消息体
     * @param seqID 流水号
     * @param methodID 方法ID
     * @param user 私聊好友的openID
     */
    private void makeWXRequest(int observerId, int wxScene, String contentTag, WXMediaMessage msg, String seqID, int methodID, String user) {
        MSDKLog.d(" [ " + seqID + " ] makeWXRequest start");
        SendMessageToWX.Req req = new SendMessageToWX.Req();

        // Every caller sets msg.mediaObject before calling; if checkArgs rejects it, code 11 is
        // reported and nothing is sent or logged.
        if (!msg.mediaObject.checkArgs()) {
            MSDKLog.e("[ " + seqID + " ] mediaObject checkArgs fail");
            IT.onPluginRetCallback(observerId, new MSDKRet(methodID, 11, "mediaObject checkArgs fail"), seqID);
            return;
        }

        long timeStamp = System.currentTimeMillis();
        MSDKLog.d("[ " + seqID + " ] curTimeMills : " + timeStamp + " ,transaction : " + contentTag);

        req.message = msg;
        req.scene = wxScene;

        // Observer 201 builds the transaction from the content tag plus the current milliseconds,
        // and any other observer uses a "webview" prefix. For example, tag "img" at 12345 ms gives
        // "img12345" versus "webview12345"; an empty tag gives "12345".
        if (observerId == 201) {
            req.transaction = IT.isNonEmpty(contentTag) ? (contentTag + timeStamp) : String.valueOf(timeStamp);
        } else {
            req.transaction = "webview" + timeStamp;
        }
        // handleWXMessage sets scene 3 only for sendMessage calls with a non-empty user, so
        // userOpenId is never filled for shares.
        if(wxScene == 3) {
            //分享到个人聊天，必须添加
            req.userOpenId = user;
        }
        // The WeChat login channel's openID is attached only when it is non-empty; otherwise
        // req.openId is left unset.
        String openID = MSDKTools.getLoginChannelOpenID("WeChat");
        if(IT.isNonEmpty(openID)){
            req.openId = openID;
            MSDKLog.d("[ " + seqID + " ] WeChatFriend, set WeChat req.openId : " + openID);
        }

        // A true return only means the request was handed to WeChat; the final outcome arrives
        // later through the handler from setWeChatCallback.
        if (mIWXApi.sendReq(req)) {
            // 调起微信
            MSDKLog.d("[ " + seqID + " ] wechat sendReq success");
            MSDKLog.d("[ " + seqID + " ] if wechat not pull up, please check signature and the package name");
        } else {
            // A refused send is reported at once as 9999 with -2, but the flow still continues to
            // the report log below.
            IT.onPluginRetCallback(observerId, new MSDKRet(methodID, 9999, -2, "please check signature and the package name"), seqID);
            MSDKLog.e("[ " + seqID + " ] something wrong with wechat sendReq");
        }

        // The report log runs after every send attempt, successful or not. If building the JSON
        // fails, eventValues stays null and null is what gets reported.
        JSONObject json = new JSONObject();
        String eventValues = null;

        try {
            json.put("method", "sendReq");
            json.put("methodID", methodID);
            eventValues = json.toString();
        } catch (JSONException e) {
            MSDKLog.e("json parse error, message : " + e.getMessage());
        }

        IT.reportLog("WeChatFriend", seqID, eventValues);

    }

    /**
     * 处理请求（分享/发送消息)
     * @param observerID 回调ID
     * @param wxScene 场景(会话或朋友圈)
     * @param reqInfo 请求信息
     * @param seqID 流水号
     * @param methodID 方法ID
     */
    private void processFriendRequest(final int observerID, final int wxScene, final MSDKFriendReqInfo reqInfo, final String seqID, final int methodID) {
        MSDKLog.d("[ " + seqID + " ] processFriendRequest with args reqInfo = " + reqInfo.toString());
        // Both pre-checks return before setWeChatCallback, so a missing handle (code 17, sub-code
        // 13) or an uninstalled app (code 15) leaves no handler registered.
        if (mIWXApi == null) {
            MSDKLog.e("make sure WECHAT_APP_ID have included in 'assets/MSDKConfig.ini'");
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 17,  13, "make sure WECHAT_APP_ID have included in 'assets/MSDKConfig.ini'"), seqID);
            return;
        }
        if (!mIWXApi.isWXAppInstalled()) {
            MSDKLog.e("[ " + seqID + " ] need to install wechat app");
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 15), seqID);
            return;
        }
        try {
            // The handler is registered before the bitmaps are requested, so it is already in
            // place before any request can reach WeChat.
            setWeChatCallback(observerID, seqID, methodID);
            final WXMediaMessage msg = new WXMediaMessage();
            msg.title = reqInfo.title;
            msg.description = reqInfo.desc;
            // queryBitmap loads imagePath and thumbPath and delivers a map keyed by those paths to
            // onNotify, where message building continues; onResult forwards a loader result with
            // its methodNameID overwritten so the observer sees this request's method.
            IT.queryBitmap(new MSDKInnerCallback<HashMap<String,Bitmap>>(seqID) {
                @Override
                public void onNotify(HashMap<String,Bitmap> bitmapMap) {
                    handleWXMessage(observerID, wxScene, reqInfo, msg, bitmapMap, seqID, methodID);
                }
                @Override
                public void onResult(MSDKRet ret) {
                    ret.methodNameID = methodID;
                    IT.onPluginRetCallback(observerID, ret, seqID);
                }
            }, reqInfo.imagePath, reqInfo.thumbPath);

      } catch (Exception e) {
        // Any exception thrown while registering the handler or starting the bitmap query is
        // reported as code -2, sub-code -1, with the exception message.
        MSDKLog.d("[ " + seqID + " ] unknown exception : " + e.getMessage());
        IT.onPluginRetCallback(observerID, new MSDKRet(methodID, -2,  -1, e.getMessage()), seqID);
      }
    }

    private void handleWXMessage(int observerID, int wxScene, MSDKFriendReqInfo msdkShareInfo, WXMediaMessage msg, HashMap<String, Bitmap> bitmapMap, String seqID, int methodID) {
        MSDKLog.d(" [ " + seqID + " ] handleWXMessage start");

        // Starts empty, so types 10006 and 10007 fail their userName check with code 11 unless
        // extraJson has weapp_id.
        String wx_seraph_mp_username = "";
        // Fields assigned before a JSONException keep their values; for example, a bad value for
        // weapp_id still leaves an already-set media_tag_name in place.
        if (IT.isNonEmpty(msdkShareInfo.extraJson)) {
            //set media_tag_name
            try {
                JSONObject extraJson = new JSONObject(msdkShareInfo.extraJson);
                if (extraJson.has("media_tag_name")) {
                    msg.mediaTagName = extraJson.getString("media_tag_name");
                }

                if (extraJson.has("message_action")) {
                    msg.messageAction = extraJson.getString("message_action");
                }

                if (extraJson.has("weapp_id")) {
                    wx_seraph_mp_username = extraJson.getString("weapp_id");
                }

                //set message_ext
                msg.messageExt = IT.getJsonString(msdkShareInfo.extraJson, "game_data");

            } catch (JSONException e) {
                MSDKLog.e("json parse error, message : " + e.getMessage());
            }
        }

        Bitmap bmp = null;
        // The thumbPath bitmap is preferred and the imagePath bitmap is the fallback; both are
        // compressed to the thumbnail limit. bmp is kept for the music check in type 10004 and
        // recycled after the switch.
        if (bitmapMap.containsKey(msdkShareInfo.thumbPath) && (bitmapMap.get(msdkShareInfo.thumbPath) != null)) {
            //优先压缩 thumbPath 对应的图片
            bmp = IT.imageCompress(bitmapMap.get(msdkShareInfo.thumbPath), MSDK_WECHAT_THUMB_MAX_SIZE);
            msg.setThumbImage(bmp);
        } else if (bitmapMap.containsKey(msdkShareInfo.imagePath) && (bitmapMap.get(msdkShareInfo.imagePath) != null)) {
            //如没有缩略图，则压缩 imagePath 对应的原始图片
            bmp = IT.imageCompress(bitmapMap.get(msdkShareInfo.imagePath), MSDK_WECHAT_THUMB_MAX_SIZE);
            msg.setThumbImage(bmp);
        } else {
            MSDKLog.d("WeChat 发送或者分享没有缩略图");
        }

        MSDKLog.d("[ " + seqID + " ] " + " wxScene : " + wxScene + (bitmapMap.size() > 0 ? " , image found" : " , image not found"));

        // Only a conversation-scene request (sendMessage) with a named user is redirected to the
        // private-chat scene 3.
        if (IT.isNonEmpty(msdkShareInfo.user) && wxScene == 0) {
            //指定了好友且为会话场景时，发送给该私聊好友
            wxScene = 3;
        }

        switch (msdkShareInfo.type) {
            case 10000: {
                WXTextObject textObj = new WXTextObject();

                // The desc is required because it is the text body; it was already copied into
                // msg.description as well.
                if (IT.isNonEmpty(msdkShareInfo.desc)) {
                    textObj.text = msdkShareInfo.desc;
                    msg.mediaObject = textObj;

                    makeWXRequest(observerID, wxScene, "text", msg, seqID, methodID, msdkShareInfo.user);
                } else {
                    //检查 消息内容 desc 是否为空
                    MSDKLog.e("[ " + seqID + " ] info.desc must not empty");
                    IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11,  1, "info.desc must not empty"), seqID);
                }
                break;
            }

            case 10001: {
                // link is always required, but an empty title is rejected only in scene 0; for
                // example, a scene 3 send with no title still goes out.
                if (IT.isNonEmpty(msdkShareInfo.link)) {
                    if (wxScene == 0 && IT.isEmpty(msdkShareInfo.title)) {
                        //检查 标题 title 是否为空
                        MSDKLog.d("[ " + seqID + " ] info.title is empty");
                        IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11,  1, "info.title must not be empty"), seqID);
                        // break leaves the switch, so the thumbnail recycle at the end still runs.
                        break;
                    }

                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = msdkShareInfo.link;
                    msg.mediaObject = webpage;

                    makeWXRequest(observerID, wxScene, "webPage", msg, seqID, methodID, msdkShareInfo.user);
                } else {
                    MSDKLog.d("[ " + seqID + " ] not found link");
                    IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11,  1, "info.link must not be empty"), seqID);
                }
                break;
            }

            case 10002: {
                // The key only has to be present: a loaded bitmap builds the image from pixels,
                // while a null entry falls back to letting WeChat read the file at imagePath.
                if (bitmapMap.containsKey(msdkShareInfo.imagePath)) {

                    WXImageObject imageObj;
                    if(bitmapMap.get(msdkShareInfo.imagePath) != null){
                        imageObj = new WXImageObject(bitmapMap.get(msdkShareInfo.imagePath));
                        // The source bitmap is recycled and removed from the map only after
                        // WXImageObject has been built from it.
                        bitmapMap.get(msdkShareInfo.imagePath).recycle();
                        bitmapMap.remove(msdkShareInfo.imagePath);
                    }else{
                        imageObj = new WXImageObject();
                        imageObj.setImagePath(msdkShareInfo.imagePath);
                    }
                    msg.mediaObject = imageObj;

                    makeWXRequest(observerID, wxScene, "img", msg, seqID, methodID, msdkShareInfo.user);
                } else {
                    MSDKLog.d("[ " + seqID + " ] not found image from imagePath");
                    IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11, "not found image from imagePath"), seqID);
                }
                break;
            }

            case 10003: {
                // The app-extend object reuses messageExt as extInfo and the link as its file
                // path; this type can only arrive through sendMessage.
                WXAppExtendObject media = new WXAppExtendObject();
                media.extInfo = msg.messageExt;
                media.filePath = msdkShareInfo.link;//android only
                msg.mediaObject = media;

                makeWXRequest(observerID, wxScene, "appExt", msg, seqID, methodID, msdkShareInfo.user);
                break;
            }

            case 10004: {
                // Only shares (method 211) need a thumbnail here; sendMessage may send music
                // without one.
                if (methodID == 211 && bmp == null) {
                    MSDKLog.e("[ " + seqID + " ] make sure imagePath is not null while share");
                    IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11,  -1, "make sure imagePath is not null while share"), seqID);
                    break;
                }
                WXMusicObject music = new WXMusicObject();
                music.musicUrl = msdkShareInfo.link;
                music.musicDataUrl = msdkShareInfo.mediaPath;//android only
                msg.mediaObject = music;
                makeWXRequest(observerID, wxScene, "music", msg, seqID, methodID, msdkShareInfo.user);
                break;
            }

            case 10005: {
                // The video URL comes from link and the local file from mediaPath; no field is
                // checked here beyond checkArgs in makeWXRequest.
                WXGameVideoFileObject video = new WXGameVideoFileObject();
                video.videoUrl = msdkShareInfo.link;
                video.filePath = msdkShareInfo.mediaPath;//android only
                msg.mediaObject = video;
                makeWXRequest(observerID, wxScene, "video", msg, seqID, methodID, msdkShareInfo.user);
                break;
            }

            case 10006: {
                // The mini-program name comes from weapp_id, and the page path comes from
                // mediaPath rather than link, which serves as the web fallback URL.
                WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
                miniProgramObj.webpageUrl = msdkShareInfo.link;
                miniProgramObj.userName = wx_seraph_mp_username;
                miniProgramObj.path = msdkShareInfo.mediaPath;

                // extraJson is parsed again here for the optional with_share_ticket and
                // mini_program_type; a parse error leaves the object's defaults.
                if (IT.isNonEmpty(msdkShareInfo.extraJson)) {
                    try {
                        JSONObject extraJson = new JSONObject(msdkShareInfo.extraJson);

                        if (extraJson.has("with_share_ticket")) {
                            miniProgramObj.withShareTicket = extraJson.getBoolean("with_share_ticket");
                        }

                        if (extraJson.has("mini_program_type")) {
                            miniProgramObj.miniprogramType = extraJson.getInt("mini_program_type");
                        }

                    } catch (JSONException e) {
                        MSDKLog.e("json parse error, message : " + e.getMessage());
                    }
                }

                msg.mediaObject = miniProgramObj;

                //check userName
                if(IT.isEmpty(wx_seraph_mp_username)){
                    MSDKLog.e("[ " + seqID + " ] userName in extraJson must not empty");
                    IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11,  11 , "userName in extraJson must not empty"), seqID);
                }else{
                    makeWXRequest(observerID, wxScene, "miniProgram", msg, seqID, methodID, msdkShareInfo.user);
                }

                break;
            }

            case 10007: {
                // This is a launch request rather than a message, so it goes directly to
                // mIWXApi.sendReq without checkArgs, a transaction, an openId or the report log
                // that makeWXRequest adds.
                WXLaunchMiniProgram.Req launchMiniProgramReq = new WXLaunchMiniProgram.Req();
                launchMiniProgramReq.userName = wx_seraph_mp_username;
                launchMiniProgramReq.path = msdkShareInfo.mediaPath;

                try {
                    // Unlike type 10006, extraJson is parsed without an emptiness check; a
                    // JSONException only skips mini_program_type.
                    JSONObject extraJson = new JSONObject(msdkShareInfo.extraJson);

                    if (extraJson.has("mini_program_type")) {
                        launchMiniProgramReq.miniprogramType = extraJson.getInt("mini_program_type");
                    }
                } catch (JSONException e) {
                    MSDKLog.e("json parse error, message : " + e.getMessage());
                }

                //check userName
                if(IT.isEmpty(wx_seraph_mp_username)){
                    MSDKLog.e("[ " + seqID + " ] userName in extraJson must not empty");
                    IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11,  11 , "userName in extraJson must not empty"), seqID);
                }else{
                    if (mIWXApi.sendReq(launchMiniProgramReq)) {
                        // 调起微信
                        MSDKLog.d("[ " + seqID + " ] wechat sendReq success");
                        MSDKLog.d("[ " + seqID + " ] if wechat not pull up, please check signature and the package name");
                    } else {
                        IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 9999, -2, "please check signature and the package name"), seqID);
                        MSDKLog.d("[ " + seqID + " ] something wrong with wechat sendReq");
                    }
                }
                break;
            }

            case 10009: {
                // Checks the installed app's supported API level before building the request, so
                // older WeChat versions get code 16 without a send attempt.
                if (mIWXApi.getWXAppSupportAPI() >= MSDK_WECHAT_OPEN_BUSINESS_VIEW_SDK_VERSION) {
                    WXOpenBusinessView.Req launchBusinessViewReq = new WXOpenBusinessView.Req();
                    // The openId is taken from the WeChat login channel and may be empty; only
                    // business_type is checked before sending.
                    launchBusinessViewReq.openId = MSDKTools.getLoginChannelOpenID("WeChat");
                    try {
                        JSONObject extraJson = new JSONObject(msdkShareInfo.extraJson);
                        if (extraJson.has(MSDK_WECHAT_BUSINESS_TYPE)) {
                            launchBusinessViewReq.businessType = extraJson.getString(MSDK_WECHAT_BUSINESS_TYPE);
                        }
                        if (extraJson.has(MSDK_WECHAT_QUERY)) {
                            launchBusinessViewReq.query = extraJson.getString(MSDK_WECHAT_QUERY);
                        }
                        if (extraJson.has(MSDK_WECHAT_EXTINFO)) {
                            launchBusinessViewReq.extInfo = extraJson.getString(MSDK_WECHAT_EXTINFO);
                        }
                    } catch (JSONException e) {
                        MSDKLog.e("[ " + seqID + " ] json parse error, message : " + e.getMessage());
                    }

                    MSDKLog.d("[ " + seqID + " ] WXOpenBusinessView.Req businessType : " + launchBusinessViewReq.businessType + ", query : " + launchBusinessViewReq.query + ", extInfo : " + launchBusinessViewReq.extInfo);
                    //check businessType
                    if (IT.isEmpty(launchBusinessViewReq.businessType)) {
                        MSDKLog.e("[ " + seqID + " ] business_type in extraJson must not empty");
                        IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11, 11, "business_type in extraJson must not empty"), seqID);
                    } else {
                        if (mIWXApi.sendReq(launchBusinessViewReq)) {
                            // 调起微信
                            MSDKLog.d("[ " + seqID + " ] wechat sendReq success");
                            MSDKLog.d("[ " + seqID + " ] if wechat not pull up, please check signature and the package name");
                        } else {
                            //调用方法出现错误（ 包名 或 签名）
                            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 9999, -2, "please check signature and the package name"), seqID);
                            MSDKLog.d("[ " + seqID + " ] something wrong with wechat sendReq");
                        }
                    }
                } else {
                    //微信版本不支持
                    MSDKLog.e("[ " + seqID + " ] current wechat app version is not support open business view");
                    IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 16, 16, "current wechat app version is not support open business view"), seqID);
                }
                break;
            }

            default:
                //其他未定义的类型，返回不支持
                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 7), seqID);
                break;
        }
        // The compressed thumbnail is released on every path through the switch, including
        // failures, once WeChat has been given the request or the error has been reported.
        if (bmp != null)
            bmp.recycle();
    }
}
