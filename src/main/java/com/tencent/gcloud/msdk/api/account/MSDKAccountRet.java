package com.tencent.gcloud.msdk.api.account;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * An account result: 1315 register status (isRegister, isReceiveEmail), 1311 verify code request.
 */
public class MSDKAccountRet extends MSDKRet {
    public int isRegister;
    public int isReceiveEmail;
}
