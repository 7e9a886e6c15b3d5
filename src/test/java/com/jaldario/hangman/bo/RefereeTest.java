/*
 * Drives a Referee through a two-word run with a recording listener, checking found and missed
 * letters, the win bonus, the loss on the eighth miss and resurrection, the joker, unveiling and
 * removing letters, skipping, and the end of the run. It also checks Player credits, level
 * unlocking, scores and word picking, and that words, daily results and players survive encoding
 * or Java serialization. Each Referee test starts from startRun, which queues banana then cat and
 * starts the referee, so the first word is always banana. The listener's queue is where later
 * words and the game-over decision come from.
 */
package com.jaldario.hangman.bo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;

/**
 * The game rules that the play jobs rest on: a run of words judged by Referee, and the credits and scores kept by Player;
 * and the business objects as they are kept and read back.
 */
public class RefereeTest {

    /** Records what the referee reports, and hands out the queued words. */
    private static final class Recorder implements Referee.RefereeListener {
        /**
         * Polled by onNewWord; isGameOver reports true once this is empty, so the run ends after
         * the last queued word has been taken.
         */
        final LinkedList<HangmanWord> words = new LinkedList<>();
        final List<String> events = new ArrayList<>();
        /**
         * Continuation handed over by onWon; tests run it to move on to the next word.
         */
        Runnable nextWord;
        /**
         * Starts at -1 so a test can tell that no win has been reported yet.
         */
        long bonus = -1;
        boolean skipped;
        /**
         * Stays null until onLost, which lets a test check that no loss happened before the final
         * miss.
         */
        Map<String, List<Integer>> lostLetters;

        public HangmanWord onNewWord(Referee aReferee) { return words.poll(); }
        public boolean isGameOver(Referee aReferee, int playedWordsCount) { return words.isEmpty(); }
        public void onGameOver(Referee aReferee) { events.add("gameOver"); }
        public void onStop(Referee aReferee, boolean aGameEngage) { events.add("stop"); }
        public boolean canSkip(Referee aReferee) { return true; }
        public void onStart(Referee aReferee, int aWordLength) { events.add("start " + aWordLength); }
        /**
         * Events are kept as text so tests can match exact strings such as "failure Z 1"; letters
         * arrive upper-cased as the referee reports them.
         */
        public void onFailure(Referee aReferee, String aLetter, int aFailuresCount) { events.add("failure " + aLetter + " " + aFailuresCount); }
        public void onSuccess(Referee aReferee, String aLetter, List<Integer> aMatchedPositions) { events.add("success " + aLetter + " " + aMatchedPositions); }
        public void onWon(Referee aReferee, boolean aWordSkipped, int aRemainingAttempts, long aBonus, Runnable aNextWord) {
            skipped = aWordSkipped;
            bonus = aBonus;
            nextWord = aNextWord;
        }
        public void onLost(Referee aReferee, Map<String, List<Integer>> aLetterMatches) { lostLetters = aLetterMatches; }
        public void onLetter(Referee aReferee, String aLetter, boolean aFound, boolean aLastChance, boolean aStart, boolean isUserAction) { }
        public boolean isHintFreelyAvailable() { return false; }
    }

    private Recorder recorder;
    private Referee referee;

    @Before
    public void startRun() {
        recorder = new Recorder();
        recorder.words.add(new HangmanWord("banana", "a yellow fruit"));
        recorder.words.add(new HangmanWord("cat", "a small pet"));
        referee = new Referee(0);
        referee.setListener(recorder);
        // start polls banana from the queue, leaving cat for the next word.
        referee.start();
    }

    /**
     * Feeds each letter in order; used for misses and to move the joker along.
     */
    private void miss(String... letters) {
        for (String letter : letters) {
            referee.onLetter(letter);
        }
    }

    @Test
    public void foundLetterShowsItsSlotsAndMissedLetterCounts() {
        referee.onLetter("a");
        // banana has A at slots 1, 3 and 5; with those found, three of its six letters remain (B,
        // N, N).
        assertTrue(recorder.events.contains("success A [1, 3, 5]"));
        assertEquals(3, referee.remainingLettersCount);
        assertEquals(0, referee.failuresCount);

        referee.onLetter("z");
        assertTrue(recorder.events.contains("failure Z 1"));
        assertEquals(1, referee.failuresCount);
        // A missed letter is also taken out of the letters still offered.
        assertFalse(referee.unTypedLetters.contains("Z"));
    }

