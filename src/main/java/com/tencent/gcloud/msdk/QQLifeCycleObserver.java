/*
 * Bridges Android activity callbacks to QQ handlers, and turns QQ launch data into login-plugin
 * JSON. Handlers are kept in a static SparseArray that every instance shares and that other code
 * fills. onActivityResult and onDestroy loop over that array; the other lifecycle callbacks do
 * nothing. makeLoginWakeupRet is independent of the array and works only on its JSON argument.
 */
package com.tencent.gcloud.msdk;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.tencent.gcloud.msdk.api.login.MSDKLoginPluginInfo;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.core.interfaces.ILifeCycle;
import com.tencent.gcloud.msdk.core.interfaces.IWakeup;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLifeCycleObserver implements ILifeCycle, IWakeup {
    public static final int QQ_LOGIN_CALLBACK = 1;
    public static final int QQ_FRIEND_CALLBACK = 2;
    /**
     * Shared by all instances and filled elsewhere. SparseArray iterates in ascending key order,
     * and null values are skipped by the loops below.
     */
    public static SparseArray<IActivityEventHandler> mQQMessageQueue = new SparseArray<IActivityEventHandler>();
    public static final String PARAMS = "params";

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    /**
     * Every registered handler receives every result whatever the requestCode, so each handler has
     * to filter for its own request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MSDKLog.d("onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode + ", mQQMessageQueue.size() : " + mQQMessageQueue.size());
        for (int i = 0; i < mQQMessageQueue.size(); i++) {
            IActivityEventHandler handler = mQQMessageQueue.valueAt(i);
            if (handler != null) {
                handler.onActivityResult(requestCode, resultCode, data);
            }
        }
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

    /**
     * Handlers are told about the destroy, but none are removed from the shared array here.
     */
    @Override
    public void onDestroy() {
        MSDKLog.d("onDestroy, mQQMessageQueue.size() : " + mQQMessageQueue.size());
        for (int i = 0; i < mQQMessageQueue.size(); i++) {
            IActivityEventHandler handler = mQQMessageQueue.valueAt(i);
            if (handler != null) {
                handler.onDestroy();
            }
        }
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
     * Returns null when the input is not valid JSON, when "platform" is not "qq_m", or when any
     * key it reads is missing. For example,
     * {"platform":"qq_m","openid":"A","atoken":"t","ptoken":"p","gamedata":"g"} gives channel
     * "QQ", channelID 2, and pluginData {"openid":"A","access_token":"t","pay_token":"p"}.
     */
    public String makeLoginWakeupRet(String openIDInfo) {
        MSDKLog.d("makeLoginWakeupRet start");

        try {
            JSONObject json = new JSONObject(openIDInfo);

            // A missing "platform" key makes get throw JSONException, which the catch turns into
            // null. A non-string value never equals "qq_m".
            if (!json.get("platform").equals("qq_m")) {
                MSDKLog.e("QQ Launch data : " + openIDInfo + ", platform is not qq_m");
                return null;
            }

            MSDKLoginPluginInfo msdkloginPluginInfo = new MSDKLoginPluginInfo();
            msdkloginPluginInfo.channel = "QQ";
            msdkloginPluginInfo.channelID = 2;
            msdkloginPluginInfo.channelOpenID = json.getString("openid");

            JSONObject jsonInfo = new JSONObject();
            // The input keys atoken and ptoken are renamed to access_token and pay_token in the
            // plugin data.
            jsonInfo.put("openid", json.get("openid"));
            jsonInfo.put("access_token", json.get("atoken"));
            jsonInfo.put("pay_token", json.get("ptoken"));
            msdkloginPluginInfo.pluginData = jsonInfo.toString();

            JSONObject jsonObject = new JSONObject();
            // The whole input is stored as one escaped string, not as a nested object, next to the
            // value of "gamedata".
            jsonObject.put(PARAMS, openIDInfo);
            jsonObject.put("game_data", json.get("gamedata"));
            msdkloginPluginInfo.extraJson = jsonObject.toString();

            return msdkloginPluginInfo.toJSONString();
        } catch (JSONException e) {
            MSDKLog.e("QQ makeLoginWakeupRet json op error : "  + e.getMessage());
            return null;
        }
    }
}
