/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.auth.LineLoginResult (the LINE SDK is not on
 * Maven Central): how a LINE login ended, and the credential on success.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineCredential lineCredential;

    LineLoginResult(LineApiResponseCode responseCode, LineCredential lineCredential) {
        this.responseCode = responseCode;
        this.lineCredential = lineCredential;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    /** null unless the login succeeded with a token. */
    public LineCredential getLineCredential() {
        return lineCredential;
    }
}
