package com.tencent.gcloud.msdk.api.webview;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * A web view event: msgType 100 close, 101 JS message (msgJsonData), 111 progress.
 */
public class MSDKWebViewRet extends MSDKRet {
    public int msgType;
    public String msgJsonData = "";
    public int embedProgress;
    public String embedUrl = "";
}
