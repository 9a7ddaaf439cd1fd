/*
 * Stand-in for the Twitter kit's com.twitter.sdk.android.core.TwitterCore (the Twitter kit is not on Maven Central): the kit's
 * auth config and session manager, available once Twitter.initialize ran.
 */
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static TwitterCore instance;
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    /** Throws IllegalStateException before Twitter.initialize. */
    public static synchronized TwitterCore getInstance() {
        Twitter.getInstance();
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public TwitterAuthConfig getAuthConfig() {
        return Twitter.getInstance().getConfig().twitterAuthConfig;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
