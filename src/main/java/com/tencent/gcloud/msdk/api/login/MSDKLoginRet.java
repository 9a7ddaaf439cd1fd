/*
 * Builds login results through a chain of constructors that all end in MSDKRet's five-argument
 * one.
 */
package com.tencent.gcloud.msdk.api.login;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.IT;

/**
 * A login, bind or connect result.
 */
public class MSDKLoginRet extends MSDKRet {
    public MSDKLoginRet() {
    }

    /**
     * thirdMsg defaults to empty. retMsg is set to IT.getRetMsg of retCode by the four-argument
     * form.
     */
    public MSDKLoginRet(int methodNameID, int retCode, int thirdCode) {
        this(methodNameID, retCode, thirdCode, "");
    }

    public MSDKLoginRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        this(methodNameID, retCode, IT.getRetMsg(retCode), thirdCode, thirdMsg);
    }

    public MSDKLoginRet(int methodNameID, int retCode, String retMsg, int thirdCode, String thirdMsg) {
        super(methodNameID, retCode, retMsg, thirdCode, thirdMsg);
    }
}
