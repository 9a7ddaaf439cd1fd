package com.tencent.midas.oversea.business.pay;

import com.tencent.midas.oversea.newapi.params.BillingFlowParams;

/** One payment: the game's request, the order's bill number and the server's delivery answer. */
public class APPayModel {
    private final BillingFlowParams request;
    String billNo = "";
    String provideSdkRet = "";

    APPayModel(BillingFlowParams request) {
        this.request = request;
    }

    public BillingFlowParams getRequest() {
        return request;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getProvideSdkRet() {
        return provideSdkRet;
    }
}
