/*
 * Adjust reporting plugin behind ReportInterface. init builds one AdjustConfig and hands it to
 * Adjust.onCreate, then sets isInitialized. The config gets its environment and log level from one
 * debug flag, an app token, an optional default tracker, a deep-link listener and an optional app
 * secret. reportEvent treats eventName as the Adjust event token and sends the parameter map,
 * either all as partner parameters or all as callback parameters. setPushToken forwards the token
 * straight to Adjust.
 */
package com.tencent.gcloud.msdk.report;

import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.Report.ReportInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Adjust 上报插件
 */
public class AdjustReport implements ReportInterface {
	private static final String MSDK_ADJUST_REPORT_TYPE = "AdjustReport";
	private static final String ADJUST_APP_TOKEN            =  "ADJUST_APP_TOKEN_ANDROID";
	private static final String MSDK_ADJUST_DEBUG="Adjust";
	private static final String MSDK_ADJUST_CHANNEL      ="Adjust";
	private static final String MSDK_ADJUST_INFO1  =  "ADJUST_INFO1_ANDROID";
	private static final String MSDK_ADJUST_INFO2  =  "ADJUST_INFO2_ANDROID";
	private static final String MSDK_ADJUST_INFO3  =  "ADJUST_INFO3_ANDROID";
	private static final String MSDK_ADJUST_INFO4  =  "ADJUST_INFO4_ANDROID";
	private static final String MSDK_ADJUST_APPSECRET = "ADJUST_APPSECRET_ANDROID";
	private static final String MSDK_ADJUST_LAUNCH_DEEP_LINKING    = "ADJUST_OPEN_DEEPLINK_ENABLE";
	private static final String MSDK_ADJUST_DEFERED_REATTRIBUTION  = "ADJUST_DEFERED_REATTRIBUTION";
	private static final String MSDK_ADJUST_IS_PARTNER_PARAMETERS  = "isPartnerParameters";
	/**
	 * Set to true only at the end of init, after Adjust.onCreate has returned; nothing in this
	 * class resets it.
	 */
	public static boolean isInitialized = false;


	@Override
	public void init() {
		MSDKLog.d("AdjustReport start");
		Context context= MSDKPlatform.getActivity().getApplicationContext();
		boolean debugConfig = IT.getDebugConfig(MSDK_ADJUST_DEBUG , false);
		// The one debug flag picks both the sandbox or production environment here and, further
		// down, verbose or error-only logging.
		String environment = debugConfig ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
		String appToken = IT.getConfig(ADJUST_APP_TOKEN, "");
		AdjustConfig config = new AdjustConfig(context, appToken, environment);
		// The default tracker is applied only when IT.getAdjustTrackerToken returns a non-empty
		// value; otherwise the config keeps no default tracker.
		String trackerToken = IT.getAdjustTrackerToken();
		if (IT.isNonEmpty(trackerToken)) {
			MSDKLog.d("set default tracker : " + trackerToken);
			config.setDefaultTracker(trackerToken);
		}
		config.setLogLevel(debugConfig ? LogLevel.VERBOSE : LogLevel.ERROR);
		// Both helpers change the config in place, so they must run before Adjust.onCreate, which
		// consumes it.
		setDeepLinking(config);
		setAppSecret(config);
		Adjust.onCreate(config);
		isInitialized = true;

		IT.reportPlugin("5.5.000.1031", MSDK_ADJUST_CHANNEL, null, null, null);
	}

