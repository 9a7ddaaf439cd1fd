package com.tencent.midas.oversea.data;

/** A paid purchase from the channel (obj of message 3030), sent to the payment server for delivery. */
public class APPayReceipt {
    public String receipt;
    public String receipt_sig;
    public String sku;
}
