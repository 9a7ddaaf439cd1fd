package com.tencent.midas.oversea.business.pay;

import android.app.Activity;

/** The game's activity that the payment runs on. */
public class APPayView {
    private final Activity activity;

    APPayView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
