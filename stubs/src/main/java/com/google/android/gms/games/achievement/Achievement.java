// Stand-in for com.google.android.gms.games.achievement.Achievement (Google Play services), not the real SDK: an
// incremental achievement of the player, as kept on this machine by the Play Games stand-in.
package com.google.android.gms.games.achievement;

public interface Achievement {

    String getAchievementId();

    int getCurrentSteps();
}
