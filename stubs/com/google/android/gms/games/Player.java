/* Stand-in for Play Games' Player (see GoogleApiClient): the signed-in account as a player. */
package com.google.android.gms.games;

public class Player {
    private final String id;
    private final String name;

    public Player(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getPlayerId() {
        return id;
    }

    public String getDisplayName() {
        return name;
    }
}
