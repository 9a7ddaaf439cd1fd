package com.tencent.gcloud.msdk.api.webview;

/**
 * A web view request: the url, full screen or not, and the extra JSON with the view's settings.
 */
public class MSDKWebViewReqInfo {
    public String url = "";
    public boolean isFullScreen;
    public String extraJson = "";
}
