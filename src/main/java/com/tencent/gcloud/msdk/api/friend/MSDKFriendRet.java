package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.api.MSDKRet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend result, built from its JSON form.
 */
public class MSDKFriendRet extends MSDKRet {
    public MSDKFriendRet(JSONObject json) throws JSONException {
        super(json);
    }
}
