/*
 * Stand-in for the Twitter kit's com.twitter.sdk.android.core.Twitter (the Twitter kit is not on Maven Central): the kit's
 * initialisation, which every other part of the kit needs first.
 */
package com.twitter.sdk.android.core;

public class Twitter {
    private static volatile Twitter instance;
    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static void initialize(TwitterConfig config) {
        instance = new Twitter(config);
    }

    /** Throws IllegalStateException before initialize. */
    static Twitter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    TwitterConfig getConfig() {
        return config;
    }
}
