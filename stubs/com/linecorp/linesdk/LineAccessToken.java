/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.LineAccessToken (the LINE SDK is not on Maven
 * Central): the access token a LINE login grants.
 */
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
