package com.tencent.midas.oversea.data;

/** Price of the product from the channel's query (obj of message 3021). */
public class APPayInfo {
    public String currency;
    public String amount;
    public String ext;
}
