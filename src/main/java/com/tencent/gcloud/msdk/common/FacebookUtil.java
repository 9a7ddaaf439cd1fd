package com.tencent.gcloud.msdk.common;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.tools.MSDKLog;

/**
 * Facebook's start for the Facebook plug-ins. The SDK takes the app id from the manifest's
 * com.facebook.sdk.ApplicationId meta-data.
 */
public class FacebookUtil {
    public static synchronized void initialize(String seqID) {
        if (FacebookSdk.isInitialized()) {
            return;
        }
        Activity activity = MSDKPlatform.getActivity();
        if (activity == null) {
            MSDKLog.e("[ " + seqID + " ] Must execute MSDKPlatform.initialize() first !!!");
            return;
        }
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        MSDKLog.d("[ " + seqID + " ] Facebook initialize success with sdk version : " + FacebookSdk.getSdkVersion());
    }
}
