/*
 * Stand-in for the QQ SDK's com.tencent.tauth.IUiListener (the maker's SDK, not fetched here):
 * the callback of a QQ auth request.
 */
package com.tencent.tauth;

public interface IUiListener {
    /** The auth app's answer, a JSONObject. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
