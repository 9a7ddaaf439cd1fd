package com.tencent.gcloud.msdk.api.login;

import com.tencent.gcloud.msdk.api.MSDKBaseParams;

/**
 * A login call's parameters: the channel's permissions (comma separated) and the extra JSON.
 */
public class MSDKLoginParams extends MSDKBaseParams {
    public String permissions = "";
    public String extraJson = "";

    @Override
    public String toString() {
        return super.toString() + ", permissions : " + permissions + ", extraJson : " + extraJson;
    }
}
