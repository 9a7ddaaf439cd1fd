/*
 * Drives one in-app purchase through the billing helper as a payment channel: init builds the
 * helper and starts its asynchronous setup, prePay queries inventory for the requested product,
 * pay launches the purchase flow, and postPay consumes one-time items. Each step's outcome comes
 * back through the listener callbacks implemented here, which turn it into a numbered message on
 * the base class's UI handler and a report record. The stages must run in that order because later
 * ones read state that earlier callbacks leave behind: the helper's setup flag, the SKU details
 * captured by the inventory query, and the purchase stored when the flow succeeds. The product
 * type, chosen from the request's auto-pay flag, picks the subscription or one-time path at each
 * stage.
 */
package com.tencent.midas.oversea.business.payhub.gwallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.midas.comm.APLog;
import com.tencent.midas.oversea.business.pay.APPayBaseChannel;
import com.tencent.midas.oversea.comm.APBase64;
import com.tencent.midas.oversea.comm.APCommMethod;
import com.tencent.midas.oversea.comm.APDataReportManager;
import com.tencent.midas.oversea.comm.APTools;
import com.tencent.midas.oversea.comm.GlobalData;
import com.tencent.midas.oversea.comm.MTimer;
import com.tencent.midas.oversea.data.APPayInfo;
import com.tencent.midas.oversea.data.APPayReceipt;
import com.tencent.midas.oversea.newapi.APMidasPayNewAPI;
import com.tencent.midas.oversea.newapi.params.BillingFlowParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements all four helper listener interfaces, so this one object receives the setup,
 * inventory, purchase and consume results for the calls it starts.
 */
public class APPay extends APPayBaseChannel implements IabHelper.OnConsumeFinishedListener, IabHelper.OnIabPurchaseFinishedListener, IabHelper.OnIabSetupFinishedListener, IabHelper.QueryInventoryFinishedListener {

    public static final String TAG = "APPay";
    /**
     * Created in init and cleared in dispose; prePay and handleActivityResult check it for null
     * before use.
     */
    private IabHelper mHelper;
    /**
     * Set only by a successful purchase callback; postPay consumes it and addChannelExtra reads
     * its order id.
     */
    private Purchase mPurchase;
    /**
     * Filled when the inventory query finds the requested product; for subscriptions its prices go
     * into the developer payload, so it stays null if pay runs before a successful prePay.
     */
    private SkuDetails skuDetails = null;

    /** 商品类型 */
    private String mType = "inapp";

    /** 订阅标记 */
    private boolean isAutoPay = true;

    /** 商品id */
    private String productid = "";

    /** 玩家传入的类型 */
    private String midasType = "";

    @Override
    public void init()
    {
        BillingFlowParams request = mModel.getRequest();
        productid = request.getProductID();
        isAutoPay = request.isAutoPay();
        midasType = request.getType();

        // The auto-pay flag alone picks the type: true gives "subs", false gives "inapp",
        // regardless of midasType, which is only carried into report records.
        mType = isAutoPay ? "subs" : "inapp";
        APLog.i(TAG, "gw productId:" + productid + " productType: " + mType);
        mHelper = new IabHelper(mView.getActivity());

        mHelper.enableDebugLogging(APMidasPayNewAPI.singleton().isLogEnable());
        // Start setup. This is asynchronous and the specified listener will be called once setup completes.
        MTimer.start("gw_init");
        // Returns before setup completes; onIabSetupFinished receives the result and stops the
        // gw_init timer started just above.
        mHelper.startSetup(this);
    }

