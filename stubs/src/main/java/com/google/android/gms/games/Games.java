// Stand-in for com.google.android.gms.games.Games (Google Play services), not the real SDK: leaderboards and
// achievements are kept on this machine by PlayGamesStandIn. The intents name the actions of the Play Games screens,
// which this machine does not have.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {

    public static final Api API = new Api("Games.API");

    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Leaderboards Leaderboards = new Leaderboards() {

        @Override
        public Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }

        @Override
        public void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
            // Unlike the real SDK, which sends the score to the Play Games servers, this stub
            // keeps it in this installation's shared preferences.
            PlayGamesStandIn.submitScore(apiClient.getContext(), leaderboardId, score);
        }
    };

    public static final Achievements Achievements = new Achievements() {

        @Override
        public Intent getAchievementsIntent(GoogleApiClient apiClient) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload) {
            final AchievementBuffer achievements = new AchievementBuffer(PlayGamesStandIn.getAchievements(apiClient.getContext()));
            return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {

                @Override
                public Status getStatus() {
                    // This stub always reports success, while the real load can fail, such as when
                    // the client is not connected.
                    return new Status(Status.SUCCESS);
                }

                @Override
                public AchievementBuffer getAchievements() {
                    return achievements;
                }
            });
        }

        @Override
        public void increment(GoogleApiClient apiClient, String id, int numSteps) {
            PlayGamesStandIn.increment(apiClient.getContext(), id, numSteps);
        }
    };
}