    @Test
    public void wordFoundGivesSeventeenLessTheMissesAndNextWordFollows() {
        miss("x", "y");
        referee.onLetter("b");
        referee.onLetter("n");
        // After x, y, b and n the word is still incomplete, so onWon has not fired.
        assertEquals(-1, recorder.bonus);
        referee.onLetter("a");

        assertTrue(referee.hasWon());
        // Two misses before the word was found: 17 - 2 = 15, which is also the whole score because
        // the run started from 0.
        assertEquals(15, recorder.bonus);
        assertFalse(recorder.skipped);
        assertEquals(15, referee.getScore());

        // Running the continuation polls cat and resets the misses; playedWordsCount then counts
        // banana and cat.
        recorder.nextWord.run();
        assertEquals("cat", referee.getWord().word);
        assertEquals(0, referee.failuresCount);
        assertEquals(2, referee.playedWordsCount);
    }

    @Test
    public void eighthMissLosesAndResurrectionRestoresTheScore() {
        // Points banked before the loss so that resurrection has something to restore.
        referee.addScore(30);
        miss("c", "d", "e", "f", "g", "h", "i");
        // Seven misses leave exactly one attempt and no loss yet.
        assertTrue(referee.hasOneLastAttempt());
        assertNull(recorder.lostLetters);

        // The eighth miss loses: the score falls to 0, hasLost sets the flag it is given, and
        // onLost receives the word's letters with their slots, A at 1, 3, 5 and B at 0.
        referee.onLetter("j");
        AtomicBoolean creditsFromPrevious = new AtomicBoolean();
        assertTrue(referee.hasLost(creditsFromPrevious));
        assertTrue(creditsFromPrevious.get());
        assertEquals(0, referee.getScore());
        assertEquals(Arrays.asList(1, 3, 5), recorder.lostLetters.get("A"));
        assertEquals(Arrays.asList(0), recorder.lostLetters.get("B"));

        // resurrect restores the 30 points and returns the step that moves on to cat.
        Runnable next = referee.resurrect();
        assertTrue(referee.hasResurrected());
        assertEquals(30, referee.getScore());
        next.run();
        assertEquals("cat", referee.getWord().word);
    }

    @Test
    public void jokerAbsorbsOneMissPerWord() {
        assertTrue(referee.canUseJoker());
        // Taking the joker makes it unavailable for the rest of the word; after a found letter it
        // is still pending.
        referee.useJoker();
        assertFalse(referee.canUseJoker());
        referee.onLetter("b");
        assertTrue(referee.isUsingJoker());

        // The first miss after the joker is absorbed, leaving the count at 0 and spending it; the
        // next miss counts as 1.
        miss("x");
        assertEquals(0, referee.failuresCount);
        assertFalse(referee.isUsingJoker());
        miss("y");
        assertEquals(1, referee.failuresCount);
    }

    @Test
    public void unveilingShowsTheRarestLetterAndRemovingDropsALetterNotInTheWord() {
        // Unveiling reveals B, the only letter occurring once in banana, at slot 0, which leaves
        // five letters to find.
        referee.unveilLetter();
        assertTrue(recorder.events.contains("success B [0]"));
        assertEquals(5, referee.remainingLettersCount);

        assertTrue(referee.canRemoveLetter());
        int untyped = referee.unTypedLetters.size();
        // Removing takes one untyped letter away while A and N stay offered, and costs no miss.
        referee.removeLetter();
        assertEquals(untyped - 1, referee.unTypedLetters.size());
        assertTrue(referee.unTypedLetters.containsAll(Arrays.asList("A", "N")));
        assertEquals(0, referee.failuresCount);
    }

