// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk, the maker's own SDK, not downloaded):
// a game video, a file or a link.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;
import android.text.TextUtils;

public class WXGameVideoFileObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;
    public String filePath;

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(videoUrl) || !TextUtils.isEmpty(filePath);
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("_wxgamevideofileobject_videoUrl", videoUrl);
        bundle.putString("_wxgamevideofileobject_filePath", filePath);
    }
}
