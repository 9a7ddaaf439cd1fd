/*
 * Implements the lifecycle and wakeup interfaces for WeChat, but every lifecycle callback is
 * empty. The only working method, makeLoginWakeupRet, turns wakeup JSON into login-plugin JSON. It
 * returns null for a platform other than "WeChat", for malformed JSON, or when a key it reads is
 * missing.
 */
package com.tencent.gcloud.msdk;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.core.interfaces.IWakeup;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatLifeCycleObserver implements ILifeCycle, IWakeup {

    /**
     * "openid" and "platform" are the same extra names that WeChatAgentActivity puts on its wakeup
     * intent.
     */
    public static final String MSDK_WAKEUP_OPENID = "openid";
    public static final String MSDK_WAKEUP_PLATFORM = "platform";
    public static final String MSDK_WAKEUP_GAME_DATA = "game_data";

    public static final String PARAMS = "params";

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    /**
     * For example, {"platform":"WeChat","openid":"A","_wxobject_message_ext":"x"} gives channel
     * "WeChat", channelID 1, empty pluginData, and extraJson {"params":"<input>","game_data":"x"}.
     */
    public String makeLoginWakeupRet(String openIDInfo) {
        MSDKLog.d("makeLoginWakeupRet start");
        try {
            JSONObject json = new JSONObject(openIDInfo);

            if (json.get(MSDK_WAKEUP_PLATFORM).equals("WeChat")) {

                MSDKLoginPluginInfo msdkloginPluginInfo = new MSDKLoginPluginInfo();
                msdkloginPluginInfo.channel = "WeChat";
                msdkloginPluginInfo.channelID = 1;
                msdkloginPluginInfo.pluginData = "";
                msdkloginPluginInfo.channelOpenID = json.getString(MSDK_WAKEUP_OPENID);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put(PARAMS, openIDInfo);
                // If "_wxobject_message_ext" is absent, get throws. The catch then logs the error
                // and the method returns null, even though the platform matched.
                jsonObject.put(MSDK_WAKEUP_GAME_DATA, json.get("_wxobject_message_ext"));
                msdkloginPluginInfo.extraJson = jsonObject.toString();

                return msdkloginPluginInfo.toJSONString();
            }
        } catch (JSONException e) {
            MSDKLog.e(e.getMessage());
        }

        return null;
    }

}
