/*
 * Firebase Analytics reporting plugin. init stores the FirebaseAnalytics instance in a static
 * field, and reportEvent copies the string parameters into a Bundle and logs the event through
 * that instance. init must run first, or events are dropped with an error log. Push tokens are not
 * used.
 */
package com.tencent.gcloud.msdk.report;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.Report.ReportInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase 统计上报插件
 */
public class FirebaseReport implements ReportInterface {
	/**
	 * Static and shared by every instance; it stays null until init runs.
	 */
	public static FirebaseAnalytics mFirebaseAnalytics;
	private static final String DEFAULT_EVENT_NAME = "default_event";
	@Override
	public void init() {
		MSDKLog.d("Firebase Report init start");
		// Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(MSDKPlatform.getActivity().getApplicationContext());
		IT.reportPlugin("5.5.000.940", "Firebase", null, null, "{\"channel\":\"FirebaseReport\"}");
	}

	@Override
	public void reportEvent(String channelName, String eventName, HashMap<String, String> paramsMap, boolean realTime, String extJsonStr) {
		MSDKLog.d("["+ channelName +"] reportEvent eventName : " + eventName + ", isRealTime : " + realTime + ", params : " +
				(paramsMap != null ? paramsMap.toString() : "NULL") + " extraJson : " + extJsonStr);

		// A null or empty name becomes "default_event", so an event is still logged.
		if(!IT.isNonEmpty(eventName)) {
			eventName =  DEFAULT_EVENT_NAME;
		}

		Bundle bundle = new Bundle();
		// Every value goes in as a String; a null map yields an empty Bundle.
		if(paramsMap != null) {
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				bundle.putString(entry.getKey(), entry.getValue());
			}
		}
		if(mFirebaseAnalytics == null) {
			MSDKLog.e("Firebase cannot reportEvent, init first please");
		}
		else{
			mFirebaseAnalytics.logEvent(eventName, bundle);
		}
	}

	@Override
	public void setPushToken(String channelName, String token) {
		// Only logs; the token goes nowhere.
		MSDKLog.d("[ "+ channelName + " ] Firebase push token, not need");
	}
}
