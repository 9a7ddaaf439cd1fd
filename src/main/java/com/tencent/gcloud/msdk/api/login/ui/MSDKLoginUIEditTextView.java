package com.tencent.gcloud.msdk.api.login.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The plain text field of the login UI, used in its layouts and inside
 * MSDKLoginUIClearableEditTextView.
 */
public class MSDKLoginUIEditTextView extends EditText {

    public MSDKLoginUIEditTextView(Context context) {
        super(context);
    }

    public MSDKLoginUIEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
