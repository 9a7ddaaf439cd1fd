// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk, the maker's own SDK, not downloaded):
// the app's handle on WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Turns an intent from WeChat into a request or reply for handler; false for any other intent. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /** Starts WeChat with the request; false when WeChat is missing or the request is incomplete. */
    boolean sendReq(BaseReq req);

    boolean isWXAppInstalled();

    /** The API level of the installed WeChat, 0 when it is missing. */
    int getWXAppSupportAPI();
}
