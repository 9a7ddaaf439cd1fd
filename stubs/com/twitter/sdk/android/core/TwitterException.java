/*
 * Stand-in for the Twitter kit's com.twitter.sdk.android.core.TwitterException (the Twitter kit is not on Maven Central).
 */
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