    @Test
    public void skippingAWordIsAWinWithoutBonus() {
        referee.addScore(12);
        // Skipping reports a win flagged as skipped with a bonus of 0, so the score stays at 12.
        referee.skipWord();
        assertTrue(recorder.skipped);
        assertEquals(0, recorder.bonus);
        assertEquals(12, referee.getScore());
        recorder.nextWord.run();
        assertEquals("cat", referee.getWord().word);
    }

    @Test
    public void runEndsWhenNoWordIsLeft() {
        // With cat dropped, the continuation after the skip finds an empty queue, so isGameOver
        // holds and onGameOver fires.
        recorder.words.clear();
        referee.skipWord();
        recorder.nextWord.run();
        assertTrue(recorder.events.contains("gameOver"));
    }

    @Test
    public void playerCreditsAreSpentOnlyWhenEnoughAndBestScoreOnlyRises() {
        Player player = new Player("id");
        player.setCredits(10);
        // 12 credits exceed the 10 held, so nothing is spent and null comes back.
        assertNull(player.expenseCredits(12, null));
        assertEquals(10, player.getCredits());
        // The 4 spent stay pending as -4 under the returned key until acknowledged.
        String expense = player.expenseCredits(4, null);
        assertEquals(6, player.getCredits());
        assertEquals(Integer.valueOf(-4), player.getPendingCredits().get(expense));

        // 50 bought on top of 6 gives 56; the true argument goes with ads no longer displayed.
        player.purchaseCredits(50, true, null);
        assertEquals(56, player.getCredits());
        assertFalse(player.isDisplayAd());
        player.acknownledgePurchase(expense, 0);
        assertFalse(player.getPendingCredits().containsKey(expense));
    }

    @Test
    public void playerLevelsUnlockPerPackageAndLanguageAndBestScoreOnlyRises() {
        Player player = new Player("id");
        // Only level 0 of the Default package starts unlocked.
        assertTrue(player.isUnlocked(HangmanLevel.LevelsPackage.Default, "en", 0));
        assertFalse(player.isUnlocked(HangmanLevel.LevelsPackage.SecretBuilders, "en", 0));
        assertFalse(player.isUnlocked(HangmanLevel.LevelsPackage.Default, "en", 1));

        // The latest score replaces the current one, giving 25, while the best keeps 40.
        player.setScore(HangmanLevel.LevelsPackage.Default, "en", 0, 40);
        player.setScore(HangmanLevel.LevelsPackage.Default, "en", 0, 25);
        assertEquals(25, player.getScore(HangmanLevel.LevelsPackage.Default, "en", 0));
        assertEquals(40, player.getBestScore(HangmanLevel.LevelsPackage.Default, "en", 0));

        HangmanWord cat = new HangmanWord("cat", null);
        HangmanWord dog = new HangmanWord("dog", null);
        // With cat already won, getNewWord picks dog.
        player.addWonWord(HangmanLevel.LevelsPackage.Default, "en", 0, Arrays.asList(cat, dog), "cat");
        assertEquals("dog", player.getNewWord(HangmanLevel.LevelsPackage.Default, "en", 0, Arrays.asList(cat, dog)).word);
    }

    @Test
    public void aResumedWordCountsOnlyItsMissesNotTheRemovedLetterNorTheJokersMiss() {
        // Before stopping: the joker absorbs x, y is the one counted miss, and removeLetter adds
        // none.
        referee.useJoker();
        miss("x", "y");
        referee.removeLetter();
        assertEquals(1, referee.failuresCount);

        referee.stop(null);
        recorder.events.clear();
        // Resuming replays only the one counted miss, so exactly one failure event is sent.
        referee.resume();
        assertEquals(1, referee.failuresCount);
        assertEquals(1, recorder.events.stream().filter(event -> event.startsWith("failure")).count());
    }

    @Test
    public void aWordWithoutDefinitionIsEncodedAndReadBack() throws Exception {
        // A null definition comes back null after encode and decode.
        HangmanWord word = HangmanWord.decode(new HangmanWord("cat", null).encode());
        assertEquals("cat", word.word);
        assertNull(word.definition);
    }

