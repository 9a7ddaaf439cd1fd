/*
 * Runs LINE sign-in for the MSDK login plugin layer and reports each outcome through
 * IT.onPluginRetCallback. The constructor takes a shared LineApiClient from LineUtil. Login checks
 * the Android version and the client, turns the permission string into LINE scopes, registers a
 * one-shot activity-result handler under key 1 in LineLifeCycleObserver's queue, then launches
 * LINE's login activity. That handler later decodes the result and reports either plugin info
 * holding the access token on code 109 or an error on code 101. Logout runs the client's logout on
 * a worker thread and reports on code 108.
 */
package com.tencent.gcloud.msdk.login;

import android.content.Intent;
import android.os.Build;

import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.tencent.gcloud.msdk.LineLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKBaseParams;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.login.MSDKLoginParams;
import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.common.LineUtil;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.core.login.LoginInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class LineLogin implements LoginInterface {
    private final String LINE_LOGIN_REPORT_TYPE = "LineLogin";
    private final int LINE_LOGIN_REQUEST_CODE = 14;
    /**
     * Set by the constructor from LineUtil. A null value means LINE initialization produced no
     * client, and login and logout then fail with 17/13.
     */
    private LineApiClient lineApiClient;

    /**
     * Initializes LineUtil for this sequence ID and copies its client reference. A null client is
     * not treated as an error here; login and logout check for it later.
     */
    public LineLogin(String seqID) {
        MSDKLog.d("[ " + seqID + "] LineLogin initialize start ");
        if (this.lineApiClient == null) {
            LineUtil.initialize(seqID);
            this.lineApiClient = LineUtil.lineApiClient;
        }
    }

    /**
     * Each early exit reports on code 101 with the methodID. When the activity launches, the
     * result arrives later through the handler installed by setLineLoginCallback.
     */
    @Override
    public void login(MSDKLoginParams params) {
        List<Scope> scopeList;
        MSDKLog.d("[ " + params.seqID + " ] methodID : " + params.methodID + ", Line login with permissions : " + params.permissions + ", extra : " + params.extraJson);
        // The Android version gate applies only when LineUtil enables it. Below API 17 (Android
        // 4.2), login fails with -1/-1 without touching the client.
        if (LineUtil.checkSDKVersionIsEnable()) {
            MSDKLog.d("[ " + params.seqID + " ] LINE_CHECK_SDK_VERSION_ENABLE is 1 ");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                MSDKLog.d("[ " + params.seqID + " ] line login need android os >= 4.2 !");
                IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, -1, -1), params.seqID);
                return;
            }
        } else {
            MSDKLog.d("[ " + params.seqID + " ] LINE_CHECK_SDK_VERSION_ENABLE is 0 ");
        }
        if (this.lineApiClient == null) {
            IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 17, 13, "make sure LINE_CHANNEL_ID in 'assets/MSDKConfig.ini'"), params.seqID);
            return;
        }
        // Registered before the login activity starts so a handler is waiting for its result. The
        // handler keeps the seqID and methodID captured here.
        setLineLoginCallback(params.seqID, params.methodID);
        // With no permissions, the scopes default to PROFILE and OPENID_CONNECT.
        if (IT.isEmpty(params.permissions)) {
            scopeList = new ArrayList<>();
            scopeList.add(Scope.PROFILE);
            scopeList.add(Scope.OPENID_CONNECT);
        } else {
            // A string such as "profile,openid" splits into two names for
            // Scope.convertToScopeList. Entries are not trimmed, so "profile, openid" passes "
            // openid" with its leading space.
            String[] permission = params.permissions.split(",");
            List<String> permissionList = new ArrayList<>();
            Collections.addAll(permissionList, permission);
            try {
                scopeList = Scope.convertToScopeList(permissionList);
            } catch (Exception e) {
                MSDKLog.e("[ " + params.seqID + " ] catch exception : " + e.getMessage());
                // A conversion failure reports 1000/1000 with the exception message and returns
                // before any activity is launched.
                IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 1000, 1000, "catch excption : " + e.getMessage()), params.seqID);
                return;
            }
        }
        try {
            LineAuthenticationParams.Builder authenticationParamsBuilder = new LineAuthenticationParams.Builder().scopes(scopeList);
            MSDKLog.d("[ " + params.seqID + " ] lineLogin with permission : " + params.permissions);
            // The intent targets the current MSDKPlatform activity and the configured channel ID.
            // Any exception while building or launching it reports 9999 on code 101.
            Intent loginIntent = LineLoginApi.getLoginIntent(MSDKPlatform.getActivity(), LineUtil.getLineChannelID(), authenticationParamsBuilder.build());
            // the result comes back through setLineLoginCallback with request code 14
            MSDKPlatform.getActivity().startActivityForResult(loginIntent, LINE_LOGIN_REQUEST_CODE);
        } catch (Exception er) {
            MSDKLog.e("[ " + params.seqID + " ] loginWithPermissions error, Exception : " + er.getMessage());
            IT.onPluginRetCallback(101, new MSDKLoginRet(params.methodID, 9999, "line error occur", 1000, er.getMessage()), params.seqID);
        }
        // The report is logged after a launch attempt whether or not it threw, but not after the
        // earlier returns.
        IT.reportLog(LINE_LOGIN_REPORT_TYPE, params.seqID, "{\"method\":\"login\"}");
    }

    /**
     * Runs the same version and client checks as login, but reports them on code 108.
     */
    @Override
    public void logout(final MSDKBaseParams params) {
        if (LineUtil.checkSDKVersionIsEnable()) {
            MSDKLog.d("[ " + params.seqID + " ] LINE_CHECK_SDK_VERSION_ENABLE is 1 ");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                MSDKLog.d("[ " + params.seqID + " ] line login need android os >= 4.2 !");
                IT.onPluginRetCallback(108, new MSDKLoginRet(params.methodID, -1, -1), params.seqID);
                return;
            }
        } else {
            MSDKLog.d("[ " + params.seqID + " ] LINE_CHECK_SDK_VERSION_ENABLE is 0 ");
        }
        if (this.lineApiClient == null) {
            IT.onPluginRetCallback(108, new MSDKLoginRet(params.methodID, 17, 13, "make sure LINE_CHANNEL_ID in 'assets/MSDKConfig.ini'"), params.seqID);
        } else {
            // logout is a network call, so it runs off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Success (117, 0) is reported once logout() returns. Its return value is not
                    // inspected, and the callback fires from this worker thread.
                    LineLogin.this.lineApiClient.logout();
                    IT.onPluginRetCallback(108, new MSDKRet(117, 0), params.seqID);
                    MSDKLog.d("[ " + params.seqID + " ] Line logout success");
                }
            }).start();
        }
    }

    private void setLineLoginCallback(final String seqID, final int methodId) {
        MSDKLog.d("[ " + seqID + " ] setLineLoginCallback is start");
        LineLifeCycleObserver.mActivityMessageQueue.put(1, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                MSDKLog.d("[ " + seqID + " ] setLineLoginCallback onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                // Results with other request codes leave the handler in place. A matching result
                // removes the handler first, so it fires only once.
                if (requestCode == LINE_LOGIN_REQUEST_CODE) {
                    LineLifeCycleObserver.mActivityMessageQueue.delete(1);
                    LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
                    // SUCCESS reports plugin info on code 109, CANCEL reports 2, and any other
                    // response code reports 9999. Both error cases pass the response code's enum
                    // ordinal as the second code.
                    switch (result.getResponseCode()) {
                        case SUCCESS: {
                            MSDKLoginPluginInfo pluginInfo = new MSDKLoginPluginInfo(methodId);
                            pluginInfo.channel = "Line";
                            pluginInfo.channelID = 14;
                            JSONObject jsonData = new JSONObject();
                            try {
                                // Any exception while reading the credential or token, or while
                                // writing the JSON, turns the success into a 1000/1000 error on
                                // code 101.
                                jsonData.put("access_token", result.getLineCredential().getAccessToken().getTokenString());
                                pluginInfo.pluginData = jsonData.toString();
                            } catch (Exception e) {
                                MSDKLog.e("[ " + seqID + " ] catch exception : " + e.getMessage());
                                IT.onPluginRetCallback(101, new MSDKLoginRet(methodId, 1000, 1000, "catch excption : " + e.getMessage()), seqID);
                                return;
                            }
                            MSDKLog.d("[ " + seqID + " ] pluginResult = " + pluginInfo.toString());
                            IT.onPluginRetCallback(109, pluginInfo, seqID);
                            break;
                        }
                        case CANCEL:
                            MSDKLog.d("[ " + seqID + " ] Line Login Cancel by user");
                            IT.onPluginRetCallback(101, new MSDKLoginRet(methodId, 2, result.getResponseCode().ordinal(), "line login canceled "), seqID);
                            break;
                        default:
                            MSDKLog.d("[ " + seqID + " ] An authentication agent error occurred.");
                            IT.onPluginRetCallback(101, new MSDKLoginRet(methodId, 9999, result.getResponseCode().ordinal(), "An authentication agent error occurred. "), seqID);
                            break;
                    }
                }
            }

            // Only removes the handler. No login result is reported if the activity is destroyed
            // before LINE answers.
            @Override
            public void onDestroy() {
                MSDKLog.d("[ " + seqID + " ] setLineLoginCallback onDestroy");
                LineLifeCycleObserver.mActivityMessageQueue.delete(1);
            }
        });
    }
}
