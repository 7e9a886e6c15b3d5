/*
 * Describes one level of the game: its theme, level number, the score needed to reach it and the
 * next one, word length, languages and game-service ids. Static helpers search a list of levels by
 * level number and treat ExtraHangmanLevel entries as outside the regular progression. No extra
 * level is ever returned as a next or unlocked level, and none counts as a goal.
 */
package com.jaldario.hangman.bo;

import java.io.Serializable;
import java.util.List;

public class HangmanLevel implements Serializable {

    public enum LevelsPackage {
        Default,
        SecretBuilders;

        /**
         * Maps a package from the com.jaldario.hangman.christmas model by constant name:
         * SecretBuilders stays SecretBuilders, and any other name becomes Default.
         */
        public static LevelsPackage createNewLevelsPackage(com.jaldario.hangman.christmas.bo.HangmanLevel.LevelsPackage oldPackage) {
            return SecretBuilders.toString().equals(oldPackage.toString()) ? SecretBuilders : Default;
        }

    }

    private static final long serialVersionUID = 1L;

    public final String themeId;
    public final int themeOrdinal;
    public final int level;
    public final long minimumScore;
    public final long nextLevelMinimumScore;
    public final WordsLength wordsLength;
    /**
     * May be null, in which case the level is available in no language.
     */
    private final List<String> languages;
    public final String googlePlayGameServicesLeaderboardId;
    public final String googlePlayGameServicesAchievementId;

    /**
     * Returns the first level whose number matches, or null. List order decides between
     * duplicates.
     */
    public static HangmanLevel getLevel(List<HangmanLevel> allLevels, int level) {
        for (HangmanLevel lLevel : allLevels) {
            if (lLevel.level == level) {
                return lLevel;
            }
        }
        return null;
    }

    /**
     * A level is a goal only if it exists, is not extra and sits at least two below the highest
     * level number. With levels 1 to 5, goal 3 passes (3 < 4) while goal 4 fails.
     */
    public static boolean hasGoal(List<HangmanLevel> allLevels, int goalLevel) {
        HangmanLevel requestedLevel = null;
        int maxLevel = 0;
        for (HangmanLevel lLevel : allLevels) {
            if (lLevel.level == goalLevel) {
                requestedLevel = lLevel;
            }
            if (lLevel.level > maxLevel) {
                maxLevel = lLevel.level;
            }
        }
        if (requestedLevel == null) {
            return false;
        }
        return (!(requestedLevel instanceof ExtraHangmanLevel) && goalLevel < maxLevel - 1);
    }

    /**
     * Only the first entry numbered level + 1 is examined. If it is extra, the result is null even
     * when a regular level with that number follows.
     */
    public static HangmanLevel getNextLevel(List<HangmanLevel> allLevels, int level) {
        for (HangmanLevel lLevel : allLevels) {
            if (lLevel.level == level + 1) {
                return lLevel instanceof ExtraHangmanLevel ? null : lLevel;
            }
        }
        return null;
    }

    /**
     * Returns the next level only when both the current and next numbers exist, the current one is
     * regular, and the score reaches the next minimum. With next.minimumScore 500, a score of 500
     * unlocks it and 499 yields null.
     */
    public static HangmanLevel getUnlockedLevel(List<HangmanLevel> allLevels, int currentLevel, String language, long currentScore) {
        HangmanLevel current = null;
        HangmanLevel next = null;
        int maxLevel = 0;
        for (HangmanLevel lLevel : allLevels) {
            if (lLevel.level == currentLevel) {
                current = lLevel;
            }
            if (lLevel.level == currentLevel + 1) {
                next = lLevel;
            }
            if (lLevel.level > maxLevel) {
                maxLevel = lLevel.level;
            }
        }
        if (current != null && next != null) {
            if (current instanceof ExtraHangmanLevel) {
                return null;
            }
            if (currentScore >= next.minimumScore && !(next instanceof ExtraHangmanLevel)) {
                return next;
            }
        }
        return null;
    }

    /**
     * Returns a list index, not a level number. An empty list yields -1 from the fallback.
     */
    public static int getSuggestedLevelIndex(List<HangmanLevel> allLevels, int playerMaxLevel) {
        for (int i = 0; i < allLevels.size(); i++) {
            if (allLevels.get(i).level == playerMaxLevel) {
                return i;
            }
        }
        // Fallback when playerMaxLevel is absent: start at the last index and keep the index of the
        // regular level with the smallest number below the one there.
        int lowestLevel = allLevels.size() - 1;
        // Example with levels [3, 1, 2] and an absent target: the start index 2 holds level 2,
        // level 1 is lower, so index 1 is returned.
        for (HangmanLevel lLevel : allLevels) {
            if (!(lLevel instanceof ExtraHangmanLevel) && lLevel.level < allLevels.get(lowestLevel).level) {
                lowestLevel = allLevels.indexOf(lLevel);
            }
        }
        return lowestLevel;
    }

    public HangmanLevel( String aThemeId, int aThemeOrdinal, int aLevel, long aMinimumScore, long aNextLevelMinimumScore, WordsLength aWordsLength,
                    List<String> aLanguages, String aGooglePlayGameServicesLeaderboardId, String aGooglePlayGameServicesAchievementId) {
        themeId = aThemeId;
        themeOrdinal = aThemeOrdinal;
        level = aLevel;
        minimumScore = aMinimumScore;
        nextLevelMinimumScore = aNextLevelMinimumScore;
        wordsLength = aWordsLength;
        languages = aLanguages;
        googlePlayGameServicesLeaderboardId = aGooglePlayGameServicesLeaderboardId;
        googlePlayGameServicesAchievementId = aGooglePlayGameServicesAchievementId;
    }

    public enum WordsLength {
        Any,
        Short,
        Medium,
        Long
    }

    public final boolean isAvailable(String aLanguage) {
        if (languages == null) {
            return false;
        }
        return languages.contains(aLanguage);
    }

    /**
     * Credits still missing to reach minimumScore. A score of 120 against 300 needs 180, and a
     * score at or above 300 needs 0.
     */
    public final int computeCreditsToUnlock(long aScore) {
        return minimumScore < aScore ? 0: (int) (minimumScore - aScore);
    }

    /**
     * Marker subclass with no extra state; the static helpers above test for it with instanceof.
     */
    public static final class ExtraHangmanLevel extends HangmanLevel {

        private static final long serialVersionUID = 1L;

        public ExtraHangmanLevel(String aThemeId, int aThemeOrdinal, int aLevel, long aMinimumScore, long aNextLevelMinimumScore, WordsLength aWordsLength,
                                 List<String> aLanguages, String aGooglePlayGameServicesLeaderboardId, String aGooglePlayGameServicesAchievementId) {
            super(aThemeId, aThemeOrdinal, aLevel, aMinimumScore, aNextLevelMinimumScore, aWordsLength, aLanguages,
                    aGooglePlayGameServicesLeaderboardId, aGooglePlayGameServicesAchievementId);
        }
    }
}
