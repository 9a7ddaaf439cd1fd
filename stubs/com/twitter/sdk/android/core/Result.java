/*
 * Stand-in for the Twitter kit's com.twitter.sdk.android.core.Result (the Twitter kit is not on Maven Central): a call's data
 * and, where an HTTP call made it, the real retrofit2.Response.
 */
package com.twitter.sdk.android.core;

import retrofit2.Response;

public class Result<T> {
    public final T data;
    public final Response response;

    public Result(T data, Response response) {
        this.data = data;
        this.response = response;
    }
}
