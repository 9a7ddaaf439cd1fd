package com.tencent.gcloud.msdk.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.tencent.gcloud.msdk.core.R;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

/**
 * The share actions of the embedded web view's tool bar: the page in the browser, and the toast
 * that tells how a share ended.
 */
public class ShareManager {

    public static void shareToBrowser(Activity activity, String url) {
        if (activity == null || IT.isEmpty(url)) {
            MSDKLog.e("shareToBrowser needs an activity and a url : " + url);
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            MSDKLog.e("no browser for " + url + " : " + e.getMessage());
        }
    }

    /** A toast for a share's result code: 0 done, 2 cancelled, 7 not supported, 15 app not installed, else failed. */
    public static void showToast(Context context, int retCode) {
        int text;
        switch (retCode) {
            case 0:
                text = R.string.msdk_webview_share_success;
                break;
            case 2:
                text = R.string.msdk_webview_share_cancel;
                break;
            case 7:
                text = R.string.msdk_webview_share_not_support;
                break;
            case 15:
                text = R.string.msdk_webview_share_app_not_installed;
                break;
            default:
                text = R.string.msdk_webview_share_failed;
                break;
        }
        MSDKLog.d("share toast for retCode : " + retCode);
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
