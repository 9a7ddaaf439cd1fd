/*
 * Stand-in for the Twitter kit's com.twitter.sdk.android.core.TwitterConfig (the Twitter kit is not on Maven Central).
 */
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterConfig {
    final Context context;
    final boolean debug;
    final TwitterAuthConfig twitterAuthConfig;

    private TwitterConfig(Builder builder) {
        this.context = builder.context;
        this.debug = builder.debug;
        this.twitterAuthConfig = builder.twitterAuthConfig;
    }

    /**
     * This stub's builder sets only the context, debug flag and auth config; the Twitter kit's
     * builder also accepts a logger and an executor service.
     */
    public static class Builder {
        private final Context context;
        private boolean debug;
        private TwitterAuthConfig twitterAuthConfig;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            this.context = context.getApplicationContext();
        }

        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.twitterAuthConfig = authConfig;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
