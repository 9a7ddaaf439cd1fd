/*
 * Holds one product's details. The constructor parses the JSON once into final fields and keeps
 * the raw text for toString, so an instance never changes after it is built.
 */
package com.tencent.midas.oversea.business.payhub.gwallet;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's price details as the billing service returns them (one JSON of DETAILS_LIST). */
public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final String mPrice;
    private final String mPriceCurrencyCode;
    private final long mPriceAmountMicros;
    private final long mIntroductoryPriceAmountMicros;
    private final int mIntroductoryPriceCycles;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        // Malformed JSON throws JSONException here. Absent keys do not fail: optString gives "",
        // and optLong and optInt give 0, so a 0 price cannot be told apart from a missing one.
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
        // Micros are millionths of the currency unit, so a price of 1.99 arrives as 1990000;
        // divide by 1000000 to get the amount.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mIntroductoryPriceAmountMicros = o.optLong("introductoryPriceAmountMicros");
        mIntroductoryPriceCycles = o.optInt("introductoryPriceCycles");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public long getIntroductoryPriceAmountMicros() {
        return mIntroductoryPriceAmountMicros;
    }

    public int getIntroductoryPriceCycles() {
        return mIntroductoryPriceCycles;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
