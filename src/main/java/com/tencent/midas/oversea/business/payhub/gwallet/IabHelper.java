/*
 * Wraps the Play billing service in listener callbacks. startSetup binds the service and, when it
 * connects, checks v3 in-app support and records whether subscriptions work. Purchase, inventory
 * and consume calls throw IllegalStateException until that check has passed. Each of those three
 * claims mAsyncOperation through flagStartAsync and releases it just before its listener runs, so
 * starting another in between throws IabAsyncInProgressException. A purchase ends only when the
 * activity forwards its result to handleActivityResult, and dispose unbinds the service and clears
 * the state.
 */
package com.tencent.midas.oversea.business.payhub.gwallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.tencent.midas.comm.APLog;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play store's in-app billing service (v3): setup by binding the service, inventory
 * query, purchase flow and consume. One asynchronous operation at a time; listeners are called on
 * the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own negative codes, kept apart from the service's response codes, which are
     * zero or positive.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item types passed to the service; purchases record which one they came from.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Bundle and Intent keys that the service reads and writes.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * True only after the v3 in-app check passes; dispose resets it.
     */
    boolean mSetupDone = false;
    private boolean mDebugLog = false;
    /**
     * Gates subscription purchases and the subscription half of the inventory query.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * Name of the running operation, or null; it is read and written under the object lock.
     */
    private String mAsyncOperation = null;

    /**
     * Application context, so the helper holds no activity; dispose nulls it, which makes a late
     * onServiceConnected return without calling the listener.
     */
    private Context mContext;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * State of the one pending purchase, set when the buy intent is launched and checked in
     * handleActivityResult.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** Binds the billing service and checks v3 support; the listener gets the outcome. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only a successful setup sets mSetupDone, so a failed setup can be retried.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; mSetupDone stays true.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mContext == null) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // Setup fails unless API version 3 supports in-app items; the failing response
                    // code goes to the listener as is.
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // A failed subscription check does not fail setup; it only turns subscriptions
                    // off.
                    mSubscriptionsSupported = mService.isBillingSupported(3, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                logDebug("setup done, subscriptions " + mSubscriptionsSupported);
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        // The bind intent is limited to the Play store package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails, the listener gets code 3 at once, and no connection callback
        // follows.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service; refused while an asynchronous operation runs. */
    public void dispose() throws IabAsyncInProgressException {
        // Refuses to dispose while the flag is held, because a pending listener would otherwise
        // run against a cleared service.
        synchronized (this) {
            if (mAsyncOperation != null) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
            }
        }
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData, String accountId) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData, accountId);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                               String extraData, String accountId) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData, accountId);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData, String accountId)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        // The flag is claimed before the subscription check, so every early exit must release it,
        // as 541 and 568 do.
        flagStartAsync("launchPurchaseFlow");
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        IabResult result;
        try {
            Bundle extraParams = new Bundle();
            if (!TextUtils.isEmpty(accountId)) {
                extraParams.putString("accountId", accountId);
            }
            // Buy intent via API version 6; accountId is passed only when non-empty.
            Bundle buyIntentBundle = mService.getBuyIntentExtraParams(6, mContext.getPackageName(), sku, itemType, extraData, extraParams);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item.");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Stored before the buy activity starts; on this path the flag stays claimed until
                // handleActivityResult releases it.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                mPurchasingItemType = itemType;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (android.content.IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Both failure paths release the flag and report with a null purchase.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /** The purchase flow's activity result; true when it was the helper's request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, or when no purchase is pending, so the caller can
        // handle the result itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener and flag are cleared before any callback, so the listener can start a new
        // operation, and a repeated delivery of the same result returns false.
        mPurchaseListener = null;
        flagEndAsync();

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A result with no RESPONSE_CODE counts as OK, per getResponseCode.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // Outcome table: RESULT_OK with response 0 parses the purchase; RESULT_OK with, for
        // example, response 7 reports 7 with "Problem purchasing item."; RESULT_CANCELED reports
        // -1005; any other resultCode reports -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            try {
                // The purchase keeps the item type recorded at launch; JSON that fails to parse
                // gives -1002.
                Purchase purchase = new Purchase(mPurchasingItemType, purchaseData, dataSignature);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Owned items of both types and, when asked, the details of the owned and the listed skus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Queries run in order: in-app purchases, in-app details, then subscription
                // purchases and details when subscriptions are supported. The first non-OK code
                // stops the later steps and becomes the result, and the listener still gets the
                // inventory gathered so far.
                final Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    int r = queryPurchases(inv, ITEM_TYPE_INAPP);
                    if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        r = querySkuDetails(inv, ITEM_TYPE_INAPP, moreItemSkus);
                    }
                    if (r == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        r = queryPurchases(inv, ITEM_TYPE_SUBS);
                        if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            r = querySkuDetails(inv, ITEM_TYPE_SUBS, moreSubsSkus);
                        }
                    }
                    if (r != BILLING_RESPONSE_RESULT_OK) {
                        result = new IabResult(r, "Error refreshing inventory.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // The flag is released on the main thread right before the listener runs, so the
                // operation counts as running until then.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /** Consumes an owned in-app item so that it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Only in-app items can be consumed; a subscription gets -1010 and an empty token
                // gets -1007, without calling the service.
                if (!ITEM_TYPE_INAPP.equals(purchase.mItemType)) {
                    result = new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.mItemType + "' can't be consumed.");
                } else if (TextUtils.isEmpty(purchase.getToken())) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        // Consumes by purchase token through API version 3; any response other
                        // than 0 becomes an error result carrying that code.
                        int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                        result = response == BILLING_RESPONSE_RESULT_OK
                                ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                                : new IabResult(response, "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
                    }
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Adds the owned items of one type to the inventory, keyed by sku, so a repeated sku keeps the
     * last entry. A non-OK response is returned before anything is added.
     */
    private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
        Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
        int response = getResponseCode(ownedItems);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        for (int i = 0; purchaseDataList != null && i < purchaseDataList.size(); i++) {
            Purchase purchase = new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i));
            inv.mPurchaseMap.put(purchase.getSku(), purchase);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Builds a list without duplicates from the owned skus of this type plus the extra skus. For
     * example, owned A and extras [A, B] give [A, B]; an empty list skips the service call and
     * counts as OK.
     */
    private int querySkuDetails(Inventory inv, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<>();
        for (Purchase p : inv.mPurchaseMap.values()) {
            if (itemType.equals(p.mItemType) && !skuList.contains(p.getSku())) {
                skuList.add(p.getSku());
            }
        }
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), itemType, query);
        int response = getResponseCode(skuDetails);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        // Details are keyed by their own sku, replacing any earlier entry for it.
        for (int i = 0; details != null && i < details.size(); i++) {
            SkuDetails d = new SkuDetails(details.get(i));
            inv.mSkuMap.put(d.getSku(), d);
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** RESPONSE_CODE of a bundle; absent means OK. */
    private static int getResponseCode(Bundle b) {
        // Any Number is accepted, e.g. an Integer or a Long 7 gives 7; a null bundle, a missing
        // key or a non-number gives 0.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        return o instanceof Number ? ((Number) o).intValue() : BILLING_RESPONSE_RESULT_OK;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized with flagEndAsync and dispose's check, so two threads cannot both claim the
     * flag.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
    }

    /**
     * Debug lines go through APLog.i, so they show only when both enableDebugLogging and the
     * game's log switch are on.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            APLog.i(TAG, msg);
        }
    }
}