    @Override
    public void prePay()
    {
        // Guards against prePay before setup succeeded or after dispose; the query is skipped and
        // message 3022 carries a generic error tip.
        if (mHelper == null || !mHelper.mSetupDone)
        {
            String msg = APCommMethod.getStringId(mView.getActivity(), "unipay_pay_error_tip");
            sendMesUIH(3022, 0, msg);
            reportResult("prepayerr", msg);
            return;
        }

        ArrayList<String> moreSkus = null;
        ArrayList<String> moreSubs = null;
        // Exactly one of the two lists holds the product id and the other stays null, so only the
        // matching type is queried.
        if ("subs".equals(mType))
        {
            moreSubs = new ArrayList<>();
            moreSubs.add(productid);
        }else{
            moreSkus = new ArrayList<>();
            moreSkus.add(productid);
        }

        try {
            MTimer.start("gw_prepay");
            // The result arrives in onQueryInventoryFinished, which stops the gw_prepay timer
            // started just above.
            mHelper.queryInventoryAsync(true, moreSkus, moreSubs, this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            String msg = APCommMethod.getStringId(mView.getActivity(), "unipay_pay_error_tip");
            sendMesUIH(3022, 0, msg);
            reportResult("prepayerr", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void pay(Activity activity, JSONObject object)
    {
        String msg = "";

        // A null pay info or an empty channel_key both stop here, before any purchase flow starts,
        // with message 3031.
        if(object == null)
        {
            msg = APCommMethod.getStringId(activity, "unipay_pay_error_tip");
            sendMesUIH(3031, 0, msg);
            reportResult("payerr", "pay info is null");
            return;
        }

        String publicKey = object.optString("channel_key");
        if (TextUtils.isEmpty(publicKey)) {
            msg = APCommMethod.getStringId(activity, "unipay_pay_error_tip");
            sendMesUIH(3031, 0, msg);
            reportResult("payerr", "public key is empty");
            return;
        }

        try {
            MTimer.start("gw_pay");
            // gw_showdialog is started alongside gw_pay; both durations are reported when the
            // purchase callback fires.
            MTimer.start("gw_showdialog");

            // Both flows use request code 10001 and attach the payload built from the current
            // state plus the open id; any exception, not only the helper's busy exception, becomes
            // message 3031.
            if ("subs".equals(mType)) {
                mHelper.launchSubscriptionPurchaseFlow(activity, productid, 10001, this, createDeveloperPayLoad(), GlobalData.singleton().openID);
            } else {
                mHelper.launchPurchaseFlow(activity, productid, 10001, this, createDeveloperPayLoad(), GlobalData.singleton().openID);
            }
        }catch (Exception e){
            msg = APCommMethod.getStringId(activity, "unipay_pay_error_tip");
            sendMesUIH(3031, 0, msg);
            reportResult("payerr", e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void postPay() {
        // mType may have been replaced by the purchase's own item type in onIabPurchaseFinished.
        // Subscriptions skip consumption and report delivery success at once with a null payload,
        // while one-time items are consumed and answered in onConsumeFinished.
        if ("subs".equals(mType)) {
            //订阅类商品不用消耗
            sendMesUIH(3028, 0, null);
            // 通知发货是否成功
            reportResult("consumesucc", "");
        } else {
            try {
                MTimer.start("gw_postpay");
                mHelper.consumeAsync(mPurchase, this);
            } catch (IabHelper.IabAsyncInProgressException e) {
                sendMesUIH(3029, 0, "postpay exception.");
                reportResult("consumeerr", e.getMessage());
            }
        }
    }

    @Override
    protected boolean isSdkProvide() {
        return true;
    }

    @Override
    protected boolean needShowSucc() {
        return false;
    }

    @Override
    protected String getProductType()
    {
        // Returns the current type, which the purchase callback can overwrite with the purchased
        // item's type.
        return mType;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (mHelper != null) {
            // Forwards the result to the helper and returns its answer; with no helper the result
            // is still reported as handled by returning true.
            return mHelper.handleActivityResult(requestCode, resultCode, data);
        }
        reportResult("IabHelperNull", "");
        return true;
    }

    @Override
    protected JSONObject addChannelExtra(JSONObject openApiParams)
    {
        // A null argument yields a fresh object, so callers get a non-null result in every case.
        if (openApiParams == null){
            openApiParams = new JSONObject();
        }

        try {

            // The order id is added only once a purchase has succeeded and recorded one.
            if (mPurchase != null &&
                    !TextUtils.isEmpty(mPurchase.mOrderId)) {
                openApiParams.put("gwalletOrderId", mPurchase.mOrderId);
            }

            // The provider result is parsed as JSON; when it has a gw_subscription object, that
            // object's JSON text is Base64-encoded into subInfo. A parse failure, or
            // gw_subscription not being an object, is logged and the params collected so far are
            // returned.
            String provideSdkRet = mModel.getProvideSdkRet();
            if (!TextUtils.isEmpty(provideSdkRet))
            {
                JSONObject json = new JSONObject(provideSdkRet);
                if (json.has("gw_subscription"))
                {
                    String subStr = json.getJSONObject("gw_subscription").toString();
                    if (!TextUtils.isEmpty(subStr)) {
                        openApiParams.put("subInfo", APBase64.encode(subStr.getBytes()));
                    }
                }
            }
        } catch (JSONException e) {
            APLog.e(TAG, "addChannelExtra exception: " + e.getMessage());
        }

        return openApiParams;
    }

    @Override
    public void dispose() {
        // Base cleanup runs first; afterwards helper, purchase and SKU details are dropped, so a
        // later prePay finds no helper and reports an error.
        super.dispose();

        if(mHelper != null) {
            try {
                mHelper.dispose();
            } catch (IabHelper.IabAsyncInProgressException e) {
                // A busy helper during dispose is only logged; the reference is cleared either
                // way.
                APLogHelper.logException("sdk.oversea.gw.exception.dispose", e);
            }
            mHelper = null;
        }
        mPurchase = null;
        skuDetails = null;
    }

    /** 回调处理 */

    /**
     * Callback for setup process. This method is invoked
     * after the in-app billing is service has been setup.
     *
     * @param result
     */
    @Override
    public void onIabSetupFinished(IabResult result) {
        MTimer.stop("gw_init");
        // Failure sends 3020 with the unified code from gwUnifyErrCode and the text built by
        // gwErrMsg; success sends 3019. prePay depends on this setup having succeeded.
        if (!result.isSuccess()) {// Oh noes, there was a problem.
            int unifyCode = gwUnifyErrCode(result);
            String msg = gwErrMsg(result);
            sendMesUIH(3020, unifyCode, msg);
            reportResult("initerr", result.getMessage());
            reportTime("initerr", MTimer.duration("gw_init"));
        } else {
            sendMesUIH(3019, 0, null);
            reportResult("initsucc", "");
            reportTime("initsucc", MTimer.duration("gw_init"));
        }
    }

    /**
     * Listener that's called when we finish querying the items and subscriptions
     * we own
     *
     * @param result
     * @param inv
     */
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        MTimer.stop("gw_prepay");
        if (!result.isSuccess()) {
            // A failed query still sends 3021, the same type as a successful price lookup, but
            // with a placeholder currency and zero amounts.
            APPayInfo ret = new APPayInfo();
            ret.currency = "default";
            ret.amount = "0.0";
            ret.ext = "0.0";
            sendMesUIH(3021, 0, ret);
            reportResult("prepayerr", result.reportStr());
            reportTime("prepayerr", MTimer.duration("gw_prepay"));
            return;
        }

        // For subscriptions, any owned purchase of the same product blocks a new one: resId stays
        // -2012 unless the payload's openid differs from the current user, which gives -2013 with
        // the different-user tip. For example payload openid A with current openid B gives -2013.
        // A payload that fails to parse is logged and leaves -2012.
        if ("subs".equals(mType) && inv.mPurchaseMap.size() > 0) {

            Iterator iter = inv.mPurchaseMap.keySet().iterator();
            while(iter.hasNext()) {
                Purchase purchase = inv.mPurchaseMap.get(iter.next());

                if (!productid.equals(purchase.getSku()))
                    continue;

                // 自动续订只能本人使用
                int resId = -2012;
                String hintText = "";
                try {

                    String devLoad = purchase.getDeveloperPayload();
                    if (!TextUtils.isEmpty(devLoad)) {
                        // Reads the openid key of the payload that createDeveloperPayLoad writes
                        // as billno=...&openid=..., so it matches the user who made that purchase.
                        HashMap<String, String> map = APTools.kv2Map(devLoad);
                        if (!GlobalData.singleton().openID.equals(map.get("openid"))) {
                            resId = -2013;
                            hintText = APCommMethod.getStringId(mView.getActivity(), "unipay_error_sub_owned_diffuser");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sendMesUIH(3031, resId, hintText);
                reportResult("prepayerr", "SubValidErr_" + resId);
                reportTime("prepayerr", MTimer.duration("gw_prepay"));
                return;
            }
        }

        // Look up the price details of the requested product
        if (inv.mSkuMap.size() > 0)
        {
            // Scans for the requested product; the first match is stored in skuDetails for later
            // payload building, and its price is sent with 3021.
            Iterator iterator = inv.mSkuMap.keySet().iterator();
            try
            {
                while (iterator.hasNext())
                {
                    SkuDetails detail = inv.mSkuMap.get(iterator.next());
                    if (productid.equals(detail.getSku()))
                    {
                        skuDetails = detail;
                        APLog.i(TAG, skuDetails.toString());

                        APPayInfo ret = new APPayInfo();
                        ret.currency = skuDetails.getPriceCurrencyCode();
                        // amount carries the display price string and ext the price in micros,
                        // both URL-encoded before sending.
                        ret.amount = APTools.urlEncode(skuDetails.getPrice(),1);
                        ret.ext = APTools.urlEncode(String.valueOf(skuDetails.getPriceAmountMicros()),1);

                        sendMesUIH(3021, 0, ret);
                        reportResult("prepaysucc", "");
                        reportTime("prepaysucc", MTimer.duration("gw_prepay"));

                        return;
                    }
                }
            } catch(Exception e) {
                // Any exception in the scan falls through to the no-goods error below.
                e.printStackTrace();
            }
        }

        // Reached when no detail matches productid or the scan threw: message 3022 with code
        // -2014.
        String msg = APCommMethod.getStringId(mView.getActivity(), "unipay_pay_no_goods");
        sendMesUIH(3022, -2014, msg);
        reportResult("prepayerr", msg);
        reportTime("prepayerr", MTimer.duration("gw_prepay"));
    }

    /**
     * Callback that notifies when a purchase is finished.
     *
     * @param result
     * @param purchase
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        MTimer.stop("gw_pay");
        if (result.isFailure()) {
            int response = result.getResponse();
            // In test environments the raw response is also logged with an explanatory hint via
            // showSandboxErrTips.
            if (APTools.isTestEnv())
            {
                showSandboxErrTips(response, result.getMessage());
            }

            // Cancellation (the helper's user-cancelled code or response 1) sends 3017 with -2001
            // and the raw message; every other failure sends 3031 with the unified code.
            if (response == IabHelper.IABHELPER_USER_CANCELLED ||
                    response == 1) {
                // 取消支付直接回调
                sendMesUIH(3017, -2001, result.mMessage);
            } else {
                int unifyCode = gwUnifyErrCode(result);
                String msg = gwErrMsg(result);
                sendMesUIH(3031, unifyCode, msg);
            }

            reportResult("payerr", result.reportStr());
            reportTime("payerr", MTimer.duration("gw_pay"));
        } else {
            // The purchase is kept for postPay and addChannelExtra, and its item type replaces
            // mType, which postPay then uses to decide whether to consume.
            mPurchase = purchase;
            mType = purchase.getItemType();

            APPayReceipt receipt = new APPayReceipt();
            String signature = mPurchase.getSignature();
            // The receipt carries the Base64 of the purchase's original JSON, the signature
            // unchanged, and the SKU, and is sent as 3030.
            receipt.receipt = APBase64.encode(mPurchase.getOriginalJson().getBytes());
            receipt.receipt_sig = signature;
            receipt.sku = mPurchase.getSku();

            sendMesUIH(3030, 0, receipt);

            APLog.i(TAG, "purchase info: " + purchase.toString());
            reportResult("paysucc", "");
            reportTime("paysucc", MTimer.duration("gw_pay"));
        }
        // Dialog timers are reported on both the success and failure paths.
        reportTime("gw_first_screen_showdialog", MTimer.duration("gw_first_screen_showdialog"));
        reportTime("gw_showdialog", MTimer.duration("gw_showdialog"));
    }

    /**
     * Callback that notifies when a consumption is finished.
     *
     * @param purchase
     * @param result
     */
    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        MTimer.stop("gw_postpay");
        // Success sends 3028 with the purchase's original JSON; failure sends 3029 with the
        // gwErrMsg text.
        if (result.isSuccess()) {
            // 通知发货是否成功
            sendMesUIH(3028, 0, purchase.getOriginalJson());
            reportResult("consumesucc", "");
            reportTime("consumesucc", MTimer.duration("gw_postpay"));
        } else {
            sendMesUIH(3029, 0, gwErrMsg(result));
            reportResult("consumeerr", result.getMessage());
            reportTime("consumeerr", MTimer.duration("gw_postpay"));
        }
    }

    private String createDeveloperPayLoad()
    {
        // Builds an ampersand-joined key=value string. A one-time item gives
        // billno=B&openid=O&session_id=S, the version, env=E and producttype=0. Subscriptions use
        // producttype=2 and, when skuDetails is known, append only non-zero prices and a non-empty
        // currency; e.g. introductory micros 0, cycles 0 and price micros 4990000 in USD add
        // &normal_amt=4990000&normal_currency=USD.
        StringBuilder devPayload = new StringBuilder();
        devPayload.append("billno=" + mModel.getBillNo());
        devPayload.append("&openid=" + GlobalData.singleton().openID);
        devPayload.append("&session_id=" + GlobalData.singleton().sessionID);
        devPayload.append("&version=4.3.10");
        devPayload.append("&env=" + GlobalData.singleton().env);

        if ("subs".equals(mType))
        {
            devPayload.append("&producttype=2");

            // Without skuDetails, as when pay runs before a successful prePay, a subscription
            // payload carries no price fields.
            if (skuDetails != null)
            {
                if (skuDetails.getIntroductoryPriceAmountMicros() != 0)
                {
                    devPayload.append("&introductor_amt=");
                    devPayload.append(skuDetails.getIntroductoryPriceAmountMicros());

                    if (!TextUtils.isEmpty(skuDetails.getPriceCurrencyCode()))
                    {
                        devPayload.append("&introductor_currency=");
                        devPayload.append(skuDetails.getPriceCurrencyCode());
                    }
                }

                if (skuDetails.getIntroductoryPriceCycles() != 0)
                {
                    devPayload.append("&introductor_times=");
                    devPayload.append(skuDetails.getIntroductoryPriceCycles());
                }

                if (skuDetails.getPriceAmountMicros() != 0)
                {
                    devPayload.append("&normal_amt=");
                    devPayload.append(skuDetails.getPriceAmountMicros());
                }

                if (!TextUtils.isEmpty(skuDetails.getPriceCurrencyCode()))
                {
                    devPayload.append("&normal_currency=");
                    devPayload.append(skuDetails.getPriceCurrencyCode());
                }
            }
        } else {
            devPayload.append("&producttype=0");
        }

        APLog.i(TAG, "developerpayload: " + devPayload.toString());
        return devPayload.toString();
    }

    private void sendMesUIH(int msgType, int resId, Object message) {
        // Does nothing when the base class's UIHandler is null, so the outcome is dropped. what
        // carries the message type, arg1 the result code and obj the payload.
        if (UIHandler != null)
        {
            Message msg = new Message();
            msg.what = msgType;
            msg.arg1 = resId;
            msg.obj = message;
            UIHandler.sendMessage(msg);
        }
    }

    private void reportTime(String name, long times)
    {
        // Records a timing as name=...&times=... with the current mType and midasType; because
        // mType may change after a purchase, later records show the purchased item's type.
        StringBuilder builder = new StringBuilder();
        builder.append("name=" + name);
        builder.append("&times=" + times);
        builder.append("&productType=" + mType);
        builder.append("&midasType=" + midasType);

        APDataReportManager.instance().insertData("sdk.oversea.gw.time", builder.toString());
    }

    private void reportResult(String name, String result)
    {
        // Same format as reportTime under a separate report key, with a free-form result string in
        // place of the duration.
        StringBuilder builder = new StringBuilder();
        builder.append("name=" + name);
        builder.append("&result=" + result);
        builder.append("&productType=" + mType);
        builder.append("&midasType=" + midasType);

        APDataReportManager.instance().insertData("sdk.oversea.gw.result", builder.toString());
    }

    /**
     * 统一错误码，屏蔽gw原生错误码
     * @param result
     * @return
     */
    private int gwUnifyErrCode(IabResult result)
    {
        // Maps the billing response to a channel-independent code; e.g. response 5 gives -2006,
        // both cancel codes give -2001, and any unlisted response gives -2000.
        APLog.i(TAG, "unifyGWErrCode(),gw origin error code: " + result.mResponse);

        switch (result.mResponse)
        {
            case IabHelper.IABHELPER_USER_CANCELLED:
            case 1:
                return -2001;
            case IabHelper.IABHELPER_BAD_RESPONSE:
                return -2011;
            case 2:
                return -2002;
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                // The billing-unavailable case is split by message text: containing "unavailable
                // on device" gives -2003, otherwise -2004.
                if (result.mMessage.contains("unavailable on device")) {
                    return -2003;
                } else {
                    return -2004;
                }
            case 4:
                return -2005;
            case 5:
                return -2006;
            case 6:
                return -2007;
            case 7:
                return -2008;
            case 8:
                return -2009;
            case 9:
                return -2010;
            default:
                return -2000;
        }
    }

    /**
     * BillingResponse对应返回错误提示
     * @param result
     * @return
     */
    private String gwErrMsg(IabResult result)
    {
        // Appends a localized tip to the raw message only for a bad response with null-data text,
        // for billing-unavailable and for response 7; other responses return the raw message
        // alone. For example response 7 with message M gives M followed by the item-owned tip.
        String errTip = "";
        switch (result.mResponse)
        {
            case IabHelper.IABHELPER_BAD_RESPONSE:
                if (result.mMessage.contains("Null data in IAB result")) {
                    errTip = APCommMethod.getStringId(mView.getActivity(), "unipay_gw_pay_error_null_data");
                }
                break;
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                if (result.mMessage.contains("unavailable on device")) {
                    errTip = APCommMethod.getStringId(mView.getActivity(), "unipay_gw_pay_error_device");
                } else {
                    errTip = APCommMethod.getStringId(mView.getActivity(), "unipay_gw_pay_error_account");
                }
                break;
            case 7:
                errTip = APCommMethod.getStringId(mView.getActivity(), "unipay_gw_pay_error_item_owned");
                break;
            default:
                break;
        }

        return result.mMessage + errTip;
    }

    private void showSandboxErrTips(int response, String message)
    {
        // Only logs a developer hint per response for test environments; it sends no messages, and
        // unlisted codes log nothing.
        switch (response)
        {
            case IabHelper.IABHELPER_BAD_RESPONSE:
                String msg = "google play返回错误内容，可能手机未开启系统弹框权限，小米默认未开启\n" +
                        "解决：\n" +
                        "设置中开启google play store的系统弹窗权限，再重试";
                APLog.e(TAG, message + "\n" + "原因：\n" + msg);
                break;
            case 1:
                msg = "用户按下了返回键或取消了对话框";
                APLog.e(TAG, message + "\n" + "原因：" + msg + "\n");
                break;
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                msg = "Billing API 版本不受所请求类型的支持";
                APLog.e(TAG, message + "\n" + "原因：" + msg + "\n");
                break;
            case 4:
                msg = "请求的商品不可以购买";
                APLog.e(TAG, message + "\n" + "原因：" + msg + "\n");
                break;
            case 5:
                msg = "向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限";
                APLog.e(TAG, message + "\n" + "原因：" + msg + "\n");
                break;
            case 6:
                msg = "API操作期间发生致命错误";
                APLog.e(TAG, message + "\n" + "原因：" + msg + "\n");
                break;
            case 7:
                msg = "已拥有该物品，可能是上次购买该物品后发货失败导致\n" +
                        "解决：\n" +
                        "1、先退出应用重新登录，再重试\n" +
                        "2、不行再清除google play store缓存重试";
                APLog.e(TAG, message + "\n" + "原因：\n" + msg);
                break;
            case 8:
                msg = "由于未拥有该商品，消耗失败";
                APLog.e(TAG, message + "\n" + "原因：" + msg + "\n");
                break;
            case 2:
                // 网络连接断开
                msg = "网络连接丢失";
                APLog.e(TAG, message + "\n" + "原因：" + msg + "\n");
                break;
            default:
                break;
        }
    }
}
