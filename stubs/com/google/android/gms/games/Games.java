/*
 * Plain stand-in for the games service's leaderboards, which no registry serves: a submitted
 * score is kept per leaderboard, and the leaderboard intent names its leaderboard.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.example.games.basegameutils.GameHelper;

import java.util.HashMap;
import java.util.Map;

public final class Games {
    public static final class Leaderboards {
        public static final Map<String, Long> submitted = new HashMap<>();

        public static void submitScore(GameHelper client, String leaderboardId, long score) {
            submitted.put(leaderboardId, score);
        }

        public static Intent getLeaderboardIntent(GameHelper client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }
    }
}
