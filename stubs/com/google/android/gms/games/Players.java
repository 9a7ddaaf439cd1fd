/* Stand-in for Play Games' Players (see GoogleApiClient): the player of the client's account. */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        String account = client.getAccountName();
        if (account == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        int at = account.indexOf('@');
        return new Player(account, at > 0 ? account.substring(0, at) : account);
    }
}
