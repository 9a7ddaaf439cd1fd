/*
 * Runs Twitter sign-in through TwitterCore and TwitterAuthClient and reports results through
 * IT.onPluginRetCallback. Login first reuses an active session whose token has not expired.
 * Otherwise it registers an activity-result handler under key 1 of TwitterLifeCycleObserver's
 * queue and starts authorize, whose callback reports success or failure. fillParamsWithAccessToken
 * turns a token and secret into plugin info on code 109. Errors go to code 101, and logout clears
 * the active session and reports on code 108.
 */
package com.tencent.gcloud.msdk.login;

import android.content.Intent;

import com.tencent.gcloud.msdk.TwitterLifeCycleObserver;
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
import com.tencent.gcloud.msdk.twitter.MSDKTwitterTools;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class TwitterLogin implements LoginInterface {
    private final String TWITTER_LOGIN_REPORT_TYPE = "TwitterLogin";

    public TwitterLogin(String seqID) {
        MSDKLog.d("[ " + seqID + "] TwitterLogin initialize start ");
        MSDKTwitterTools.init(seqID);
    }

    @Override
    public void login(final MSDKLoginParams params) {
        MSDKLog.d("[ " + params.seqID + " ] methodID : " + params.methodID + ", Twitter login with permissions : " + params.permissions + ", extra : " + params.extraJson);
        // An active session with an unexpired token short-circuits the flow. Its token and secret
        // are reported at once, with no authorization UI and no report log.
        TwitterSession currentSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (currentSession != null) {
            TwitterAuthToken curToken = currentSession.getAuthToken();
            if (curToken != null && !curToken.isExpired()) {
                MSDKLog.d("[ " + params.seqID + " ] Twitter already login, return to refresh MSDK login data");
                fillParamsWithAccessToken(params.methodID, params.seqID, curToken.token, curToken.secret);
                return;
            }
        }
        // Each login gets its own auth client. The lifecycle handler and the authorize call share
        // it, so the result is forwarded to the client that started the flow.
        final TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
        TwitterLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            // set once the auth activity has reported back, so onDestroy does not report a failure
            private boolean bActivityCallbackFlag = false;

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                MSDKLog.d("[ " + params.seqID + " ] Twitter onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                // The client's own request code identifies its result. Forwarding lets the client
                // run the Callback passed to authorize, after which the handler is removed.
                if (requestCode == twitterAuthClient.getRequestCode()) {
                    this.bActivityCallbackFlag = true;
                    twitterAuthClient.onActivityResult(requestCode, resultCode, data);
                    TwitterLifeCycleObserver.mActivityMessageQueue.delete(1);
                }
            }

            // If the activity is destroyed before any matching result arrives, authorization is
            // cancelled and a 2/-1 failure is reported.
            @Override
            public void onDestroy() {
                MSDKLog.d("[ " + params.seqID + " ] Twitter lifecycle onDestroy");
                if (!this.bActivityCallbackFlag) {
                    twitterAuthClient.cancelAuthorize();
                    IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 2, "twitter error occur", -1, "activity destroyed with out twitter callback"), params.seqID);
                }
            }
        });
        // The handler is registered before authorize, so one is in place when the result comes
        // back.
        twitterAuthClient.authorize(MSDKPlatform.getActivity(), new Callback<TwitterSession>() {
            // A null result reports -2, and a missing session or token reports 11. Only a session
            // holding a token reaches fillParamsWithAccessToken.
            @Override
            public void success(Result<TwitterSession> result) {
                if (result == null) {
                    MSDKLog.e("[ " + params.seqID + " ] Twitter login callback result is null");
                    IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 9999, "Twitter error occur", -2, "Twitter login callback result is null"), params.seqID);
                    return;
                }
                Response response = result.response;
                MSDKLog.d("[ " + params.seqID + " ] Twitter onSuccess response : " + (response != null ? response.toString() : "NULL"));
                TwitterSession twitterSession = result.data;
                if (twitterSession != null) {
                    long userId = twitterSession.getUserId();
                    String userName = twitterSession.getUserName();
                    MSDKLog.d("[ " + params.seqID + " ] Twitter success data, userId : " + userId + ", userName : " + userName);
                    TwitterAuthToken sessionToken = twitterSession.getAuthToken();
                    if (sessionToken != null) {
                        TwitterLogin.this.fillParamsWithAccessToken(params.methodID, params.seqID, sessionToken.token, sessionToken.secret);
                        return;
                    }
                }
                MSDKLog.e("[ " + params.seqID + " ] Twitter login success, but return data TwitterSession | TwitterAuthToken error");
                IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 9999, "Twitter error occur", 11, "Twitter login success, but return data TwitterSession | TwitterAuthToken error"), params.seqID);
            }

            // Library failures report 9999 with -1 and the exception message.
            @Override
            public void failure(TwitterException exception) {
                MSDKLog.e("[ " + params.seqID + " ] Twitter login failure, exception : " + exception.getMessage());
                IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 9999, "Twitter error occur", -1, "Twitter login failure, exception : " + exception.getMessage()), params.seqID);
            }
        });
        // Logged once authorize has been called, but not on the reused-session path.
        IT.reportLog(TWITTER_LOGIN_REPORT_TYPE, params.seqID, "{\"method\":\"login\"}");
    }

    @Override
    public void logout(MSDKBaseParams params) {
        // Clears only the active Twitter session, then reports success on code 108
        // unconditionally.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        MSDKLog.d("[ " + params.seqID + " ] Twitter logout success");
        IT.onPluginRetCallback(108, new MSDKRet(117, 0), params.seqID);
        IT.reportLog(TWITTER_LOGIN_REPORT_TYPE, params.seqID, "{\"method\":\"logout\"}");
    }

    /**
     * Writes oauth_token and oauth_secret into the plugin data JSON, using the channel name and ID
     * from MSDKTwitterTools, then reports it on code 109.
     */
    private void fillParamsWithAccessToken(int methodID, String seqID, String oauth_token, String oauth_secret) {
        MSDKLoginPluginInfo pluginInfo = new MSDKLoginPluginInfo(methodID);
        pluginInfo.channel = MSDKTwitterTools.TWITTER_CHANNEL;
        pluginInfo.channelID = MSDKTwitterTools.TWITTER_CHANNEL_ID;
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("oauth_token", oauth_token);
            jsonData.put("oauth_secret", oauth_secret);
            pluginInfo.pluginData = jsonData.toString();
        } catch (JSONException jex) {
            MSDKLog.e("[ " + seqID + " ] Twitter login json op error : " + jex.getMessage());
        }
        MSDKLog.d("[ " + seqID + " ] Twitter methodID : " + methodID + ", pluginResult : " + pluginInfo.toString());
        IT.onPluginRetCallback(109, pluginInfo, seqID);
    }
}
