// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk, the maker's own SDK, not downloaded):
// a mini program card; the web page is shown where mini programs are not.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;
import android.text.TextUtils;

public class WXMiniProgramObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
    public String userName;
    public String path;
    public boolean withShareTicket;
    public int miniprogramType;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(webpageUrl) && !TextUtils.isEmpty(userName);
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxminiprogram_webpageurl", webpageUrl);
        bundle.putString("_wxminiprogram_username", userName);
        bundle.putString("_wxminiprogram_path", path);
        bundle.putBoolean("_wxminiprogram_withsharetiket", withShareTicket);
        bundle.putInt("_wxminiprogram_type", miniprogramType);
    }
}
