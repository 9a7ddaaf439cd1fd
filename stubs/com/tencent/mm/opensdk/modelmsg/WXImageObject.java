// Stand-in for the WeChat OpenSDK (com.tencent.mm.opensdk, the maker's own SDK, not downloaded):
// an image, as bytes or as a file path.
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;
    public String imagePath;

    public WXImageObject() {
    }

    /** Keeps the image as JPEG bytes, so the caller may recycle bmp afterwards. */
    public WXImageObject(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }

    public void setImagePath(String path) {
        imagePath = path;
    }

    @Override
    public boolean checkArgs() {
        return (imageData != null && imageData.length > 0) || (!TextUtils.isEmpty(imagePath) && new File(imagePath).isFile());
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putByteArray("_wximageobject_imageData", imageData);
        bundle.putString("_wximageobject_imagePath", imagePath);
    }
}
