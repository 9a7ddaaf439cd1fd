// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk, the maker's own SDK, not downloaded):
// a request between the app and WeChat, carried as intent extras.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

public abstract class BaseReq {
    public static final String KEY_TRANSACTION = "_wxapi_basereq_transaction";
    public static final String KEY_OPEN_ID = "_wxapi_basereq_openid";

    public String transaction;
    public String openId;

    public abstract int getType();

    /** Whether the request holds what WeChat needs; sendReq sends none that fails. */
    public boolean checkArgs() {
        return true;
    }

    public void toBundle(Bundle bundle) {
        bundle.putInt(ConstantsAPI.KEY_COMMAND_TYPE, getType());
        bundle.putString(KEY_TRANSACTION, transaction);
        bundle.putString(KEY_OPEN_ID, openId);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString(KEY_TRANSACTION);
        openId = bundle.getString(KEY_OPEN_ID);
    }
}
