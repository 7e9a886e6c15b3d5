/*
 * Keeps one player's progress across Java serialization: per package and language it records the
 * current, suggested, unlocked and purchased levels, and per package, language and level a
 * LevelState with scores and played words. getNewWord, addWonWord and addLostWord share
 * prepareLevel, which creates level state on first use, and clearWordsIfNecessary, which resets a
 * level's played history once too few unplayed words remain. getLevel reads the language stored by
 * setLanguage and yields 0 until one is set. readObject rebuilds the package-and-language keyed
 * maps from the older string-keyed fields, filing them under Default, then nulls those fields.
 */
package com.jaldario.hangman.christmas.bo;

import com.jaldario.hangman.christmas.bo.HangmanLevel.LevelsPackage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;

/**
 * A data structure to contain the player.
 */
@Deprecated
public final class Player implements Serializable {

    public static final String PLAYER_ID = "player";

    /**
     * UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Once no more than this many words of a level remain unplayed, the played words of that level are cleared.
     */
    private static final int MINIMUM_WORDS_COUNT = 20;

    /**
     * Credit amount tied to one purchase, stored in purchaseStates under a string key; the private
     * constructor limits creation to code inside Player.
     */
    @Deprecated
    public static final class PurchaseState implements Serializable {

        /**
         * UID.
         */
        private static final long serialVersionUID = 1L;

        public final int credits;

        private PurchaseState(int credits) {
            this.credits = credits;
        }
    }


    @Deprecated
    public static interface OnCreditsListener {

        void onCredits(String userId, int credits);
    }

    /**
     * Public mutable counters for credits asked, as a sum and a count, and credits purchased;
     * toString reports the three counters but omits id.
     */
    @Deprecated
    public static final class CreditAnalytics implements Serializable {

        /**
         * UID.
         */
        private static final long serialVersionUID = 1L;

        public final String id;
        public int creditsAskedSum;
        public int creditsAskedCount;
        public int creditsPurchasedSum;

        public CreditAnalytics(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "creditsAskedSum=" + this.creditsAskedSum + ",creditsAskedCount=" + this.creditsAskedCount +
                    ",creditsPurchasedSum=" + this.creditsPurchasedSum;
        }
    }

    @Deprecated
    public static enum AnalyticsEvent {
        GameStart,
        GameGivenUp,
        GameQuitted,
        GameWordNotFound,
        GameWordFound,
        GameHintDisplay,
        GameHintBuy,
        GameLetterRemoveBuy,
        GameJokerBuy,
        GameUnveiledLetterBuy,
        GameWordSkipBuy,
        GameResurrection,
        GameReplay;

        /**
         * True for the six events that computeCreditsExpensed charges; the others, including
         * GameHintBuy and GameReplay, add nothing to the spend total.
         */
        public boolean isOption() {
            return this == GameHintDisplay || this == GameLetterRemoveBuy || this == GameJokerBuy || this == GameUnveiledLetterBuy || this == GameWordSkipBuy || this == GameResurrection;
        }
    }

    /**
     * Event counts, where an event missing from the map reads as 0. get and computeCreditsExpensed
     * lock on the instance, while code with access to the protected map can change it outside that
     * lock.
     */
    @Deprecated
    public static class Analytics implements Serializable {

        /**
         * UID.
         */
        private static final long serialVersionUID = 1L;

        protected final Map<AnalyticsEvent, Integer> analyticsEvents = new HashMap<AnalyticsEvent, Integer>();

        @Override
        public String toString() {

            StringBuilder builder = new StringBuilder();

            // Walks every event in declaration order, zeros included, for example "GameStart=0,
            // GameGivenUp=2, ..."; the separator goes before each entry but the first, so nothing
            // trails.
            for (AnalyticsEvent event : AnalyticsEvent.values()) {

                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(event.toString()).append("=").append(this.get(event));
            }

            return builder.toString();
        }

        public synchronized int get(AnalyticsEvent analyticsEvent) {

            Integer count = this.analyticsEvents.get(analyticsEvent);
            if (count == null) {
                count = 0;
            }

            return count;
        }

