package com.tencent.midas.oversea.business.payhub.gwallet;

import java.util.HashMap;
import java.util.Map;

/** Result of IabHelper.queryInventoryAsync: product details and owned purchases, by sku. */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();
}
