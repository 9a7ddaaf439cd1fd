/*
 * Activity that receives WeChat traffic. onCreate and onNewIntent first check for a game-stick
 * transaction. Otherwise they create the static IWXAPI if it is missing and hand it the intent,
 * and the API calls back into onReq or onResp. Intents the API does not handle are passed on to
 * the main activity. onReq notifies all registered handlers and then returns to the main activity
 * with wakeup extras. onResp notifies them and finishes. The current MSDK activity is set in
 * onCreate and cleared in onResp and onDestroy.
 */
package com.tencent.gcloud.msdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.NDKHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;

public class WeChatAgentActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Created at most once by initialWXEnv and reused by later instances. It stays null while
     * WECHAT_APP_ID is not configured.
     */
    public static IWXAPI mWXApi;

    public static final int WECHAT_GROUP_CALLBACK = 1;
    public static final int WECHAT_FRIEND_CALLBACK = 2;
    public static final int WECHAT_LOGIN_CALLBACK = 3;
    /**
     * Shared handler registry, filled elsewhere. Null entries are skipped during dispatch.
     */
    public static SparseArray<IWXAPIEventHandler> mWeChatMessagesQueue = new SparseArray<IWXAPIEventHandler>();

    /**
     * This is the name of the config key that is looked up, not the app id itself.
     */
    public static final String WECHAT_APP_ID = "WECHAT_APP_ID";

    @Override
    public void onReq(BaseReq req) {
        MSDKLog.d("onReq mWeChatMessagesQueue.size : " + mWeChatMessagesQueue.size());
        for (int i = 0; i < mWeChatMessagesQueue.size(); i++) {
            IWXAPIEventHandler handler = mWeChatMessagesQueue.valueAt(i);
            if (handler != null) {
                handler.onReq(req);
            }
        }

        // Runs after all handlers, so they see the request before control passes to the main
        // activity with the extras added by getWakeupIntent.
        IT.goBackToMainActivity(this, getWakeupIntent(req));
    }

    @Override
    public void onResp(BaseResp resp) {
        MSDKLog.d("onResp mWeChatMessagesQueue.size : " + mWeChatMessagesQueue.size());
        // The current activity is cleared before the handlers run.
        MSDKPlatform.setActivityCur(null);
        for (int i = 0; i < mWeChatMessagesQueue.size(); i++) {
            IWXAPIEventHandler handler = mWeChatMessagesQueue.valueAt(i);
            if (handler != null) {
                handler.onResp(resp);
            }
        }

        // The check avoids a second finish when onCreate already finished the activity after a
        // failed registerApp.
        if (!isFinishing()) {
            WeChatAgentActivity.this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MSDKLog.d("onCreate start");
        super.onCreate(savedInstanceState);

        MSDKPlatform.setActivityCur(this);
        NDKHelper.loadSO();

        // A matched game-stick transaction has already started the other app and finished this
        // activity, so WeChat handling is skipped.
        if (handleGameStickIntent(getIntent())) {
            return;
        }
        initialWXEnv(this);
        // Without WECHAT_APP_ID there is no api to take the intent: it goes on to the main activity.
        if (mWXApi == null) {
            IT.goBackToMainActivity(this, getIntent());
            return;
        }

        String toRegisterWeChatAppId = IT.getConfig(WECHAT_APP_ID, "");
        boolean result = mWXApi.registerApp(toRegisterWeChatAppId);
        // After finish() is requested, execution still continues to handleIntent below.
        if (!result && !WeChatAgentActivity.this.isFinishing()) {
            MSDKLog.e("register WeChat error , current app id is " + toRegisterWeChatAppId);
            WeChatAgentActivity.this.finish();
        }

        // handleIntent dispatches to onReq or onResp on this activity. A false result means the
        // intent was not WeChat's, so it is passed on unchanged.
        boolean ret = mWXApi.handleIntent(getIntent(), this);
        if (!ret) {
            IT.goBackToMainActivity(this, getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MSDKLog.d("onNewIntent start");
        super.onNewIntent(intent);

        // Replacing the stored intent makes later getIntent calls, including the one in
        // getWakeupIntent, see this new intent.
        setIntent(intent);

        if (handleGameStickIntent(getIntent())) {
            return;
        }

        // Unlike onCreate, this does not call initialWXEnv. When mWXApi is null the intent is sent
        // straight to the main activity.
        boolean ret = mWXApi != null && mWXApi.handleIntent(intent, this);
        if (!ret) {
            IT.goBackToMainActivity(this, intent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        MSDKLog.d("onConfigurationChanged");
    }

    /**
     * With a null argument it falls back to MSDKPlatform.getActivity(). The API is built from the
     * application context, so the static field does not hold the activity.
     */
    public static void initialWXEnv(Activity context) {
        MSDKLog.d("initialWXEnv start");

        if (context == null) {
            context = MSDKPlatform.getActivity();
        }

        if (context != null) {

            if (mWXApi == null) {
                Context appContext = context.getApplicationContext();
                String toRegisterWeChatAppId = IT.getConfig(WECHAT_APP_ID, "");

                // With an empty id mWXApi stays null, so every later call tries again and calls
                // reportPlugin again.
                if (IT.isNonEmpty(toRegisterWeChatAppId)) {
                    mWXApi = WXAPIFactory.createWXAPI(appContext, toRegisterWeChatAppId);
                    MSDKLog.d("WeChat initialize success with sdk version : android 5.4.0");
                } else {
                    MSDKLog.e("make sure 'WECHAT_APP_ID' have included in assets/MSDKConfig.ini");
                }

                //上报插件
                IT.reportPlugin("5.5.000.5525", "WeChat", "android 5.4.0", null, null);
            }
        } else {
            MSDKLog.e("Must execute MSDKPlatform.initialize() first !!!");
        }
    }

    /**
     * Adds extras to this activity's current intent in place and returns that same intent. A
     * ShowMessageFromWX or LaunchFromWX request with openId "abc" yields openid=abc,
     * platform=WeChat and THIRD_REQ_RESULT=0. Any other request yields only THIRD_REQ_RESULT=-1.
     */
    private Intent getWakeupIntent(BaseReq req) {
        MSDKLog.d("getWakeupIntent start");
        Intent intent = getIntent();

        String openID = "";
        if (req instanceof ShowMessageFromWX.Req) {
            ShowMessageFromWX.Req wxReq = (ShowMessageFromWX.Req)req;
            openID = wxReq.openId;
        } else if (req instanceof LaunchFromWX.Req) {
            LaunchFromWX.Req wakeupReq = (LaunchFromWX.Req)req;
            openID = wakeupReq.openId;
        }

        int result = -1;
        if (IT.isNonEmpty(openID)) {
            result = 0;
            intent.putExtra("openid", req.openId);
            intent.putExtra("platform", "WeChat");
        }

        intent.putExtra("THIRD_REQ_RESULT", result);
        return intent;
    }

    @Override
    protected void onDestroy() {
        MSDKLog.d("onDestroy start");
        super.onDestroy();

        MSDKPlatform.setActivityCur(null);
    }

    /**
     * Returns true only when the "_wxapi_baseresp_transaction" extra starts with
     * "gamestick_launch" and the installed game-stick package's first signing certificate has an
     * MD5 matching one of two fixed hex values. Any exception, such as the package not being
     * installed, logs and returns false.
     */
    private boolean handleGameStickIntent(Intent intent) {
        MSDKLog.d("handleGameStickIntent start");
        try {
            if (intent == null || intent.getExtras() == null) {
                MSDKLog.d("intent is null");
                return false;
            }
            String transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
            MSDKLog.d("WXEntryActivity _wxapi_baseresp_transaction:" + transaction);

            if (transaction == null || !transaction.startsWith("gamestick_launch")) {
                MSDKLog.d("transaction error");
                return false;
            } else {
                PackageInfo pi = getPackageManager().getPackageInfo("com.tencent.gamestick", PackageManager.GET_SIGNATURES | PackageManager.GET_PERMISSIONS);
                if (pi != null && pi.signatures.length > 0) {
                    StringBuilder appSign = new StringBuilder();
                    MessageDigest mdg = MessageDigest.getInstance("MD5");
                    mdg.reset();
                    mdg.update(pi.signatures[0].toByteArray());
                    byte[] digest = mdg.digest();
                    int digestLength = digest.length;

                    // Hex-encodes the digest two characters per byte. Each byte is masked to
                    // 0..255 and a leading "0" pads single digits, so byte -1 becomes "ff" and 10
                    // becomes "0a". The comparison below ignores case because the encoded string
                    // is lower case.
                    for (int index = 0; index < digestLength; ++index) {
                        byte aDigest = digest[index];
                        String digestStr = Integer.toHexString(255 & aDigest);
                        if (digestStr.length() == 1) {
                            appSign.append("0").append(Integer.toHexString(255 & aDigest));
                        } else {
                            appSign.append(Integer.toHexString(255 & aDigest));
                        }
                    }
                    String certMd5 = appSign.toString();
                    MSDKLog.d("certMd5 : " + certMd5);
                    if (!"7CC749CFC0FB5677E6ABA342EDBDBA5A".equalsIgnoreCase(certMd5) && !"00B1208638DE0FCD3E920886D658DAF6".equalsIgnoreCase(certMd5)) {
                        return false;
                    } else {
                        MSDKLog.d("certMd5 is match");
                        Intent gameStickIntent = new Intent();
                        gameStickIntent.setComponent(null);
                        // The request is addressed by action and restricted to the game-stick
                        // package, with no explicit component.
                        gameStickIntent.setAction("com.tencent.gamestick.wxtransactionac");
                        gameStickIntent.putExtra("AuthPackageName", this.getPackageName());
                        gameStickIntent.setPackage("com.tencent.gamestick");
                        // The activity finishes right after launching, and true tells the caller
                        // to skip WeChat handling.
                        startActivityForResult(gameStickIntent, 1);
                        this.finish();
                        return true;
                    }
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            MSDKLog.e(e.getMessage());
            return false;
        }
    }
}
