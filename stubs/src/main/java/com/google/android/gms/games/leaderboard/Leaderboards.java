// Stand-in for com.google.android.gms.games.leaderboard.Leaderboards (Google Play services), not the real SDK: the
// leaderboards API of the Play Games stand-in (its implementation is Games.Leaderboards).
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Leaderboards {

    Intent getLeaderboardIntent(GoogleApiClient apiClient, String leaderboardId);

    void submitScore(GoogleApiClient apiClient, String leaderboardId, long score);
}
