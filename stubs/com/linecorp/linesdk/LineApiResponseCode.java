/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.LineApiResponseCode (the LINE SDK is not on
 * Maven Central), in the SDK's public order: callers report the ordinal.
 */
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR,
    SERVER_ERROR,
    NETWORK_ERROR,
    INTERNAL_ERROR
}
