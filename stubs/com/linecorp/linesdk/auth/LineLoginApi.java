/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginApi (the LINE SDK is not on
 * Maven Central; LINE's auth is not rebuilt). getLoginIntent makes the intent of LINE's auth
 * activity, carrying the channel id and the scope codes; getLoginResultFromIntent turns the Intent
 * that activity returns into a LineLoginResult from what it carries: EXTRA_RESPONSE_CODE names a
 * LineApiResponseCode, and on SUCCESS EXTRA_ACCESS_TOKEN holds the token. No intent, or no
 * known code, is an INTERNAL_ERROR.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.action.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_SCOPE = "scope";
    public static final String EXTRA_RESPONSE_CODE = "response_code";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        if (context == null || channelId == null || channelId.length() == 0) {
            throw new IllegalArgumentException("LINE login needs a context and a channel id");
        }
        StringBuilder scope = new StringBuilder();
        for (Scope s : params.getScopes()) {
            scope.append(scope.length() == 0 ? "" : " ").append(s);
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(EXTRA_SCOPE, scope.toString());
        return intent;
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null);
        }
        LineApiResponseCode code;
        try {
            code = LineApiResponseCode.valueOf(String.valueOf(intent.getStringExtra(EXTRA_RESPONSE_CODE)));
        } catch (IllegalArgumentException e) {
            code = LineApiResponseCode.INTERNAL_ERROR;
        }
        String token = intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        LineCredential credential = code == LineApiResponseCode.SUCCESS && token != null
                ? new LineCredential(new LineAccessToken(token)) : null;
        return new LineLoginResult(code, credential);
    }
}