	@Override
	public void reportEvent(String channelName, String eventName, HashMap<String, String> paramsMap, boolean realTime, String extJsonStr) {
		MSDKLog.d("["+ channelName +"] reportEvent eventName : " + eventName + ", isRealTime : " + realTime + ", params : " +
				(paramsMap != null ? paramsMap.toString() : "NULL") + " extraJson : " + extJsonStr);

		// An empty event name ends the call with an error log and nothing is tracked, whereas the
		// Firebase plugin substitutes a default name.
		if(IT.isEmpty(eventName)) {
			MSDKLog.e("[ " + channelName + " ] must identify a event token in eventName");
			return ;
		}
		MSDKLog.d("[ "+ channelName +" ] " + eventName + " is executing");

		// When the isPartnerParameters key in extJsonStr is true, every entry becomes a partner
		// parameter; otherwise every entry becomes a callback parameter. One event never gets both
		// kinds.
		boolean isPartnerParameters = IT.getJsonBoolean(extJsonStr,MSDK_ADJUST_IS_PARTNER_PARAMETERS);
		AdjustEvent adjEvent = new AdjustEvent(eventName);
		// A null or empty map still sends the event, just with no parameters.
		if(paramsMap != null && !paramsMap.isEmpty()) {
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				if(isPartnerParameters) {
					adjEvent.addPartnerParameter(entry.getKey(), entry.getValue());
				} else {
					adjEvent.addCallbackParameter(entry.getKey(), entry.getValue());
				}
			}
		}
        Adjust.trackEvent(adjEvent);
	}

	@Override
	public void setPushToken(String channelName, String token) {
		MSDKLog.d("[ "+ channelName + " ] Adjust push token : " + token);
		Adjust.setPushToken(token);
	}

	/**
	 * Adds an app secret only when the secret id lookup is non-empty; otherwise it logs an error
	 * and the config has no secret. Each of the five strings goes through valueOf, so an empty or
	 * non-numeric part becomes 0: "42" with an empty info3 gives secretId 42 and info3 0.
	 * Exceptions from setAppSecret are caught, so init still reaches Adjust.onCreate.
	 */
	private void setAppSecret(AdjustConfig config) {
		String secretIdStr = IT.getConfig(MSDK_ADJUST_APPSECRET, "");
		if( IT.isNonEmpty(secretIdStr) ) {
			String info1Str = IT.getConfig(MSDK_ADJUST_INFO1, "");
			String info2Str = IT.getConfig(MSDK_ADJUST_INFO2, "");
			String info3Str = IT.getConfig(MSDK_ADJUST_INFO3, "");
			String info4Str = IT.getConfig(MSDK_ADJUST_INFO4, "");

			// Both log lines print *** in place of every value, so no secret part is written to
			// the log.
			MSDKLog.d("secretIdStr is : ***"
					+ " info1Str is : ***"
					+ " info2Str is : ***"
					+ " info3Str is : ***"
					+ " info4Str is : ***");

			long secretId = valueOf(secretIdStr);
			long info1 = valueOf(info1Str);
			long info2 = valueOf(info2Str);
			long info3 = valueOf(info3Str);
			long info4 = valueOf(info4Str);
			MSDKLog.d("secretId is : ***"
					+ " info1 is : ***"
					+ " info2 is : ***"
					+ " info3 is : ***"
					+ " info4 is : ***");
			try {
				config.setAppSecret(secretId, info1, info2, info3, info4);
			} catch (Exception e) {
				MSDKLog.e("set app secret error, message: " + e.getMessage());
			}
		} else {
			MSDKLog.e("secretId is empty");
		}
	}

	/**
	 * The listener reads both config flags each time a deferred deep link arrives, not once during
	 * init.
	 */
	private void setDeepLinking(AdjustConfig config) {
		try {
			config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
				@Override
				public boolean launchReceivedDeeplink(Uri deepLink) {
					try {
						// With deferred reattribution enabled, the link is passed to
						// Adjust.appWillOpenUrl and a report log entry is written. Any exception
						// is caught here so that the return value below is still computed.
						boolean deferedReattribution = IT.getConfig(MSDK_ADJUST_DEFERED_REATTRIBUTION, false);
						if(deferedReattribution) {
							Adjust.appWillOpenUrl(deepLink);
							IT.reportLog(MSDK_ADJUST_REPORT_TYPE, null, "{\"method\":\"appWillOpenUrl\"}");
						} else {
							MSDKLog.d("adjust defer reattribution is disabled");
						}
					} catch (Exception exception) {
						MSDKLog.e("adjust open deep link " + (deepLink == null ? "null" : deepLink.toString()) + " failed : " + exception.getMessage());
					}
					// The returned flag tells the Adjust SDK whether to open the deep link itself;
					// it defaults to false, so the link is not launched unless enabled.
					boolean launchDeeplinkEnable = IT.getConfig(MSDK_ADJUST_LAUNCH_DEEP_LINKING, false);
		            return launchDeeplinkEnable;
		        }
			});
		} catch (Exception e) {
			MSDKLog.e("set deep link error, message: " + e.getMessage());
		}
	}

	/**
	 * Returns 0 whenever Long.valueOf throws NumberFormatException, which covers "", null, "12a"
	 * and values beyond the long range. "123" gives 123.
	 */
	private long valueOf(String string) {
		long ret  = 0;
		try {
			ret =  Long.valueOf(string);
		} catch (NumberFormatException e) {
			MSDKLog.d("catch exception : " + e.getMessage());
		}
		return ret;
	}
}
