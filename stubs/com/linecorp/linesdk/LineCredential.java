/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.LineCredential (the LINE SDK is not on Maven
 * Central): what a LINE login grants.
 */
package com.linecorp.linesdk;

public class LineCredential {
    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
