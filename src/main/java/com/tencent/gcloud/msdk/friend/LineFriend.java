/*
 * Sends text or image messages to the LINE app by opening LINE's chat-selection screen with an
 * ACTION_SEND intent, and answers the other friend operations with a not-supported result.
 * sendMessage checks that an activity is cached, that LINE is installed and that the field each
 * message type needs is present, then hands off to sendToLine with method ID 212. sendToLine picks
 * the new or old chat-selection activity from LINE's major version. Text is sent at once; an image
 * is first fetched asynchronously, written to a PNG file and shared by URI. Outcomes are reported
 * through IT.onPluginRetCallback with the caller's seqID rather than returned.
 */
package com.tencent.gcloud.msdk.friend;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no instance fields, so each call works only from its arguments, the constants below and
 * the activity held by MSDKPlatform; the anonymous image callback captures its per-call values as
 * finals.
 */
public class LineFriend implements IFriend {

    /**
     * Used for three things: the install check, the version lookup and the package of the explicit
     * target component.
     */
    private static final String MSDK_LINE_PACKAGE_NAME                 = "jp.naver.line.android";
    /**
     * Target activity used when LINE's major version is 8 or higher, or when the version cannot be
     * read.
     */
    private static final String MSDK_LINE_SELECT_CHAT_ACTIVITY         =
        "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity";
    /**
     * Target activity used when LINE's major version is below 8.
     */
    private static final String MSDK_LINE_SELECT_CHAT_ACTIVITY_OLD     =
        "jp.naver.line.android.activity.selectchat.SelectChatActivity";
    /**
     * Appended to the host app's package name to form the FileProvider authority, so the host
     * manifest must declare a provider with exactly that authority or the image path fails in
     * getUriForFile.
     */
    private static final String MSDK_LINE_FILE_PROVIDER                = ".line.provider";

    /**
     * 初始化
     * 
     * @param seqID 消息流水号
     */
    public LineFriend(String seqID) {
        // Only logs; nothing is initialised, so construction cannot fail.
        MSDKLog.d("[ " + seqID + "]  Line Friend initialize start ");
    }

