// Stand-in for com.google.android.gms.games.achievement.AchievementBuffer (Google Play services), not the real SDK:
// the achievements a load returned.
package com.google.android.gms.games.achievement;

import java.util.List;

public final class AchievementBuffer {

    private final List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }
}
