/* Stand-in for Play Games' Games entry point (see GoogleApiClient). */
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("games");
    /**
     * Kept in memory for every client alike, not per player.
     */
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
    public static final Players Players = new Players();
}
