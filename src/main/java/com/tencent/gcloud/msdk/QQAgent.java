package com.tencent.gcloud.msdk;

import android.content.Context;

import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ's settings for the QQ plug-ins.
 */
public class QQAgent {
    public static final String QQ_APP_ID = "QQ_APP_ID";

    public static String getQQAppId(Context context) {
        return IT.getConfig(QQ_APP_ID, "");
    }

    /**
     * A QQ request's listener: a JSON answer goes to doReceiveData, an error ends in observerID
     * with 9999 and QQ's error code, a cancel with 2.
     */
    public static abstract class QQListener implements IUiListener {
        protected int requestCode;
        protected String seqID;
        protected int methodID;
        protected int observerID;

        protected QQListener(int requestCode, String seqID, int methodID, int observerID) {
            this.requestCode = requestCode;
            this.seqID = seqID;
            this.methodID = methodID;
            this.observerID = observerID;
        }

        protected abstract void doReceiveData(JSONObject jsonData);

        @Override
        public void onComplete(Object response) {
            MSDKLog.d("[ " + seqID + " ] QQ onComplete, requestCode : " + requestCode);
            // an answer that is not a JSON object carries none of the keys
            doReceiveData(response instanceof JSONObject ? (JSONObject) response : new JSONObject());
        }

        @Override
        public void onError(UiError error) {
            MSDKLog.e("[ " + seqID + " ] QQ onError, requestCode : " + requestCode + ", " + error);
            IT.onPluginRetCallback(observerID, new MSDKLoginRet(methodID, 9999, "QQ error occur", error.errorCode, error.errorMessage), seqID);
        }

        @Override
        public void onCancel() {
            MSDKLog.d("[ " + seqID + " ] QQ onCancel, requestCode : " + requestCode);
            IT.onPluginRetCallback(observerID, new MSDKLoginRet(methodID, 2, -1, "QQ canceled by user"), seqID);
        }
    }
}
