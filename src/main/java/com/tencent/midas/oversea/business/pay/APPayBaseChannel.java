/*
 * Drives one payment through a channel's stages as messages on a main-thread handler. start builds
 * the model, view and handler, then calls init, and each subclass stage reports back by sending a
 * message whose what code picks the next step in onStage. Order and delivery requests go to the
 * payment server on a worker thread, and the JSON answer (null on any failure) comes back on the
 * same handler as MSG_ORDER or MSG_PROVIDE. finish disposes the handler, tells APMidasPayNewAPI
 * the channel is done and passes the code and text to the game's callback; after that, every later
 * message is dropped.
 */
package com.tencent.midas.oversea.business.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.midas.comm.APLog;
import com.tencent.midas.oversea.comm.GlobalData;
import com.tencent.midas.oversea.data.APPayInfo;
import com.tencent.midas.oversea.data.APPayReceipt;
import com.tencent.midas.oversea.newapi.APMidasPayNewAPI;
import com.tencent.midas.oversea.newapi.params.BillingFlowParams;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A pay channel's stages: init → (3019) prePay → (3021) order from the payment server → pay →
 * (3030) delivery by the payment server → postPay → (3028) the game's success. Every other message
 * a channel sends ends the payment with its code (arg1) and text (obj).
 */
public abstract class APPayBaseChannel {
    private static final String TAG = "APPayBaseChannel";
    /**
     * Internal what codes for the server answers; they share onStage's switch with the channel's
     * 30xx codes, so a channel message with what 1 or 2 would be handled as a server answer.
     */
    private static final int MSG_ORDER = 1;
    private static final int MSG_PROVIDE = 2;

    /**
     * Replaced on each start; subclasses read the request and bill number from the model and the
     * activity from the view.
     */
    protected APPayModel mModel;
    protected APPayView mView;
    /**
     * Subclasses send their stage messages through this handler; it is null until start runs.
     */
    protected Handler UIHandler;

    private APMidasPayNewAPI.IAPMidasPayCallback mCallback;
    /**
     * Set only after a successful server delivery; on the path where the channel delivers itself
     * it stays null, so 3028 reports an empty string.
     */
    private JSONObject mResult;
    /**
     * Set by dispose; the handler then drops every message, including a server answer that arrives
     * after the payment ended.
     */
    private boolean mFinished;

    public abstract void init();

    public abstract void prePay();

    public abstract void pay(Activity activity, JSONObject orderInfo);

    public abstract void postPay();

    /** true: the SDK has the payment server deliver the goods before postPay. */
    protected abstract boolean isSdkProvide();

    protected abstract boolean needShowSucc();

    /** "inapp" or "subs" */
    protected abstract String getProductType();

    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Called with null after a successful delivery; the object it returns becomes the success text
     * sent to the game at 3028.
     */
    protected abstract JSONObject addChannelExtra(JSONObject openApiParams);

