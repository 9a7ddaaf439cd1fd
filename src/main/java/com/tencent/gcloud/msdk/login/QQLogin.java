/*
 * Runs QQ sign-in through the Tencent SDK object and reports results through
 * IT.onPluginRetCallback. The constructor builds that object from the QQ app ID and the
 * application context of the current MSDKPlatform activity. Login registers an activity-result
 * handler under QQ_LOGIN_CALLBACK, stores a fresh QQLoginListener in a field, clears the old
 * session and calls Tencent.login. The handler later passes the QQ result to whichever listener
 * that field holds at that moment. The listener reads the token fields, and
 * fillParamsWithAccessToken reports them as plugin info on code 109; errors go to code 101.
 */
package com.tencent.gcloud.msdk.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.gcloud.msdk.QQAgent;
import com.tencent.gcloud.msdk.QQLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.core.login.LoginInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLogin implements LoginInterface {
    private final String MSDK_QQ_LOGIN_REPORT_TYPE = "QQLogin";
    /**
     * Application context used for Tencent.createInstance and for logout. It stays null if no
     * activity existed at construction.
     */
    private Context mCurCtx = null;
    /**
     * Stays null when construction found no activity. Login then fails with 17/13, and logout
     * skips the SDK call.
     */
    private Tencent mTencent = null;
    private List<String> mQQPermissionList = new ArrayList<>();
    /**
     * Replaced on each login and read by the result handler when the QQ result arrives, so the
     * most recent login's listener receives it.
     */
    private QQLoginListener mQQLoginListener = null;

    public QQLogin(String seqID) {
        MSDKLog.d("[ " + seqID + " ]  QQ Login initialize start ");
        if (MSDKPlatform.getActivity() != null) {
            this.mCurCtx = MSDKPlatform.getActivity().getApplicationContext();
            if (this.mTencent == null) {
                this.mTencent = Tencent.createInstance(QQAgent.getQQAppId(this.mCurCtx), this.mCurCtx);
            }
        } else {
            MSDKLog.e("[ " + seqID + "] must execute MSDKPlatform.initialize() first !!!");
        }
        // The plugin report runs even when initialization found no activity.
        IT.reportPlugin("5.6.000.5820", "QQ", "3.3.5", seqID, null);
    }

    @Override
    public void login(MSDKLoginParams params) {
        MSDKLog.d("[ " + params.seqID + " ] methodID : " + params.methodID + ", login with permissions : " + params.permissions + ", extra : " + params.extraJson);
        if (this.mTencent == null) {
            MSDKLog.e("[ " + params.seqID + " ] mTencent is null, initialize failed");
            IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 17, 13, "make sure QQ_APP_ID in 'assets/MSDKConfig.ini'"), params.seqID);
            return;
        }
        Activity curActivity = MSDKPlatform.getActivity();
        if (curActivity == null) {
            MSDKLog.e("[ " + params.seqID + "] must execute MSDKPlatform.initialize() first !!!");
            IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 17, 17, "current activity is null"), params.seqID);
            return;
        }
        String permissions = params.permissions;
        // With no permissions, QQ login asks only for get_simple_userinfo.
        if (IT.isEmpty(permissions)) {
            permissions = "get_simple_userinfo";
        }
        MSDKLog.d("[ " + params.seqID + " ] QQLogin with QQ permissions : " + permissions);
        setQQLoginCallback(params.seqID);
        // Observer ID 101 is the callback code used by the listener's error path. Request code 1
        // is handed to QQAgent.QQListener.
        this.mQQLoginListener = new QQLoginListener(1, params.seqID, params.methodID, 101);
        // clear any previous session before starting a new login
        this.mTencent.setOpenId("");
        this.mTencent.setAccessToken("", "0");
        MSDKLog.d("[ " + params.seqID + " ] Tencent qq login is start ");
        this.mTencent.login(curActivity, permissions, this.mQQLoginListener);
        IT.reportLog(MSDK_QQ_LOGIN_REPORT_TYPE, params.seqID, "{\"method\":\"login\"}");
    }

    /**
     * Success is reported on code 108 even when mTencent is null.
     */
    @Override
    public void logout(MSDKBaseParams params) {
        if (this.mTencent != null) {
            this.mTencent.logout(this.mCurCtx);
        }
        MSDKLog.d("[ " + params.seqID + " ] logout success");
        IT.onPluginRetCallback(108, new MSDKRet(117, 0), params.seqID);
        IT.reportLog(MSDK_QQ_LOGIN_REPORT_TYPE, params.seqID, "{\"method\":\"logout\"}");
    }

    /**
     * Packs openid, access_token and pay_token into the plugin data JSON for channel "QQ"
     * (channelID 2) and sets the openid, then reports it on code 109.
     */
    private void fillParamsWithAccessToken(int methodID, String seqID, String token, String openid, String pay_token) {
        MSDKLoginPluginInfo pluginInfo = new MSDKLoginPluginInfo(methodID);
        pluginInfo.channel = "QQ";
        pluginInfo.channelID = 2;
        pluginInfo.channelOpenID = openid;
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("openid", openid);
            jsonData.put("access_token", token);
            jsonData.put("pay_token", pay_token);
            pluginInfo.pluginData = jsonData.toString();
        } catch (JSONException jex) {
            MSDKLog.e("[ " + seqID + " ] QQ login json op error : " + jex.getMessage());
        }
        MSDKLog.d("[ " + seqID + " ] QQ login, methodID : " + methodID + ", pluginResult : " + pluginInfo.toString());
        IT.onPluginRetCallback(109, pluginInfo, seqID);
    }

    private void setQQLoginCallback(final String seqID) {
        MSDKLog.d("[ " + seqID + " ] setQQLoginCallback is start");
        QQLifeCycleObserver.mQQMessageQueue.put(QQLifeCycleObserver.QQ_LOGIN_CALLBACK, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                MSDKLog.d("[ " + seqID + " ] setQQLoginCallback onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                // 11101 is the request code used by the QQ SDK for login
                if (requestCode == 11101) {
                    QQLifeCycleObserver.mQQMessageQueue.delete(QQLifeCycleObserver.QQ_LOGIN_CALLBACK);
                    Tencent.onActivityResultData(requestCode, resultCode, data, QQLogin.this.mQQLoginListener);
                }
            }

            @Override
            public void onDestroy() {
                MSDKLog.d("[ " + seqID + " ] setQQLoginCallback onDestroy");
                // A login result deletes this handler in onActivityResult. So resources are
                // released only when the activity is destroyed while the handler is still
                // registered.
                if (QQLogin.this.mTencent != null && QQLifeCycleObserver.mQQMessageQueue.get(QQLifeCycleObserver.QQ_LOGIN_CALLBACK) != null) {
                    QQLogin.this.mTencent.releaseResource();
                }
            }
        });
    }

    /**
     * Carries the methodID, seqID and observerID of one login so its response can be reported
     * against them.
     */
    private class QQLoginListener extends QQAgent.QQListener {
        private QQLoginListener(int requestCode, String seqID, int methodID, int observerID) {
            super(requestCode, seqID, methodID, observerID);
        }

        @Override
        protected void doReceiveData(JSONObject jsonData) {
            MSDKLog.d("[ " + this.seqID + " ] doReceiveData, jsonData keys : " + jsonData.names());
            try {
                // getString throws when any of the four keys is missing. The catch then reports
                // 9999/11 on the observer ID.
                String expires = jsonData.getString("expires_in");
                String accessToken = jsonData.getString("access_token");
                String openId = jsonData.getString("openid");
                String pay_token = jsonData.getString("pay_token");
                // Token and openid are stored in the SDK only when token, expiry and openid are
                // all non-empty. The plugin info below is reported in either case.
                if (IT.isNonEmpty(accessToken) && IT.isNonEmpty(expires) && IT.isNonEmpty(openId)) {
                    QQLogin.this.mTencent.setAccessToken(accessToken, expires);
                    QQLogin.this.mTencent.setOpenId(openId);
                }
                // The log shows only whether a token exists, masking it as ***.
                MSDKLog.d("[ " + this.seqID + " ] token : " + (IT.isNonEmpty(accessToken) ? "***" : "empty") + ", expires : " + expires + ", openid : " + openId);
                QQLogin.this.fillParamsWithAccessToken(this.methodID, this.seqID, accessToken, openId, pay_token);
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                MSDKLog.e("[ " + this.seqID + " ] get key from json error, message : " + errorMessage);
                IT.onPluginRetCallback(this.observerID, new MSDKLoginRet(this.methodID, 9999, "QQ login error when get key from doReceiveData jsonData", 11, errorMessage), this.seqID);
            }
        }
    }
}
