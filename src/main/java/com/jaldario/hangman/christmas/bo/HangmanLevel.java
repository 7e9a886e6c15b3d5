/*
 * Serializable record of one level's settings: theme id and ordinal, level number, the score to
 * enter it and the next level, a word-length category, a language list and Google Play Games
 * leaderboard and achievement ids, all fixed by the constructor.
 */
package com.jaldario.hangman.christmas.bo;

import java.io.Serializable;
import java.util.List;

@Deprecated
public class HangmanLevel implements Serializable {

    /**
     * UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Player keys languages, levels and level states by these packages, and its migration code
     * assigns Default to data lacking a package.
     */
    @Deprecated
    public static enum LevelsPackage {
        Default, SecretBuilders
    }

    @Deprecated
    public static enum WordsLength {
        Any,
        Short,
        Medium,
        Long,
    }

    public final String themeId;
    public final int themeOrdinal;
    public final int level;
    public final long minimumScore;
    public final long nextLevelMinimumScore;
    public final WordsLength wordsLength;
    public final String googlePlayGameServicesLeaderboardId;
    public final String googlePlayGameServicesAchievementId;
    private final List<String> languages;

    /**
     * Parameter order differs from field order: languages comes seventh, before the two Google
     * Play ids, and the list is stored without copying.
     */
    public HangmanLevel(final String themeId, final int themeOrdinal, final int level, final long minimumScore,
            final long nextLevelMinimumScore, final WordsLength wordsLength, final List<String> languages,
            final String googlePlayGameServicesLeaderboardId, final String googlePlayGameServicesAchievementId) {
        this.themeId = themeId;
        this.themeOrdinal = themeOrdinal;
        this.level = level;
        this.minimumScore = minimumScore;
        this.nextLevelMinimumScore = nextLevelMinimumScore;
        this.wordsLength = wordsLength;
        this.languages = languages;
        this.googlePlayGameServicesLeaderboardId = googlePlayGameServicesLeaderboardId;
        this.googlePlayGameServicesAchievementId = googlePlayGameServicesAchievementId;
    }
}
