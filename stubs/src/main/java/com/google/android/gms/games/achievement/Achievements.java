// Stand-in for com.google.android.gms.games.achievement.Achievements (Google Play services), not the real SDK: the
// achievements API of the Play Games stand-in (its implementation is Games.Achievements).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Achievements {

    interface LoadAchievementsResult {

        Status getStatus();

        AchievementBuffer getAchievements();
    }

    Intent getAchievementsIntent(GoogleApiClient apiClient);

    PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload);

    void increment(GoogleApiClient apiClient, String id, int numSteps);
}
