/*
 * Sets up the Twitter SDK. init reads the key and secret, and only when both are non-empty does it
 * build a TwitterConfig through getTwitterConfig, call Twitter.initialize, and then call
 * IT.reportPlugin. getTwitterConfig is public and builds the config without initializing anything.
 */
package com.tencent.gcloud.msdk.twitter;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

public class MSDKTwitterTools {

  public static final int TWITTER_CHANNEL_ID = 9;
  public static final String TWITTER_CHANNEL = "Twitter";
  private static final String MSDK_TWITTER_DEBUG = "Twitter";
  public static final String MSDK_TWITTER_KEY = "TWITTER_KEY";
  public static final String MSDK_TWITTER_SECRET = "TWITTER_SECRET";
  
  /**
   * twitter 初始化
   * 
   * @param seqID
   */
  public static void init(String seqID) {
	  
    MSDKLog.d("[ " + seqID + "]  Twitter initialize start ");
    String twtKey = IT.getConfig(MSDK_TWITTER_KEY, "");
    String twtSecret = IT.getConfig(MSDK_TWITTER_SECRET, "");
    
    // If either value is empty, init returns early, so neither Twitter.initialize nor reportPlugin
    // is called.
    if (IT.isEmpty(twtKey) || IT.isEmpty(twtSecret)) {
      MSDKLog.e("[ " + seqID + "] Twitter init failed，TWITTER_KEY or TWITTER_SECRET in MSDKConfig.ini is null");
      return;
    } 
    
    Twitter.initialize(getTwitterConfig(twtKey, twtSecret));

    IT.reportPlugin("5.8.000.1271", "Twitter", "3.1.1", seqID, null);
  }

  
  /**
   * 获取配置 TwitterConfig
   * 
   * @param twtKey
   * @param twtSecret
   * @return TwitterConfig
   */
  public static TwitterConfig getTwitterConfig(String twtKey, String twtSecret) {
    // The builder takes the Activity from MSDKPlatform, while the report plugins use its
    // application context.
    TwitterConfig.Builder builder = new TwitterConfig.Builder(MSDKPlatform.getActivity());
    // SDK debug mode follows the "Twitter" debug setting, which defaults to false.
    builder.debug(IT.getDebugConfig(MSDK_TWITTER_DEBUG, false));

    // The key is logged in full but the secret is masked.
    MSDKLog.d("twitter config, key : " + twtKey + ", secret : ***");

    TwitterAuthConfig authConfig = new TwitterAuthConfig(twtKey, twtSecret);
    builder.twitterAuthConfig(authConfig);
    return builder.build();
  }
}