    /**
     * 分享接口：Line不支持，直接回调不支持
     * 
     * @param reqInfo
     * @param seqID 消息流水号
     * @param observerID 回调ID
     */
    @Override
    public void share(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {

        MSDKLog.d("[ " + seqID + " ] Line share is not support, with args reqInfo : " + reqInfo.toString());

        // Reports method ID 211 with code 7, the same code the other unsupported entry points use,
        // without contacting LINE.
        IT.onPluginRetCallback(observerID, new MSDKRet(211, 7), seqID);
    }

    /**
     * 分享接口说明：拉起LINE选择聊天对象界面，自由选择好友或者群，通过intent的action和type来实现自定义消息分享
     * 
     * @param reqInfo
     * @param seqID 消息流水号
     * @param observerID 回调ID
     */
    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {

        MSDKLog.d("[ " + seqID + " ] Line sendMessage with args reqInfo : " + reqInfo + ", observerId : "
                  + observerID);

        // This check must come first because every later step, including the version lookup, the
        // storage path and startActivity, goes through MSDKPlatform.getActivity().
        if (null == MSDKPlatform.getActivity() || null == reqInfo) {

            IT.onPluginRetCallback(observerID,
                new MSDKRet(212,
                    11,
                    -1,
                    "ActivityCached or reqInfo is null"),
                seqID);

            MSDKLog.e("[ " + seqID + " ] Line sendMessage fail, ActivityCached or reqInfo is null");

            return;
        }

        // Checked before sendToLine so that the version lookup and the explicit component always
        // refer to an installed package.
        if (!MSDKPlatform.Tools.isAppInstalled(MSDK_LINE_PACKAGE_NAME)) {

            IT.onPluginRetCallback(observerID,
                new MSDKRet(212,
                    15,
                    -1,
                    "Line sendMessage image failed, need line app installed"),
                seqID);

            MSDKLog.e("[ " + seqID + " ] Line sendMessage image failed, need Line app installed");

            return;
        }

        // 参数校验
        if (10000 == reqInfo.type) {

            if (IT.isEmpty(reqInfo.desc)) {

                IT.onPluginRetCallback(observerID,
                    new MSDKRet(212,
                        11,
                        -1,
                        "Line sendMessage text failed, reqInfo.desc is null"),
                    seqID);

                MSDKLog.e("[ " + seqID + " ] Line sendMessage text failed, reqInfo.desc is null");

                return;
            }
        } else if (10002 == reqInfo.type) {

            // Only the presence of imagePath is checked here; whether it resolves to a bitmap is
            // checked later in onNotify.
            if (IT.isEmpty(reqInfo.imagePath)) {

                IT.onPluginRetCallback(observerID,
                    new MSDKRet(212,
                        11,
                        -1,
                        "Line sendMessage image failed, reqInfo.imagePath is null"),
                    seqID);

                MSDKLog.e("[ " + seqID + " ] Line sendMessage image failed, reqInfo.imagePath is null");

                return;
            }
        }

        // 拉起Line
        sendToLine(reqInfo, seqID, observerID, 212);
    }

    /**
     * 发送消息到游戏中心：Line不支持
     * 
     * @param reqInfo
     * @param seqID 消息流水号
     * @param observerID 回调ID
     */
    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {

        MSDKLog.e("[ " + seqID + " ] not support sendToGameCenter");

        // Method ID 215 with the not-supported code 7.
        IT.onPluginRetCallback(observerID, new MSDKRet(215, 7), seqID);
    }

    /**
     * 加好友：Line不支持
     * 
     * @param reqInfo
     * @param seqID 消息流水号
     * @param observerID 回调ID
     */
    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {

        MSDKLog.e("[ " + seqID + " ] not support addFriend");

        // Method ID 214 with the not-supported code 7.
        IT.onPluginRetCallback(observerID, new MSDKRet(214, 7), seqID);
    }

    /**
     * 获取好友列表：Line不支持，回调不支持的结果
     * 
     * @param filterType 过滤选项
     * @param observerID 回调方法ID
     * @param pageStart 起始分页
     * @param fetchIsExtInfo
     * @param seqID 消息流水号
     * @param imageSize
     */
    @Override
    public void queryFriends(String filterType, int observerID, int pageStart, boolean fetchIsExtInfo, String seqID,
                             String imageSize) {

        MSDKLog.e("[ " + seqID + " ] not support queryFriends");

        // Declared outside the try so the callback below runs whether or not building the result
        // succeeds.
        MSDKFriendRet friendRet = null;
        try {
            friendRet = new MSDKFriendRet(new JSONObject());
            friendRet.retCode = 7;
            // retCode is set first because retMsg is derived from it.
            friendRet.retMsg = IT.getRetMsg(friendRet.retCode);
            friendRet.methodNameID = 213;
        } catch (JSONException e) {
            MSDKLog.e("[ " + seqID + " ] queryFriends json exception");
        }

        IT.onPluginRetCallback(202, friendRet, seqID);
    }

    /**
     * 拉起LINE好友选择列表界面，通过intent的action和type来分享
     */
    private void sendToLine(final MSDKFriendReqInfo reqInfo, final String seqID, final int observerID,
                            final int methodID) {

        MSDKLog.d("[ " + seqID + " ] sendToLine is start with observerID : " + observerID + ", info : "
                  + reqInfo.toString());

        ComponentName componentName = null;
        // For example, a versionName of 7.16.1 gives major 7, so the old activity is used; 10.2.0
        // gives 10, so the newer one is used.
        if (lineAppIsOlderVersion(seqID)) {
            componentName = new ComponentName(MSDK_LINE_PACKAGE_NAME, MSDK_LINE_SELECT_CHAT_ACTIVITY_OLD);
        } else {
            componentName = new ComponentName(MSDK_LINE_PACKAGE_NAME, MSDK_LINE_SELECT_CHAT_ACTIVITY);
        }
        // Final so the asynchronous image callback can add the stream extra and type to this same
        // intent later.
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // The explicit component pins the intent to LINE's chat picker; it is still wrapped in a
        // chooser when started.
        shareIntent.setComponent(componentName);

        switch (reqInfo.type) {
            case 10000:

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, reqInfo.title);
                shareIntent.putExtra(Intent.EXTRA_TEXT, reqInfo.desc);

                MSDKPlatform.getActivity().startActivity(Intent.createChooser(shareIntent, "SendToLine"));

                MSDKLog.d("[ " + seqID + " ] Line send with text success");

                // 主动调用回调
                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 0,
                    0, "send line success"), seqID);

                break;
            case 10002:

