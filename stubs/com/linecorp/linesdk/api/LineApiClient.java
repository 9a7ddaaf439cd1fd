/*
 * Stand-in for the LINE SDK's com.linecorp.linesdk.api.LineApiClient (the LINE SDK is not on
 * Maven Central): the client of one LINE channel.
 */
package com.linecorp.linesdk.api;

public interface LineApiClient {
    /** Ends the channel's LINE session. */
    void logout();
}
