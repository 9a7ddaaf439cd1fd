// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk, the maker's own SDK, not downloaded):
// plain text.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;
import android.text.TextUtils;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(text);
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxtextobject_text", text);
    }
}
