package com.tencent.gcloud.msdk.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.msdk.FacebookLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.embedwebview.EmbedWebViewManager;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a share from the embedded web view's tool bar to the friend plug-in of its channel
 * (com.tencent.gcloud.msdk.friend.&lt;channel&gt;Friend, created by name as the core creates it):
 * msg type 102 shares, 103 sends. The plug-in hands its result (method 211 or 212) to the core under
 * the web view's observer id; this activity, on top while the share app runs, reads that result
 * when it comes back and returns it to EmbedWebViewManager.onShareCallback, then finishes.
 */
public class WebViewIPCActivity extends Activity {
    public final static String KEY_MSG_TYPE = "ipc_webview_msg_type";
    public final static String KEY_MSG = "ipc_webview_msg";
    public final static String KEY_OBSERVER_ID = "webview_key_observer_id";
    public final static String KEY_SEQ_ID = "webview_key_seq_id";
    public final static int MSG_TYPE_SHARE = 102;
    public final static int MSG_TYPE_SEND = 103;
    private int mObserverId;
    private MSDKRet mRetBefore;
    private int mResumeCount;
    private boolean mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int what = intent.getIntExtra(KEY_MSG_TYPE, 0);
        String msg = intent.getStringExtra(KEY_MSG);
        String seqID = intent.getStringExtra(KEY_SEQ_ID);
        seqID = seqID == null ? "" : seqID;
        mObserverId = intent.getIntExtra(KEY_OBSERVER_ID, -1);
        MSDKLog.d("[ " + seqID + " ] WebViewIPCActivity what : " + what + ", msg : " + msg + ", observerId : " + mObserverId);
        int methodID = what == MSG_TYPE_SEND ? 212 : 211;
        if (what != MSG_TYPE_SHARE && what != MSG_TYPE_SEND) {
            done(new MSDKRet(methodID, 11, "unknown ipc webview msg type : " + what));
            return;
        }

        MSDKFriendReqInfo reqInfo = new MSDKFriendReqInfo();
        String channel;
        try {
            JSONObject json = new JSONObject(IT.isEmpty(msg) ? "" : msg);
            channel = json.getString("channel");
            reqInfo.type = json.getInt("type");
            reqInfo.title = json.optString("title", "");
            reqInfo.link = json.optString("link", "");
            reqInfo.thumbPath = json.optString("thumbPath", "");
            reqInfo.extraJson = msg;
        } catch (JSONException e) {
            done(new MSDKRet(methodID, 11, "bad ipc webview msg : " + e.getMessage()));
            return;
        }

        // The share dialogs are built on this activity, so their results come back here.
        MSDKPlatform.setActivityCur(this);
        IFriend friend = createFriend(channel, seqID);
        if (friend == null) {
            done(new MSDKRet(methodID, 7, "no friend plug-in for channel " + channel));
            return;
        }
        mRetBefore = IT.getLastRet(mObserverId);
        if (what == MSG_TYPE_SHARE) {
            friend.share(reqInfo, seqID, mObserverId);
        } else {
            friend.sendMessage(reqInfo, seqID, mObserverId);
        }
    }

    private static IFriend createFriend(String channel, String seqID) {
        String name = "com.tencent.gcloud.msdk.friend." + channel + "Friend";
        try {
            return (IFriend) Class.forName(name).getConstructor(String.class).newInstance(seqID);
        } catch (Exception | LinkageError e) {
            MSDKLog.e("[ " + seqID + " ] can't create " + name + " : " + e);
            return null;
        }
    }

    /**
     * The first resume follows onCreate and takes a result the plug-in gave at once; a later one
     * follows the share app and ends the wait, with or without a result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mResumeCount++;
        if (mDone) {
            return;
        }
        MSDKRet ret = IT.getLastRet(mObserverId);
        if (ret != mRetBefore && ret != null && (ret.methodNameID == 211 || ret.methodNameID == 212)) {
            done(ret);
        } else if (mResumeCount > 1) {
            MSDKLog.e("no share result for observer " + mObserverId);
            done(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new FacebookLifeCycleObserver().onActivityResult(requestCode, resultCode, data);
    }

    /** Returns ret, where there is one, to the web view, and finishes. */
    private void done(MSDKRet ret) {
        mDone = true;
        if (MSDKPlatform.getActivityCur() == this) {
            MSDKPlatform.setActivityCur(null);
        }
        if (ret != null) {
            EmbedWebViewManager.getInstance().onShareCallback(ret.toJSONString());
        }
        finish();
    }
}
