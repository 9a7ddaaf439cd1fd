/*
 * Stand-in for the Play store's in-app billing service (v3), which is not rebuilt. It answers
 * unpaid: no owned items, a purchase screen that ends cancelled, consume of an unknown token fails
 * (8). Only a test's own call (addProduct, own, payNext, failNext) gives it products, owned items,
 * a paid purchase or an error. A test or the example binds it for the intent in BIND_INTENT and
 * plays the purchase screen with finishPurchase.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    public static final Intent BIND_INTENT =
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    private final Context context;
    /** sku → details JSON (with "type") */
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    /** purchase token → purchase JSON, and its type */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, Integer> errors = new HashMap<>();
    private JSONObject pending;
    private boolean payNext;
    private int orders;

    public PlayStoreBilling(Context context) {
        this.context = context;
    }

    /** Puts a product on sale; intro values of 0 leave them out. */
    public void addProduct(String type, String sku, String price, long micros, String currency,
                           long introMicros, int introCycles) throws JSONException {
        JSONObject p = new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_amount_micros", micros).put("price_currency_code", currency)
                .put("title", sku).put("description", sku);
        if (introMicros != 0) {
            p.put("introductoryPriceAmountMicros", introMicros).put("introductoryPriceCycles", introCycles);
        }
        products.put(sku, p);
    }

    /** Makes the user own sku, bought earlier with that developer payload. */
    public void own(String type, String sku, String payload) throws JSONException {
        JSONObject p = new JSONObject().put("productId", sku).put("developerPayload", payload);
        record(type, p);
    }

    /** The next purchase screen ends paid. */
    public void payNext() {
        payNext = true;
    }

    /** The named call ("getSkuDetails", "getBuyIntent", "purchase", "consume") answers this code. */
    public void failNext(String call, int code) {
        errors.put(call, code);
    }

    public boolean isOwned(String sku) {
        for (JSONObject p : owned.values()) {
            if (sku.equals(p.optString("productId"))) {
                return true;
            }
        }
        return false;
    }

    /** The developer payload of the open purchase screen, or null. */
    public String pendingPayload() {
        return pending == null ? null : pending.optString("developerPayload");
    }

    /** Closes the purchase screen: fills data as the store does and returns the activity result code. */
    public int finishPurchase(Intent data) throws JSONException {
        JSONObject p = pending;
        pending = null;
        Integer error = errors.remove("purchase");
        if (p == null || !payNext || error != null) {
            data.putExtra("RESPONSE_CODE", error != null ? error : 1);
            return error != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        }
        payNext = false;
        String type = (String) p.remove("type");
        String token = record(type, p);
        data.putExtra("RESPONSE_CODE", 0);
        data.putExtra("INAPP_PURCHASE_DATA", p.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", sign(p.toString()));
        return Activity.RESULT_OK;
    }

    private String record(String type, JSONObject p) throws JSONException {
        String token = "token." + (++orders);
        p.put("orderId", "GPA." + orders).put("packageName", context.getPackageName())
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", token);
        owned.put(token, p);
        types.put(token, type);
        return token;
    }

    private static String sign(String json) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle b = new Bundle();
        Integer error = errors.remove("getSkuDetails");
        b.putInt("RESPONSE_CODE", error != null ? error : 0);
        ArrayList<String> list = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject p = products.get(sku);
            if (p != null && type.equals(p.optString("type"))) {
                list.add(p.toString());
            }
        }
        b.putStringArrayList("DETAILS_LIST", list);
        return b;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        Bundle b = new Bundle();
        Integer error = errors.remove("getBuyIntent");
        JSONObject p = products.get(sku);
        int code = error != null ? error : p == null || !type.equals(p.optString("type")) ? 4 : isOwned(sku) ? 7 : 0;
        b.putInt("RESPONSE_CODE", code);
        if (code == 0) {
            try {
                pending = new JSONObject().put("productId", sku).put("type", type).put("developerPayload", developerPayload);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> sigs = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : owned.entrySet()) {
            if (type.equals(types.get(e.getKey()))) {
                data.add(e.getValue().toString());
                sigs.add(sign(e.getValue().toString()));
                skus.add(e.getValue().optString("productId"));
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", 0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
        return b;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Integer error = errors.remove("consume");
        if (error != null) {
            return error;
        }
        if (!"inapp".equals(types.get(purchaseToken)) || owned.remove(purchaseToken) == null) {
            return 8;
        }
        return 0;
    }
}