        /**
         * Sums count times unit price over option events only. Example: 3 GameJokerBuy at 5 and 2
         * GameHintDisplay at 1 give 15 + 2 = 17. Each option event present in the map needs a
         * price in creditsMap, since a missing one unboxes null and throws NullPointerException.
         */
        public synchronized int computeCreditsExpensed(Map<AnalyticsEvent, Integer> creditsMap) {

            int total = 0;
            for (Entry<AnalyticsEvent, Integer> event : this.analyticsEvents.entrySet()) {

                if (event.getKey().isOption()) {
                    total += event.getValue() * creditsMap.get(event.getKey());
                }
            }

            return total;
        }

    }

    /**
     * Player-wide analytics holding one Analytics per level number in analytics.
     */
    @Deprecated
    public static final class PlayerAnalytics extends Analytics {

        /**
         * UID.
         */
        private static final long serialVersionUID = 1L;

        public final String id;
        public final Map<Integer, Analytics> analytics = new HashMap<Integer, Player.Analytics>();

        public PlayerAnalytics(String id) {
            this.id = id;
        }

        /**
         * Totals only the per-level children, each computed under its own lock; counts in this
         * object's inherited map are not included. Example: levels spending 17 and 4 give 21.
         */
        @Override
        public synchronized int computeCreditsExpensed(Map<AnalyticsEvent, Integer> creditsMap) {

            int total = 0;

            for (Analytics levelAnalytics : this.analytics.values()) {
                total += levelAnalytics.computeCreditsExpensed(creditsMap);
            }

            return total;
        }

    }

    /**
     * Key of levelStates combining package, level number and language; equals and hashCode cover
     * all three, so an identifier built afresh for a lookup finds the state stored under an equal
     * one.
     */
    @Deprecated
    public static final class LevelIdentifier implements Serializable {

        /**
         * UID.
         */
        private static final long serialVersionUID = 1L;

        public final LevelsPackage levelsPackage;
        public final int level;
        public final String language;

        private LevelIdentifier(LevelsPackage levelsPackage, int level, String language) {
            this.levelsPackage = levelsPackage;
            this.level = level;
            this.language = language;
        }

