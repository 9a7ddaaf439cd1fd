/*
 * Wraps one purchase record. The constructor parses the JSON string once and copies orderId,
 * productId, developerPayload and purchaseToken into fields. The raw string and the signature are
 * kept exactly as passed, and the getters only return these fields.
 */
package com.tencent.midas.oversea.business.payhub.gwallet;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the billing service returns it: the original JSON and its signature. */
public class Purchase {
    String mItemType;
    String mOrderId;
    String mSku;
    String mDeveloperPayload;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // This throws JSONException when the string is not a JSON object, so no Purchase is built
        // from malformed text. A missing key does not fail; optString turns it into an empty
        // string.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.optString("purchaseToken");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
