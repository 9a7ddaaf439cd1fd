/*
 * Stand-in for the Twitter kit's com.twitter.sdk.android.core.Callback (the Twitter kit is not on Maven Central).
 */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