        /**
         * Usual 31-multiplier mix of the same three fields equals compares; a null language or
         * package contributes 0, consistent with equals treating two nulls as equal.
         */
        @Override
        public int hashCode() {

            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.language == null) ? 0 : this.language.hashCode());
            result = prime * result + this.level;
            result = prime * result + ((this.levelsPackage == null) ? 0 : this.levelsPackage.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {

            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Exact class comparison; since the class is final this matches an instanceof test.
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            LevelIdentifier other = (LevelIdentifier) obj;
            if (this.language == null) {
                if (other.language != null) {
                    return false;
                }
            } else if (!this.language.equals(other.language)) {
                return false;
            }
            if (this.level != other.level) {
                return false;
            }
            if (this.levelsPackage != other.levelsPackage) {
                return false;
            }
            return true;
        }

        /**
         * A stream without levelsPackage leaves it null because deserialization runs no field
         * initializer or constructor; the final field is set to Default by reflection so it equals
         * identifiers built with Default. A reflection failure is swallowed and the field stays
         * null.
         */
        private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

            // Do the default reading
            ois.defaultReadObject();

            if (levelsPackage == null) {
                try {
                    Field specialNewField = LevelIdentifier.class.getDeclaredField("levelsPackage");
                    specialNewField.setAccessible(true);
                    specialNewField.set(this, LevelsPackage.Default);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Key for the per-package, per-language maps, built through from; unlike LevelIdentifier it
     * ignores the level, so all levels of a language share one entry.
     */
    @Deprecated
    public static final class PackageLanguageIdentifier implements Serializable {

        /**
         * UID.
         */
        private static final long serialVersionUID = 1L;

        public static PackageLanguageIdentifier from(LevelsPackage levelsPackage, String language) {
            return new PackageLanguageIdentifier(levelsPackage, language);
        }

        public final LevelsPackage levelsPackage;
        public final String language;

        private PackageLanguageIdentifier(LevelsPackage levelsPackage, String language) {
            this.levelsPackage = levelsPackage;
            this.language = language;
        }

        /**
         * Same null-safe scheme as LevelIdentifier.hashCode, without the level.
         */
        @Override
        public int hashCode() {

            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.language == null) ? 0 : this.language.hashCode());
            result = prime * result + ((this.levelsPackage == null) ? 0 : this.levelsPackage.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {

            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (this.getClass() != obj.getClass()) {
                return false;
            }
            PackageLanguageIdentifier other = (PackageLanguageIdentifier) obj;
            if (this.language == null) {
                if (other.language != null) {
                    return false;
                }
            } else if (!this.language.equals(other.language)) {
                return false;
            }
            if (this.levelsPackage != other.levelsPackage) {
                return false;
            }
            return true;
        }
    }

    /**
     * Per-level progress: won and lost word sets plus current and best score. The sets are public
     * and final, so their contents can also be changed from outside.
     */
    @Deprecated
    public static final class LevelState implements Serializable {

        /**
         * UID.
         */
        private static final long serialVersionUID = 1L;

        public final Set<String> wonWords = new HashSet<String>();
        public final Set<String> lostWords = new HashSet<String>();

        private long currentScore = 0;
        private long bestScore = 0;

        public long getCurrentScore() {
            return this.currentScore;
        }

        /**
         * Replaces only the current score; Player.setScore is what also raises the best score.
         */
        public void setScore(long score) {
            this.currentScore = score;
        }

        public long getBestScore() {
            return this.bestScore;
        }

        public void setBestScore(long bestScore) {
            this.bestScore = bestScore;
        }

        /**
         * A word in both sets counts twice.
         */
        public int getPlayedWordsCount() {
            return this.wonWords.size() + this.lostWords.size();
        }

        public boolean hasPlayedWord(String word) {
            return this.wonWords.contains(word) || this.lostWords.contains(word);
        }

        public void addWonWord(String word) {
            this.wonWords.add(word);
        }

        public void addLostWord(String word) {
            this.lostWords.add(word);
        }

        /**
         * Used by Player's reset of played history; both scores are kept.
         */
        public void clearPlayedWords() {
            this.wonWords.clear();
            this.lostWords.clear();
        }
    }

    /**
     * Unlocked level numbers per package and language, in unlock order since unlockLevel creates
     * LinkedHashSet values.
     */
    public final Map<PackageLanguageIdentifier, Set<Integer>> newUnlockedLevels = new HashMap<Player.PackageLanguageIdentifier, Set<Integer>>();
    /**
     * Purchased levels per package and language; as a Hashtable it rejects null keys and values.
     */
    public final Map<PackageLanguageIdentifier, Set<Integer>> newPurchasedLevels = new Hashtable<PackageLanguageIdentifier, Set<Integer>>();
    /**
     * Current level per package and language, written by setLevel and setLanguage and read by
     * getLevel.
     */
    public final Map<PackageLanguageIdentifier, Integer> newLevels = new HashMap<Player.PackageLanguageIdentifier, Integer>();
    /**
     * Current language per package; as a Hashtable it throws NullPointerException when setLanguage
     * passes a null language.
     */
    public final Map<LevelsPackage, String> languages = new Hashtable<HangmanLevel.LevelsPackage, String>();
    /**
     * Per-level state, created on first use by prepareLevel and kept in insertion order.
     */
    public final Map<LevelIdentifier, LevelState> levelStates = new LinkedHashMap<Player.LevelIdentifier, Player.LevelState>();
    public final Map<String, PurchaseState> purchaseStates = new LinkedHashMap<String, Player.PurchaseState>();

    public final String id;

    /**
     * Non-final, unlike its neighbours. unlockLevel writes the latest unlocked level here and
     * setLevel removes it, and getSuggestedLevel prefers it over newLevels.
     */
    public Map<PackageLanguageIdentifier, Integer> newSuggestedLevels = new HashMap<Player.PackageLanguageIdentifier, Integer>();

    private boolean displayAd = true;
    /**
     * One-way flag: setHasUnlimitedHints only turns it on, and nothing in this class turns it off.
     */
    private boolean hasUnlimitedHints = false;
    private int credits = 0;

    /**
     * Legacy string-keyed fields, language below included, read only by readObject to fill the
     * package-keyed maps and then set to null there.
     */
    @Deprecated
    private Map<String, Integer> levels = new HashMap<String, Integer>();
    @Deprecated
    private Map<String, Integer> suggestedLevels = new HashMap<String, Integer>();
    @Deprecated
    private final Map<String, Set<Integer>> unlockedLevels = new HashMap<String, Set<Integer>>();
    @Deprecated
    private final Map<String, Set<Integer>> purchasedLevels = new Hashtable<String, Set<Integer>>();
    @Deprecated
    private String language;

    /**
     * Constructor.
     *
     * @param id Id for the player.
     */
    public Player(String id) {
        this.id = id;
    }

    public boolean isDisplayAd() {
        return this.displayAd;
    }

    public boolean hasUnlimitedHints() {
        return this.hasUnlimitedHints;
    }

    public void setHasUnlimitedHints() {
        this.hasUnlimitedHints = true;
    }

    public int getCredits() {
        return this.credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    /**
     * Return the level that should be played for the current language of the given package. May return 0 if this is
     * the first play on that language.
     *
     * @param levelsPackage The levels pack to check.
     *
     * @return level
     */
    public int getLevel(final LevelsPackage levelsPackage) {

        // Without a stored language for the package the result is 0, even if newLevels holds
        // entries for that package.
        String language = this.getLanguage(levelsPackage);
        if (language == null) {
            return 0;
        }

        Integer level = this.newLevels.get(PackageLanguageIdentifier.from(levelsPackage, language));
        return level != null ? level : 0;
    }

    /**
     * The level comes from getLevel, that is from the package's current language, not from the
     * language argument, so another language is paired with the current language's level.
     */
    public LevelIdentifier getLevelIdentifier(LevelsPackage levelsPackage, String language) {
        return new LevelIdentifier(levelsPackage, this.getLevel(levelsPackage), language);
    }

    /**
     * Maximum of getBestLevel over each language of the package that has an unlocked set, or 0 if
     * none. Example: en {0, 1, 3} and fr {0, 2} give 3.
     */
    public int getBestLevel(LevelsPackage levelsPackage) {

        int max = 0;
        for (PackageLanguageIdentifier levelsKey : this.newUnlockedLevels.keySet()) {

            if (levelsKey.levelsPackage != levelsPackage) {
                continue;
            }

            int level = this.getBestLevel(levelsPackage, levelsKey.language);
            if (level > max) {
                max = level;
            }
        }

        return max;
    }

    public int getSuggestedLevel(LevelsPackage levelsPackage, String language) {
        // A suggestion stored by unlockLevel wins, otherwise the current level from newLevels. If
        // neither map has the key, unboxing null throws NullPointerException.
        PackageLanguageIdentifier packageLanguageIdentifier =
                PackageLanguageIdentifier.from(levelsPackage, language);
        Integer level = this.newSuggestedLevels.get(packageLanguageIdentifier);
        if (level == null) {
            return this.newLevels.get(packageLanguageIdentifier);
        }

        return level;
    }

    /**
     * Returns the max level unlocked for the given language.
     *
     * @param language The language to check.
     *
     * @return level
     */
    public int getBestLevel(LevelsPackage levelsPackage, String language) {

        // The set keeps unlock order rather than numeric order, hence the scan; a missing or empty
        // set gives 0, as does a set of only negative levels.
        Set<Integer> languageLevels =
                this.newUnlockedLevels.get(PackageLanguageIdentifier.from(levelsPackage, language));
        if (languageLevels == null) {
            return 0;
        }

        int max = 0;
        for (int level : languageLevels) {
            if (level > max) {
                max = level;
            }
        }

        return max;
    }

    /**
     * Set the new level for this player.
     *
     * @param language The language to modify.
     * @param level The new level to use.
     */
    public void setLevel(LevelsPackage levelsPackage, String language, int level) {
        final PackageLanguageIdentifier packageLanguageIdentifier =
                PackageLanguageIdentifier.from(levelsPackage, language);
        this.newLevels.put(packageLanguageIdentifier, level);
        // Dropping the suggestion makes getSuggestedLevel return this level until the next
        // unlockLevel.
        this.newSuggestedLevels.remove(packageLanguageIdentifier);
    }

    /**
     * Clean up levels unlock.
     */
    public void lockLevels() {

        // Clears every package and language; the next isUnlocked for a key re-creates its set,
        // with level 0 for Default.
        this.newUnlockedLevels.clear();
    }

    /**
     * Unlock a new level for this player.
     *
     * @param language The language to modify.
     * @param level The new level to unlock.
     * @param purchased True if this level was purchased.
     */
    public void unlockLevel(LevelsPackage levelsPackage, String language, HangmanLevel level, boolean purchased) {

        final PackageLanguageIdentifier packageLanguageIdentifier =
                PackageLanguageIdentifier.from(levelsPackage, language);
        Set<Integer> languageLevels = this.newUnlockedLevels.get(packageLanguageIdentifier);

        if (languageLevels == null) {
            languageLevels = new LinkedHashSet<Integer>();
            this.newUnlockedLevels.put(packageLanguageIdentifier, languageLevels);
        }

        languageLevels.add(level.level);
        // Each unlock becomes the suggestion, even one lower than a level already unlocked.
        // Example: unlocking 3 then 1 suggests 1 while getBestLevel still reports 3.
        this.newSuggestedLevels.put(packageLanguageIdentifier, level.level);

        if (purchased) {

            languageLevels = new LinkedHashSet<Integer>();
            this.newPurchasedLevels.put(packageLanguageIdentifier, languageLevels);
            languageLevels.add(level.level);
        }
    }

    /**
     * Returns true if the level is unlocked.
     *
     * @param language The language to check.
     *
     * @return true if unlocked
     */
    public boolean isUnlocked(LevelsPackage levelsPackage, String language, int level) {

        final PackageLanguageIdentifier packageLanguageIdentifier =
                PackageLanguageIdentifier.from(levelsPackage, language);

        Set<Integer> languageLevels = this.newUnlockedLevels.get(packageLanguageIdentifier);

        // Querying stores a set for a new key as a side effect: Default starts with level 0
        // unlocked, other packages with none. Example: the first isUnlocked(Default, "en", 0) is
        // true, isUnlocked(SecretBuilders, "en", 0) false; getBestLevel then scans these stored
        // keys too.
        if (languageLevels == null) {

            languageLevels = new LinkedHashSet<Integer>();
            if (levelsPackage == LevelsPackage.Default) {
                languageLevels.add(0);
            }
            this.newUnlockedLevels.put(packageLanguageIdentifier, languageLevels);
        }

        return languageLevels.contains(level);
    }

    /**
     * Return a list of levels that has been purchased for this player in the given language pack.
     *
     * @param levelsPackage The levels pack to use.
     * @param language The language to check.
     *
     * @return list of purchased levels
     */
    public Set<Integer> getPurchasedLevels(LevelsPackage levelsPackage, String language) {

        Set<Integer> levels =
                this.newPurchasedLevels.get(PackageLanguageIdentifier.from(levelsPackage, language));
        // A missing entry yields a fresh empty set that is not stored, so adding to it changes
        // nothing; a stored set is returned live.
        if (levels == null) {
            return new HashSet<Integer>();
        }

        return levels;
    }

    /**
     * Returns the language in which the player currently plays.
     *
     * @return language
     */
    public String getLanguage(LevelsPackage levelsPackage) {
        return this.languages.get(levelsPackage);
    }

    /**
     * Set the language in which the player currently plays.
     */
    public void setLanguage(LevelsPackage levelsPackage, String language, int highestUnlockedLevelForCurrentTheme) {

        // Stored before the level is chosen; a null language throws here and nothing changes.
        this.languages.put(levelsPackage, language);

        // The level becomes the highest one with saved state for this package and language;
        // Integer.MIN_VALUE marks none found, and then highestUnlockedLevelForCurrentTheme is
        // used. Example: states at levels 0 and 2 give 2, whatever the argument.
        int max = Integer.MIN_VALUE;
        for (Entry<LevelIdentifier, LevelState> entry : this.levelStates.entrySet()) {
            // The stored key's language is the receiver of equals, so a state of this package
            // keyed with a null language throws NullPointerException here.
            if (entry.getKey().levelsPackage == levelsPackage && entry.getKey().language.equals(language)) {
                if (entry.getKey().level > max) {
                    max = entry.getKey().level;
                }
            }
        }

        this.newLevels.put(PackageLanguageIdentifier.from(levelsPackage, language),
                max != Integer.MIN_VALUE ? max : highestUnlockedLevelForCurrentTheme);
    }

    public long getScore(LevelsPackage levelsPackage, String language, int level) {

        // Lookup with a fresh identifier relies on LevelIdentifier equality; unlike setScore, it
        // creates no state and returns 0 for a level never scored.
        LevelState levelState = this.levelStates.get(new LevelIdentifier(levelsPackage, level, language));
        if (levelState == null) {
            return 0;
        }

        return levelState.getCurrentScore();
    }

    public long getBestScore() {

        // Highest best score across every package, language and level; 0 when there are no states.
        long max = 0;
        for (LevelState levelState : this.levelStates.values()) {

            if (levelState == null) {
                continue;
            }

            if (levelState.getBestScore() > max) {
                max = levelState.getBestScore();
            }
        }

        return max;
    }

    public long getBestScore(LevelsPackage levelsPackage, String language, int level) {

        LevelState levelState = this.levelStates.get(new LevelIdentifier(levelsPackage, level, language));
        if (levelState == null) {
            return 0;
        }

        return levelState.getBestScore();
    }

    public void setScore(LevelsPackage levelsPackage, String language, int level, final long score) {

        // Creates the state if needed, always replaces the current score and only ever raises the
        // best. Example: best 50 then score 30 leaves best 50; score 70 sets both to 70.
        LevelState levelState = this.prepareLevel(levelsPackage, language, level);
        levelState.setScore(score);

        if (score > levelState.getBestScore()) {
            levelState.setBestScore(score);
        }
    }

    /**
     * Return a random word that has never been played. If all the words has been played, the list of played words is
     * cleared and you can play again.
     *
     * @param language The language to use.
     * @param level The level to use.
     * @param words The list of words to run on.
     *
     * @return word
     */
    public HangmanWord getNewWord(LevelsPackage levelsPackage, String language, int level,
            List<HangmanWord> words) {

        // Creating the state here lets the played-word check and a reset work on a level never
        // played before.
        LevelState levelState = this.prepareLevel(levelsPackage, language, level);

        List<HangmanWord> filteredWords = new ArrayList<HangmanWord>();
        for (HangmanWord word : words) {
            // Matching is by word text, so list entries sharing a text are all excluded once that
            // text was played.
            if (levelState.hasPlayedWord(word.word)) {
                continue;
            }
            filteredWords.add(word);
        }

        // The check gets the full list, as in addWonWord, unless no unplayed word is left. Example:
        // 100 words with 40 played gives 100 − 40 = 60, above 20, so history is kept; with 80
        // played it is cleared and any of the 100 may be drawn.
        if (this.clearWordsIfNecessary(filteredWords.isEmpty() ? filteredWords : words, levelState)) {
            // After a reset the history is empty, so the whole list is the pool.
            filteredWords = words;
        }

        // An empty words list still reaches this line with an empty pool, and nextInt(0) throws
        // IllegalArgumentException.
        return filteredWords.get(new Random().nextInt(filteredWords.size()));
    }

    /**
     * Add a word to the list of played, so it cannot be chosen as a word to be played. May be called any number of
     * time for the same word, without counting twice.
     *
     * @param levelsPackage The levels pack to run on.
     * @param language The language to use.
     * @param level What is the current level?
     * @param word What is the word to blacklist?
     */
    public void addWonWord(LevelsPackage levelsPackage, String language, int level, List<HangmanWord> words,
            String word) {

        LevelState levelState = this.prepareLevel(levelsPackage, language, level);
        // The reset test runs before recording, so a word added right after a reset starts the
        // fresh history instead of being cleared.
        this.clearWordsIfNecessary(words, levelState);
        levelState.addWonWord(word);
    }

    /**
     * Add a word to the list of played words that were lost, so it cannot be suggested later. May be called any number
     * of time for the same word, without counting twice.
     *
     * @param levelsPackage The package to work on.
     * @param level What is the current level?
     * @param language The language to use.
     * @param word What is the lost word?
     */
    public void addLostWord(LevelsPackage levelsPackage, int level, String language, List<HangmanWord> words,
            String word) {

        // Parameters here put level before language, the reverse of addWonWord; both reach the
        // same state, and the reset runs before recording as there.
        LevelState levelState = this.prepareLevel(levelsPackage, language, level);
        this.clearWordsIfNecessary(words, levelState);
        levelState.addLostWord(word);
    }

    /**
     * Get-or-create: a new state is stored at once, so later calls for an equal identifier share
     * it.
     */
    private LevelState prepareLevel(LevelsPackage levelsPackage, String language, int level) {

        LevelIdentifier levelIdentifier = new LevelIdentifier(levelsPackage, level, language);
        LevelState levelState = this.levelStates.get(levelIdentifier);
        if (levelState == null) {
            levelState = new LevelState();
            this.levelStates.put(levelIdentifier, levelState);
        }

        return levelState;
    }

    /**
     * Keeps history, returning false, when the list is non-empty and either has at most 20 words
     * or more than 20 still unplayed; otherwise clears and returns true. Example: a 15-word list
     * never triggers a reset here, so getNewWord resets only once its filtered list is empty; an
     * empty list always resets. Played words no longer in the list still count, shrinking the
     * difference.
     */
    private boolean clearWordsIfNecessary(List<HangmanWord> words, LevelState levelState) {

        if (words.size() > 0 &&
                (words.size() <= Player.MINIMUM_WORDS_COUNT ||
                        words.size() - levelState.getPlayedWordsCount() > Player.MINIMUM_WORDS_COUNT)) {
            return false;
        }

        levelState.clearPlayedWords();
        return true;
    }

    /**
     * Deserialization runs no field initializer or constructor here, so fields absent from the
     * stream, final ones included, arrive null; each null package-keyed map is rebuilt by
     * reflection from its legacy counterpart under Default, and every reflection failure is
     * swallowed.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // Do the default reading
        ois.defaultReadObject();

        // Convert old data.
        if (this.newPurchasedLevels == null && this.purchasedLevels == null) {
            // When neither purchased map came in the stream, purchasedLevels gets an empty table
            // so the newPurchasedLevels conversion below iterates nothing instead of throwing.
            try {
                Field specialNewField = Player.class.getDeclaredField("purchasedLevels");
                specialNewField.setAccessible(true);
                specialNewField.set(this, new Hashtable<String, Set<Integer>>());
            } catch (Exception e) {
            }
        }

        if (this.newLevels == null) {

            // Legacy current levels move to Default keys; if levels is null as well, the loop
            // throws, the catch swallows it and newLevels stays null.
            try {
                Field specialNewField = Player.class.getDeclaredField("newLevels");
                specialNewField.setAccessible(true);
                Map<PackageLanguageIdentifier, Integer> newLevels =
                        new Hashtable<Player.PackageLanguageIdentifier, Integer>();
                for (Entry<String, Integer> entry : this.levels.entrySet()) {
                    newLevels.put(
                            new PackageLanguageIdentifier(LevelsPackage.Default, entry.getKey()),
                            entry.getValue());
                }
                specialNewField.set(this, newLevels);
            } catch (Exception e) {
            }
        }

        if (this.newSuggestedLevels == null) {

            // Same conversion for suggested levels, read from suggestedLevels.
            try {
                Field specialNewField = Player.class.getDeclaredField("newSuggestedLevels");
                specialNewField.setAccessible(true);
                Map<PackageLanguageIdentifier, Integer> newSuggestedLevels =
                        new Hashtable<Player.PackageLanguageIdentifier, Integer>();
                for (Entry<String, Integer> entry : this.suggestedLevels.entrySet()) {
                    newSuggestedLevels.put(
                            new PackageLanguageIdentifier(LevelsPackage.Default, entry.getKey()),
                            entry.getValue());
                }
                specialNewField.set(this, newSuggestedLevels);
            } catch (Exception e) {
            }
        }

        if (this.newUnlockedLevels == null) {

            try {
                Field specialNewField = Player.class.getDeclaredField("newUnlockedLevels");
                specialNewField.setAccessible(true);
                Map<PackageLanguageIdentifier, Set<Integer>> newUnlockedLevels =
                        new Hashtable<Player.PackageLanguageIdentifier, Set<Integer>>();
                // The legacy sets are moved by reference, not copied, so they stay in use after
                // unlockedLevels is nulled.
                for (Entry<String, Set<Integer>> entry : this.unlockedLevels.entrySet()) {
                    newUnlockedLevels.put(
                            new PackageLanguageIdentifier(LevelsPackage.Default, entry.getKey()),
                            entry.getValue());
                }
                specialNewField.set(this, newUnlockedLevels);
            } catch (Exception e) {
            }
        }

        if (this.newPurchasedLevels == null) {

            try {
                // Relies on the purchasedLevels fallback above for the case where both purchased
                // maps were absent.
                Field specialNewField = Player.class.getDeclaredField("newPurchasedLevels");
                specialNewField.setAccessible(true);
                Map<PackageLanguageIdentifier, Set<Integer>> newPurchasedLevels =
                        new Hashtable<Player.PackageLanguageIdentifier, Set<Integer>>();
                for (Entry<String, Set<Integer>> entry : this.purchasedLevels.entrySet()) {
                    newPurchasedLevels.put(
                            new PackageLanguageIdentifier(LevelsPackage.Default, entry.getKey()),
                            entry.getValue());
                }
                specialNewField.set(this, newPurchasedLevels);
            } catch (Exception e) {
            }
        }

        if (this.languages == null) {

            try {
                Field specialNewField = Player.class.getDeclaredField("languages");
                specialNewField.setAccessible(true);
                Hashtable<LevelsPackage, String> languages = new Hashtable<HangmanLevel.LevelsPackage, String>();
                // The single legacy language is attributed to Default; one never chosen leaves the
                // table empty, since Hashtable rejects null.
                if (this.language != null) {
                    languages.put(LevelsPackage.Default, this.language);
                }
                specialNewField.set(this, languages);
            } catch (Exception e) {
            }
        }

        // Legacy fields are nulled only after every conversion has read them; a failure partway
        // leaves the remaining ones set.
        try {
            Field levelsField = Player.class.getDeclaredField("levels");
            levelsField.setAccessible(true);
            levelsField.set(this, null);

            levelsField = Player.class.getDeclaredField("suggestedLevels");
            levelsField.setAccessible(true);
            levelsField.set(this, null);

            levelsField = Player.class.getDeclaredField("unlockedLevels");
            levelsField.setAccessible(true);
            levelsField.set(this, null);

            levelsField = Player.class.getDeclaredField("purchasedLevels");
            levelsField.setAccessible(true);
            levelsField.set(this, null);

            levelsField = Player.class.getDeclaredField("language");
            levelsField.setAccessible(true);
            levelsField.set(this, null);
        } catch (Exception e) {
        }
    }
}
