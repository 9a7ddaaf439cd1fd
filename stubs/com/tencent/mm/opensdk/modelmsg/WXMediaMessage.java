// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk, the maker's own SDK, not downloaded):
// a message to share or send: its texts, thumbnail and one media object.
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public String mediaTagName;
    public String messageAction;
    public String messageExt;
    public IMediaObject mediaObject;

    /** One kind of content: it checks its own fields and writes them into the request's extras. */
    public interface IMediaObject {
        boolean checkArgs();

        void serialize(Bundle bundle);
    }

    /** Keeps the thumbnail as JPEG bytes, so the caller may recycle bmp afterwards. */
    public final void setThumbImage(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    public boolean checkArgs() {
        return mediaObject != null && mediaObject.checkArgs();
    }

    public void toBundle(Bundle bundle) {
        bundle.putString("_wxobject_title", title);
        bundle.putString("_wxobject_description", description);
        bundle.putByteArray("_wxobject_thumbdata", thumbData);
        bundle.putString("_wxobject_mediatagname", mediaTagName);
        bundle.putString("_wxobject_message_action", messageAction);
        bundle.putString("_wxobject_message_ext", messageExt);
        if (mediaObject != null) {
            bundle.putString("_wxobject_identifier_", mediaObject.getClass().getSimpleName());
            mediaObject.serialize(bundle);
        }
    }
}
