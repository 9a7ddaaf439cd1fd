/*
 * Stand-in for Play Games' Achievements (see GoogleApiClient): keeps the unlocked achievements and
 * the steps added to incremental ones, and opens the achievements screen.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Achievements {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    public interface UpdateAchievementResult extends Result {
    }

    public final Set<String> unlocked = new HashSet<String>();
    /** Achievement id -> steps added so far. */
    public final Map<String, Integer> steps = new HashMap<String, Integer>();

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent(ACTION_SHOW_ACHIEVEMENTS);
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        Status status = check(client, id);
        if (status.isSuccess()) {
            unlocked.add(id);
        }
        return result(status);
    }

    public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
        Status status = numSteps <= 0 ? new Status(Status.DEVELOPER_ERROR, "steps must be more than 0 : " + numSteps) : check(client, id);
        if (status.isSuccess()) {
            // Steps only add up here: reaching an incremental achievement's total never unlocks
            // it, as it would in Play Games.
            Integer old = steps.get(id);
            steps.put(id, (old == null ? 0 : old) + numSteps);
        }
        return result(status);
    }

    private static Status check(GoogleApiClient client, String id) {
        // A disconnected client gets a DEVELOPER_ERROR status here, where Play Games' calls throw
        // IllegalStateException instead.
        if (!client.isConnected()) {
            return new Status(Status.DEVELOPER_ERROR, "client not connected");
        }
        if (id == null || id.isEmpty()) {
            return new Status(Status.DEVELOPER_ERROR, "no achievement id");
        }
        return new Status(Status.SUCCESS, null);
    }

    private static PendingResult<UpdateAchievementResult> result(final Status status) {
        return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
