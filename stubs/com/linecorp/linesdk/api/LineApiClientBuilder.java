/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.api.LineApiClientBuilder (the LINE SDK is not
 * on Maven Central). LINE's servers are not rebuilt: the client's logout ends the session only on
 * this device, which here holds nothing but the log line.
 */
package com.linecorp.linesdk.api;

import android.content.Context;
import android.util.Log;

public class LineApiClientBuilder {
    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        if (context == null || channelId == null || channelId.length() == 0) {
            throw new IllegalArgumentException("LineApiClient needs a context and a channel id");
        }
        this.channelId = channelId;
    }

    public LineApiClient build() {
        return new LineApiClient() {
            @Override
            public void logout() {
                Log.d("LineApiClient", "logout of channel " + channelId);
            }
        };
    }
}