                // 获取分享图片数据
                IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>(seqID) {

                    @Override
                    public void onNotify(HashMap<String, Bitmap> bitmapMap) {

                        // An empty map and a map without this path's entry are handled the same
                        // way, with code -1.
                        if (IT.isEmpty(bitmapMap) || null == bitmapMap.get(reqInfo.imagePath)) {

                            MSDKLog.e("[ " + seqID + " ] failed to deal image:" + reqInfo.imagePath);

                            IT.onPluginRetCallback(observerID, new MSDKRet(methodID,
                                -1, -1,
                                "failed to deal image"),
                                seqID);
                            return;
                        }

                        // Declared outside the try so the finally block can close it; the early
                        // returns inside the try still pass through finally, so the stream is
                        // closed on those paths too.
                        FileOutputStream imageOutputStream = null;
                        try {
                            Bitmap bitmap = bitmapMap.get(reqInfo.imagePath);

                            // Images go into a "line-share" storage directory; a null directory
                            // stops the share before any file is created.
                            File storagePath = IT.getStoragePath(MSDKPlatform.getActivity(), "line-share");
                            if (null == storagePath) {
                                MSDKLog.e("[ " + seqID + " ] failed to save image : " + reqInfo.imagePath);
                                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, -1,
                                    -1, "failed to save image"),
                                    seqID);
                                return;
                            }

                            // A millisecond timestamp name gives each share its own file, so an
                            // earlier image is not overwritten.
                            File file = new File(storagePath, System.currentTimeMillis() + ".png");
                            imageOutputStream = new FileOutputStream(file);

                            // PNG is lossless, so the quality value of 100 has no effect; a false
                            // return means the file is not usable and the share stops.
                            boolean compress = bitmap.compress(Bitmap.CompressFormat.PNG, 100, imageOutputStream);
                            if (!compress) {
                                MSDKLog.e("[ " + seqID + " ] save bitmap fail");
                                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, -1,
                                    -1, "save bitmap fail"),
                                    seqID);
                                return;
                            }

                            Uri uri = null;
                            // From API 23 the image is exposed through a content URI from
                            // FileProvider under the authority built below.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // 通过FileProvider向外提供文件
                                String providerAuth = MSDKPlatform.getActivity().getApplication().getPackageName()
                                                      + MSDK_LINE_FILE_PROVIDER;
                                MSDKLog.d("[ " + seqID + " ] providerAuth path : " + providerAuth);
                                uri = FileProvider.getUriForFile(MSDKPlatform.getActivity(), providerAuth, file);
                            } else {
                                // Below API 23 the intent carries a file:// URI of the saved
                                // image, with no provider involved.
                                uri = Uri.fromFile(file);
                            }

                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.setType("image/*");

                            MSDKLog.d("[ " + seqID + " ] Line send with image success");
                            MSDKPlatform.getActivity().startActivity(Intent.createChooser(shareIntent, "SendToLine"));

                            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 0,
                                0, "send line success"), seqID);

                        } catch (Exception e) {
                            MSDKLog.e("[ " + seqID + " ] compress bitmap fail : " + e.getMessage());
                            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 3,
                                    -1, "compress bitmap fail"), seqID);
                        } finally {
                            // A close failure is only logged, because a result has already been
                            // reported by this point.
                            if (null != imageOutputStream) {
                                try {
                                    imageOutputStream.close();
                                } catch (Exception e) {
                                    MSDKLog.e("[ " + seqID + " ] close output stream error : " + e.getMessage());
                                }
                            }
                        }
                    }

                    @Override
                    public void onResult(MSDKRet result) {
                        MSDKLog.d("[ " + seqID + " ] queryBitmap onResult : " + result.toString());

                        // methodNameID is replaced with the caller's method ID so that
                        // queryBitmap's result is reported under the sendMessage method.
                        result.methodNameID = methodID;
                        IT.onPluginRetCallback(observerID, result, seqID);
                    }

                }, reqInfo.imagePath);

                break;
            default:
                MSDKLog.e("[ " + seqID + " ] ,no support for Line sendMessage type : " + reqInfo.type);
                // Reached for any type other than 10000 or 10002; it reports method ID 212
                // directly rather than the methodID parameter, which has the same value here.
                IT.onPluginRetCallback(observerID, new MSDKRet(212, 7),
                    seqID);
                break;
        }
    }

    /**
     * Line主版本号低于8时视为旧版本
     * 
     * @param seqID
     * @return
     */
    private boolean lineAppIsOlderVersion(String seqID) {

        // Starts as false, so a missing package info or a lookup that throws NameNotFoundException
        // leads to the newer activity.
        boolean result = false;

        try {
            PackageInfo info = MSDKPlatform.getActivity().getPackageManager()
                .getPackageInfo(MSDK_LINE_PACKAGE_NAME, 0);
            if (null == info) {
                MSDKLog.e("[ " + seqID + " ] PackageInfo is null! ");
                return false;
            }

            MSDKLog.e("[ " + seqID + " ] Line APP Version is : " + info.versionName);

            // The major version is the text before the first dot; a versionName with no dot is
            // parsed whole.
            String[] splits = info.versionName.split("\\.");
            if (0 < splits.length) {
                int majorVersion = Integer.parseInt(splits[0]);
                if (8 > majorVersion) {
                    result = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            MSDKLog.e("[ " + seqID + " ] LineAppIsOlderVersion catch exception : " + e.getMessage());
        }

        return result;
    }

    @Override
    public boolean needOpenid2Uid(int platform, MSDKFriendReqInfo reqInfo, String seqID) {
        // Always false, so no openid-to-uid conversion is asked for, whatever the platform or
        // request.
        return false;
    }

    @Override
    public boolean isBackendSupported(int methodId, int platform, String seqID) {
        // Always false for every method and platform, so every LINE friend call is handled by this
        // class on the device.
        return false;
    }

}
