package com.tencent.midas.oversea.newapi.params;

/** What the game asks to buy: a product id, its type as the game names it, and whether it is a subscription. */
public class BillingFlowParams {
    private final String productID;
    private final String type;
    private final boolean autoPay;

    public BillingFlowParams(String productID, String type, boolean autoPay) {
        this.productID = productID;
        this.type = type;
        this.autoPay = autoPay;
    }

    public String getProductID() {
        return productID;
    }

    public String getType() {
        return type;
    }

    /** true: an auto-renewing subscription */
    public boolean isAutoPay() {
        return autoPay;
    }
}
