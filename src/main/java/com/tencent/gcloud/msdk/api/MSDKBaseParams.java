package com.tencent.gcloud.msdk.api;

/**
 * What the core passes with each plug-in call: the call's seqID and method id.
 */
public class MSDKBaseParams {
    public String seqID = "";
    public int methodID;

    @Override
    public String toString() {
        return "seqID : " + seqID + ", methodID : " + methodID;
    }
}
