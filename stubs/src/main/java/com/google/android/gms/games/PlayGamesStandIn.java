// Part of the Play Games stand-ins (not a class of the real Google Play services SDK): the player's Play Games
// account on this machine, that is whether the player has signed in, the best score of each leaderboard and the steps
// of each achievement, all kept in this installation's shared preferences.
package com.google.android.gms.games;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.games.achievement.Achievement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PlayGamesStandIn {

    private static final String SIGNED_IN_KEY = "signedIn";

    private static final String LEADERBOARD_PREFIX = "leaderboard.";

    private static final String ACHIEVEMENT_PREFIX = "achievement.";

    public static boolean isSignedIn(Context context) {
        return getPreferences(context).getBoolean(SIGNED_IN_KEY, false);
    }

    /**
     * Signs the player in or out, as the Play Games sign-in screen and Games.signOut do.
     */
    public static void setSignedIn(Context context, boolean signedIn) {
        getPreferences(context).edit().putBoolean(SIGNED_IN_KEY, signedIn).commit();
    }

    /**
     * A leaderboard keeps the best score submitted.
     */
    static synchronized void submitScore(Context context, String leaderboardId, long score) {
        final SharedPreferences preferences = getPreferences(context);
        if (preferences.contains(LEADERBOARD_PREFIX + leaderboardId) == false || score > preferences.getLong(LEADERBOARD_PREFIX + leaderboardId, 0L)) {
            preferences.edit().putLong(LEADERBOARD_PREFIX + leaderboardId, score).commit();
        }
    }

    static synchronized void increment(Context context, String achievementId, int numSteps) {
        final SharedPreferences preferences = getPreferences(context);
        preferences.edit().putInt(ACHIEVEMENT_PREFIX + achievementId, preferences.getInt(ACHIEVEMENT_PREFIX + achievementId, 0) + numSteps).commit();
    }

    /**
     * @return the achievements the player has made progress on
     */
    static synchronized List<Achievement> getAchievements(Context context) {
        final List<Achievement> achievements = new ArrayList<>();
        for (Map.Entry<String, ?> entry : getPreferences(context).getAll().entrySet()) {
            if (entry.getKey().startsWith(ACHIEVEMENT_PREFIX)) {
                final String achievementId = entry.getKey().substring(ACHIEVEMENT_PREFIX.length());
                final int currentSteps = (Integer) entry.getValue();
                achievements.add(new Achievement() {
                    @Override
                    public String getAchievementId() {
                        return achievementId;
                    }

                    @Override
                    public int getCurrentSteps() {
                        return currentSteps;
                    }
                });
            }
        }
        return achievements;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("playGamesStandIn", Context.MODE_PRIVATE);
    }
}
