/*
 * The core's calls into a web-view plug-in: open a request, pass JSON in, relay a share, close.
 */
package com.tencent.gcloud.msdk.core.webview;

import com.tencent.gcloud.msdk.api.webview.MSDKWebViewReqInfo;

/**
 * A web-view plug-in.
 */
public interface WebViewInterface {
    void openUrl(MSDKWebViewReqInfo reqInfo, String pluginName, int observerId);

    void callJS(String json);

    void onShareCallback(String json);

    void close();
}
