// Stand-in for Google's games service, which can't run here: keeps each leaderboard's best score on this device.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    private static final Map<String, Long> bestScores = new HashMap<>();

    public void submitScore(String leaderboardId, long score) {
        // Keeps the higher score, though library leaderboards can rank lower scores best.
        bestScores.merge(leaderboardId, score, Math::max);
    }

    /** The leaderboard's screen, carrying its id and its best score. */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                .putExtra("leaderboardId", leaderboardId)
                .putExtra("bestScore", (long) bestScores.getOrDefault(leaderboardId, 0L)));
    }
}