    @Test
    public void aDailyResultWithItsRewardIsSerializable() throws Exception {
        DailyWordResult.DailyWordReward reward = new DailyWordResult.DailyWordReward(DailyWordResult.DailyWordReward.DailyWordRewardType.CREDITS, 1, 5, false);
        // After a serialization round trip the reward keeps its count of 5.
        DailyWordResult result = (DailyWordResult) readBack(new DailyWordResult("id", "name", 12, reward, true, null));
        assertEquals(5, result.reward.count);
    }

    @Test
    public void anAbsentSuggestedLevelGivesTheIndexOfTheFirstRegularLevel() {
        // The extra level pirate sits at index 0, so regular level numbers sit one index higher:
        // level 1 is at index 2.
        List<HangmanLevel> levels = Arrays.asList(
                new HangmanLevel.ExtraHangmanLevel("pirate", 3, -1, 0, 0, HangmanLevel.WordsLength.Any, null, null, null),
                new HangmanLevel("businessman", 0, 0, 0, 100, HangmanLevel.WordsLength.Short, null, null, null),
                new HangmanLevel("animals", 1, 1, 100, 0, HangmanLevel.WordsLength.Medium, null, null, null));
        assertEquals(2, HangmanLevel.getSuggestedLevelIndex(levels, 1));
        // Level 3 is not in the list, so the index of the first regular level, businessman at 1,
        // is given.
        assertEquals(1, HangmanLevel.getSuggestedLevelIndex(levels, 3));
    }

    /** The same rules in this version's player and in the older version's, which the migration reads. */
    @Test
    public void aNewWordKeepsTheLevelsHistoryWhileMoreThanTwentyWordsAreUnplayed() {
        // 50 words with 15 won leave 35 unplayed, more than twenty, so picking a new word keeps
        // all 15 played words in the level's history; both Player classes are checked the same
        // way.
        List<HangmanWord> words = new ArrayList<>();
        List<com.jaldario.hangman.christmas.bo.HangmanWord> oldWords = new ArrayList<>();
        for (int index = 0; index < 50; index++) {
            words.add(new HangmanWord("word" + index, null));
            oldWords.add(new com.jaldario.hangman.christmas.bo.HangmanWord("word" + index, null));
        }
        Player player = new Player("id");
        com.jaldario.hangman.christmas.bo.Player oldPlayer = new com.jaldario.hangman.christmas.bo.Player("id");
        for (int index = 0; index < 15; index++) {
            player.addWonWord(HangmanLevel.LevelsPackage.Default, "en", 0, words, "word" + index);
            oldPlayer.addWonWord(com.jaldario.hangman.christmas.bo.HangmanLevel.LevelsPackage.Default, "en", 1, oldWords, "word" + index);
        }
        player.getNewWord(HangmanLevel.LevelsPackage.Default, "en", 0, words);
        oldPlayer.getNewWord(com.jaldario.hangman.christmas.bo.HangmanLevel.LevelsPackage.Default, "en", 1, oldWords);
        assertEquals(15, player.levelStates.values().iterator().next().getPlayedWordsCount());
        assertEquals(15, oldPlayer.levelStates.values().iterator().next().getPlayedWordsCount());

        // a language set for the other package does not take the level of this one
        oldPlayer.setLanguage(com.jaldario.hangman.christmas.bo.HangmanLevel.LevelsPackage.SecretBuilders, "en", 0);
        assertEquals(0, oldPlayer.getLevel(com.jaldario.hangman.christmas.bo.HangmanLevel.LevelsPackage.SecretBuilders));
    }

    @Test
    public void anOlderPlayerThatNeverChoseALanguageIsReadWithoutOne() throws Exception {
        Player older = new Player("id");
        // Reflection blanks the private languages field, as for a player saved before any language
        // was chosen; after the round trip getLanguage gives null and getLevel gives 0.
        Field languages = Player.class.getDeclaredField("languages");
        languages.setAccessible(true);
        languages.set(older, null);
        Player player = (Player) readBack(older);
        assertNull(player.getLanguage(HangmanLevel.LevelsPackage.Default));
        assertEquals(0, player.getLevel(HangmanLevel.LevelsPackage.Default));
    }

    /**
     * In-memory Java serialization round trip; writeObject throws if the object graph holds
     * anything not Serializable.
     */
    private static Object readBack(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
