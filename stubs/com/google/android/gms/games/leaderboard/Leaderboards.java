/*
 * Stand-in for Play Games' Leaderboards (see GoogleApiClient): keeps each board's best submitted
 * score, and opens the board screen.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";

    public interface SubmitScoreResult extends Result {
    }

    /** Board id -> best score submitted. */
    public final Map<String, Long> bestScores = new HashMap<String, Long>();

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
        final Status status;
        // A disconnected client gets a DEVELOPER_ERROR status here, where Play Games' calls throw
        // IllegalStateException instead.
        if (!client.isConnected()) {
            status = new Status(Status.DEVELOPER_ERROR, "client not connected");
        } else if (leaderboardId == null || leaderboardId.isEmpty()) {
            status = new Status(Status.DEVELOPER_ERROR, "no leaderboard id");
        } else {
            Long best = bestScores.get(leaderboardId);
            // Always keeps the larger score, even for boards where Play Games ranks smaller scores
            // as better.
            bestScores.put(leaderboardId, best == null ? score : Math.max(best, score));
            status = new Status(Status.SUCCESS, null);
        }
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
