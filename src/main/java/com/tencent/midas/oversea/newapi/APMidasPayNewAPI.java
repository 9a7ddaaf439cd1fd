package com.tencent.midas.oversea.newapi;

import android.app.Activity;
import android.content.Intent;

import com.tencent.midas.oversea.business.pay.APPayBaseChannel;
import com.tencent.midas.oversea.business.payhub.gwallet.APPay;
import com.tencent.midas.oversea.comm.GlobalData;
import com.tencent.midas.oversea.newapi.params.BillingFlowParams;

/**
 * The game's pay entry: init after login, pay with the game's activity (Google Play channel), and
 * forward that activity's onActivityResult here.
 */
public class APMidasPayNewAPI {
    private static final APMidasPayNewAPI instance = new APMidasPayNewAPI();

    /** The game's result: 0 paid and delivered, else the unified error code, with the text to show. */
    public interface IAPMidasPayCallback {
        void onPayResult(int resultCode, String resultMsg);
    }

    private boolean logEnable;
    private APPayBaseChannel channel;

    public static APMidasPayNewAPI singleton() {
        return instance;
    }

    /** env: "test" (sandbox) or "release" */
    public void init(String openID, String sessionID, String env) {
        GlobalData.singleton().openID = openID;
        GlobalData.singleton().sessionID = sessionID;
        GlobalData.singleton().env = env;
    }

    public void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public void pay(Activity activity, BillingFlowParams params, IAPMidasPayCallback callback) {
        channel = new APPay();
        channel.start(activity, params, callback);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return channel != null && channel.handleActivityResult(requestCode, resultCode, data);
    }

    public void onPayFinished(APPayBaseChannel finished) {
        if (channel == finished) {
            channel = null;
        }
    }
}