    /**
     * Must run before any stage sends a message; the handler is created here, and init's 3019
     * message leads to prePay.
     */
    public void start(Activity activity, BillingFlowParams request, APMidasPayNewAPI.IAPMidasPayCallback callback) {
        mModel = new APPayModel(request);
        mView = new APPayView(activity);
        mCallback = callback;
        // Bound to the main looper, so onStage and every stage method run on the main thread, even
        // when the message comes from post's worker thread.
        UIHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (!mFinished) {
                    onStage(msg);
                }
            }
        };
        init();
    }

    public void dispose() {
        mFinished = true;
        if (UIHandler != null) {
            // Removes queued messages; a post thread that is still running sends its answer later,
            // and the mFinished guard drops it.
            UIHandler.removeCallbacksAndMessages(null);
        }
    }

    private void onStage(Message msg) {
        switch (msg.what) {
            case 3019:
                prePay();
                break;
            case 3021:
                APPayInfo info = (APPayInfo) msg.obj;
                // Order body: the session from GlobalData, the requested product, the channel's
                // product type, and the currency and amount that prePay sent in msg.obj.
                JSONObject order = new JSONObject();
                try {
                    order.put("openid", GlobalData.singleton().openID);
                    order.put("session_id", GlobalData.singleton().sessionID);
                    order.put("productid", mModel.getRequest().getProductID());
                    order.put("type", getProductType());
                    order.put("currency", info.currency);
                    order.put("amount", info.amount);
                } catch (Exception e) {
                    APLog.e(TAG, "order params: " + e);
                }
                post("order", order, MSG_ORDER);
                break;
            case MSG_ORDER:
                JSONObject ret = (JSONObject) msg.obj;
                // A null answer means the request or JSON parse failed in post. A missing or
                // nonzero ret fails with the server's msg, e.g. {"ret":1,"msg":"x"} gives
                // finish(-2000, "x").
                if (ret == null || ret.optInt("ret", -1) != 0) {
                    finish(-2000, ret == null ? "order failed" : ret.optString("msg"));
                } else {
                    // The bill number is kept for the delivery request, and the whole order answer
                    // is passed to pay as orderInfo.
                    mModel.billNo = ret.optString("billno");
                    pay(mView.getActivity(), ret);
                }
                break;
            case 3030:
                // When the channel delivers by itself, 3030 goes straight to postPay with no
                // server call.
                if (!isSdkProvide()) {
                    postPay();
                    break;
                }
                APPayReceipt receipt = (APPayReceipt) msg.obj;
                JSONObject provide = new JSONObject();
                try {
                    provide.put("billno", mModel.getBillNo());
                    provide.put("openid", GlobalData.singleton().openID);
                    provide.put("receipt", receipt.receipt);
                    provide.put("receipt_sig", receipt.receipt_sig);
                    provide.put("sku", receipt.sku);
                } catch (Exception e) {
                    APLog.e(TAG, "provide params: " + e);
                }
                post("provide", provide, MSG_PROVIDE);
                break;
            case MSG_PROVIDE:
                JSONObject provided = (JSONObject) msg.obj;
                if (provided == null || provided.optInt("ret", -1) != 0) {
                    finish(-2000, provided == null ? "provide failed" : provided.optString("msg"));
                } else {
                    // Keeps the server's answer in the model for the channel; postPay's 3028 then
                    // reports mResult.
                    mModel.provideSdkRet = provided.toString();
                    mResult = addChannelExtra(null);
                    postPay();
                }
                break;
            case 3028:
                finish(0, mResult == null ? "" : mResult.toString());
                break;
            default:
                // 3017 cancel, 3020 init, 3022 prepay, 3029 postpay and 3031 pay failures
                finish(msg.arg1 != 0 ? msg.arg1 : -2000, msg.obj == null ? "" : msg.obj.toString());
                break;
        }
    }

    /**
     * Disposes first, so that no further message reaches onStage, before the payment hub and the
     * game's callback are told.
     */
    private void finish(int code, String msg) {
        APLog.i(TAG, "pay result: " + code + " " + msg);
        dispose();
        APMidasPayNewAPI.singleton().onPayFinished(this);
        if (mCallback != null) {
            mCallback.onPayResult(code, msg);
        }
    }

    /** Posts JSON to the payment server (base URL: system property midas.server) off the main thread. */
    private void post(final String path, final JSONObject body, final int what) {
        final String url = System.getProperty("midas.server", "http://127.0.0.1") + "/midas/" + path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject ret = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes("UTF-8"));
                    os.close();
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    // Reads until read returns -1 at end of stream.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    in.close();
                    // A body that is not JSON throws here, and ret stays null.
                    ret = new JSONObject(out.toString("UTF-8"));
                } catch (Exception e) {
                    APLog.e(TAG, url + " failed: " + e);
                }
                // Sent in every case; a null obj tells onStage that the request failed.
                UIHandler.sendMessage(UIHandler.obtainMessage(what, ret));
            }
        }).start();
    }
}
