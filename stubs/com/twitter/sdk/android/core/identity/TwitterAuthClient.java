/*
 * Stand-in for the Twitter kit's com.twitter.sdk.android.core.identity.TwitterAuthClient (the
 * Twitter kit is not on Maven Central; Twitter's auth is not rebuilt). authorize starts Twitter's
 * auth activity for the config's request code, carrying the consumer key; onActivityResult turns
 * the Intent that activity returns into the callback from what it carries: RESULT_OK with
 * EXTRA_TOKEN and EXTRA_SECRET (and EXTRA_USER_ID, EXTRA_SCREEN_NAME) becomes the active session
 * and a success, anything else a failure with EXTRA_ERROR or the result code.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.core.action.AUTHORIZE";
    public static final String EXTRA_CONSUMER_KEY = "consumer_key";
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_SECRET = "ts";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_SCREEN_NAME = "screen_name";
    public static final String EXTRA_ERROR = "error";

    private final TwitterCore twitterCore;
    private final TwitterAuthConfig authConfig;
    private Callback<TwitterSession> pending;

    /** Throws IllegalStateException before Twitter.initialize. */
    public TwitterAuthClient() {
        this.twitterCore = TwitterCore.getInstance();
        this.authConfig = twitterCore.getAuthConfig();
    }

    public int getRequestCode() {
        return authConfig.getRequestCode();
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null || activity.isFinishing()) {
            callback.failure(new TwitterException("Cannot authorize, activity is null or finishing."));
            return;
        }
        if (pending != null) {
            callback.failure(new TwitterException("Authorize already in progress"));
            return;
        }
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.putExtra(EXTRA_CONSUMER_KEY, authConfig.getConsumerKey());
        try {
            activity.startActivityForResult(intent, getRequestCode());
        } catch (RuntimeException e) {
            callback.failure(new TwitterException("Cannot start the Twitter auth : " + e));
            return;
        }
        pending = callback;
    }

    public void cancelAuthorize() {
        pending = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback<TwitterSession> callback = pending;
        if (requestCode != getRequestCode() || callback == null) {
            return;
        }
        pending = null;
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String secret = data == null ? null : data.getStringExtra(EXTRA_SECRET);
        if (resultCode == Activity.RESULT_OK && token != null && secret != null) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret),
                    data.getLongExtra(EXTRA_USER_ID, 0), data.getStringExtra(EXTRA_SCREEN_NAME));
            twitterCore.getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session, null));
            return;
        }
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        callback.failure(new TwitterException(error != null ? error : "Authorize failed, result code : " + resultCode));
    }
}
