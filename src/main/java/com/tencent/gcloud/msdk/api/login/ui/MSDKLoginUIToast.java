package com.tencent.gcloud.msdk.api.login.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * The login UI's one toast: a new text replaces the one still showing.
 */
public class MSDKLoginUIToast {

    private static final MSDKLoginUIToast sInstance = new MSDKLoginUIToast();
    private Toast mToast;

    public static MSDKLoginUIToast getInstance() {
        return sInstance;
    }

    public void showToast(Context context, String text) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        mToast.show();
    }
}
