/*
 * Runs a hangman game word by word, keeping the current word, the hidden and untyped letters,
 * failures, score, and hint and joker flags, and reporting each change to a RefereeListener. start
 * asks the listener for a word or ends the game, and onLetter plays one letter, which may end in
 * onWon or onLost. The Runnable given with onWon, or returned by resurrect, starts the next word.
 * The listener is transient, so setListener must be called after deserialization before anything
 * else, and resume then replays the saved state to it.
 */
package com.jaldario.hangman.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Referee implements Serializable {

    /**
     * Callbacks the referee invokes. onNewWord supplies each word, and isGameOver decides from the
     * played word count whether another one is asked for.
     */
    public interface RefereeListener {

        HangmanWord onNewWord(Referee aReferee);

        boolean isGameOver(Referee aReferee, int playedWordsCount);

        void onGameOver(Referee aReferee);

        void onStop(Referee aReferee, boolean aGameEngage);

        boolean canSkip(Referee aReferee);

        void onStart(Referee aReferee, int aWordLength);

        void onFailure(Referee aReferee, String aLetter, int aFailuresCount);

        void onSuccess(Referee aReferee, String aLetter, List<Integer> aMatchedPositions);

        void onWon(Referee aReferee, boolean aWordSkipped, int aRemainingAttempts, long aBonus, Runnable aNextWord);

        void onLost(Referee aReferee, Map<String, List<Integer>> aLetterMatches);

        void onLetter(Referee aReferee, String aLetter, boolean aFound, boolean aLastChance, boolean aStart, boolean isUserAction);

        boolean isHintFreelyAvailable();

    }

    /**
     * Uppercase alphabet that seeds unTypedLetters and drives the failure replay in resume.
     */
    public static final String[] ALPHABETICAL_LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private static final long serialVersionUID = 1L;

    /**
     * Seven misses are allowed and the eighth loses the word; at exactly seven, hasOneLastAttempt
     * is true.
     */
    private static final int MAXIMUM_ALLOWED_FAILURES_COUNT = 7;
    private static final int SHORT_AND_MIDDLE_WORDS_LENGHT_LIMIT = 6;

    private transient RefereeListener listener;

    public HangmanWord word;
    public long score;
    public long previousScore;
    public boolean alreadyStopped;
    public int playedWordsCount;
    public int typedLettersCount;
    public Set<String> unTypedLetters;
    /**
     * Distinct characters of the word not yet revealed, in the case the word holds them; onLetter
     * removes the lowercase form.
     */
    public Set<String> remainingLetters;
    public int failuresCount;
    /**
     * Counts hidden positions including repeats: level starts at 5 while remainingLetters holds 3
     * letters.
     */
    public int remainingLettersCount;
    public boolean jokerUsed;
    public boolean usingJoker;
    public boolean hintFreelyAvailable;
    public boolean hintDisplayed;
    public boolean hasResurrected;

    /**
     * Rebuilds a referee from the com.jaldario.hangman.christmas model field by field. The
     * listener is not carried over, so setListener is needed before use.
     */
    public static Referee createNewReferee(com.jaldario.hangman.christmas.bo.Referee oldReferee) {
        Referee lReferee = new Referee(oldReferee.score);
        lReferee.word = HangmanWord.createNewHangmanWord(oldReferee.word);
        lReferee.alreadyStopped = oldReferee.alreadyStopped;
        lReferee.previousScore = oldReferee.previousScore;
        lReferee.playedWordsCount = oldReferee.playedWordsCount;
        lReferee.typedLettersCount = oldReferee.typedLettersCount;
        lReferee.unTypedLetters = oldReferee.unTypedLetters;
        lReferee.remainingLetters = oldReferee.remainingLetters;
        lReferee.failuresCount = oldReferee.failuresCount;
        lReferee.remainingLettersCount = oldReferee.remainingLettersCount;
        lReferee.jokerUsed = oldReferee.jokerUsed;
        lReferee.usingJoker = oldReferee.usingJoker;
        lReferee.hintFreelyAvailable = oldReferee.hintFreelyAvailable;
        lReferee.hintDisplayed = oldReferee.hintDisplayed;
        lReferee.hasResurrected = oldReferee.hasResurrected;
        return lReferee;
    }

    public Referee(long aInitialScore) {
        score = aInitialScore;
    }

    public void setListener(RefereeListener aListener) {
        listener = aListener;
    }

    /**
     * True once anything was scored, typed, hinted or joker-related; stop passes this on to
     * onStop.
     */
    public boolean isGameEngaged() {
        return score > 0 || typedLettersCount > 0 || hintDisplayed || usingJoker || jokerUsed;
    }

    public boolean hasOneLastAttempt() {
        return failuresCount == MAXIMUM_ALLOWED_FAILURES_COUNT;
    }

    /**
     * playedWordsCount is the number of words started so far, and it is checked before the next
     * word is requested.
     */
    public void start() {
        if (!listener.isGameOver(this, playedWordsCount)) {
            start(listener.onNewWord(this));
        } else {
            listener.onGameOver(this);
        }
    }

    public void replay() {
        hasResurrected = false;
        start();
    }

    /**
     * Needs word, remainingLetters and unTypedLetters from a started game. It replays onStart,
     * then an onLetter and onSuccess for each revealed position, so a repeated letter is reported
     * once per position.
     */
    public void resume() {
        alreadyStopped = false;
        listener.onStart(this, this.word.getLength());
        for (int i = 0; i < this.word.getLength(); i++) {
            String lLetter = this.word.word.substring(i, i + 1);
            String lCharacter = lLetter.toUpperCase(Locale.getDefault()),
                    lCharacterLowerCase = lLetter.toLowerCase(Locale.getDefault());
            if (!remainingLetters.contains(lCharacterLowerCase)) {
                listener.onLetter(this, lCharacter, true, false, true, false);
                List<Integer> lMatch = new ArrayList<>();
                lMatch.add(i);
                listener.onSuccess(this, lCharacter, lMatch);
            }
        }
        // Each A to Z letter no longer untyped and absent from the word is played again, in
        // alphabetical order. Removed letters and the miss the joker absorbed are among them, so
        // only the saved failuresCount of them are counted again as failures.
        int lFailuresCount = failuresCount;
        failuresCount = 0;
        for (String lTestedLetter : ALPHABETICAL_LETTERS) {
            String lTestedLetterLowerCase = lTestedLetter.toLowerCase(Locale.getDefault());
            if (!this.word.word.contains(lTestedLetterLowerCase) && !unTypedLetters.contains(lTestedLetter)) {
                listener.onLetter(this, lTestedLetter, false, false, true, false);
                if (failuresCount < lFailuresCount) {
                    failuresCount++;
                    listener.onFailure(this, lTestedLetter, failuresCount);
                }
            }
        }
    }

    /**
     * Does nothing if already stopped, and only resume clears that flag. The callback runs after
     * onStop.
     */
    public void stop(Runnable aInsufficientCreditsCallback) {
        if (alreadyStopped) {
            return;
        }
        alreadyStopped = true;
        listener.onStop(this, isGameEngaged());
        if (aInsufficientCreditsCallback != null) {
            aInsufficientCreditsCallback.run();
        }
    }

    /**
     * Resets the per-word letter, failure, hint and joker state but keeps the score. The word
     * level gives remainingLetters {l, e, v} and remainingLettersCount 5.
     */
    public void start(HangmanWord aHangmanWord) {
        playedWordsCount = playedWordsCount + 1;
        word = aHangmanWord;
        jokerUsed = false;
        usingJoker = false;
        hintFreelyAvailable = listener.isHintFreelyAvailable();
        hintDisplayed = false;
        typedLettersCount = 0;
        unTypedLetters = new HashSet<>(Arrays.asList(ALPHABETICAL_LETTERS));
        remainingLetters = new HashSet<>();
        for (int i = 0; i < word.getLength(); i++) {
            remainingLetters.add(word.word.substring(i, i + 1));
        }
        remainingLettersCount = aHangmanWord.getLength();
        failuresCount = 0;
        listener.onStart(this, aHangmanWord.getLength());
    }

    public HangmanWord getWord() {
        return word;
    }

    public long getScore() {
        return score;
    }

    /**
     * Clamps at zero: a score of 5 with a bonus of -8 becomes 0.
     */
    public void addScore(long aBonus) {
        if (score + aBonus < 0) {
            score = 0;
        } else {
            score += aBonus;
        }
    }

    /**
     * Compares counts only: 10 untyped letters against 4 distinct hidden ones returns true.
     */
    public boolean canRemoveLetter() {
        return (unTypedLetters.size() > remainingLetters.size());
    }

    /**
     * Plays a random untyped letter that is not among the hidden letters, without counting a
     * failure and not as a user action. Nothing happens when no such letter exists.
     */
    public void removeLetter() {
        List<String> lPotentialRemovedLetters = new ArrayList<>();
        for (String lLetter : unTypedLetters) {
            String lLetterLowerCase = lLetter.toLowerCase();
            if (!remainingLetters.contains(lLetterLowerCase)) {
                lPotentialRemovedLetters.add(lLetter.toUpperCase());
            }
        }
        if (lPotentialRemovedLetters.size() > 0) {
            onLetter(lPotentialRemovedLetters.get(new Random().nextInt(lPotentialRemovedLetters.size())), false, false);
        }
    }

    public boolean canUnveilLetter() {
        return remainingLetters.size() > 2;
    }

    public boolean canUseJoker() {
        return !jokerUsed;
    }

    public boolean isUsingJoker() {
        return usingJoker;
    }

    /**
     * usingJoker lets the next counted miss pass without a failure, and jokerUsed blocks a second
     * joker until start resets both.
     */
    public void useJoker() {
        usingJoker = true;
        jokerUsed = true;
    }

    /**
     * Reveals the letter chosen by HangmanWord.unveilLetter through the same path as a typed
     * letter, but not as a user action and not counted as a failure.
     */
    public void unveilLetter() {
        List<String> lRemainingLetters = new ArrayList<>(remainingLetters);
        String lLetter = word.unveilLetter(lRemainingLetters);
        onLetter(lLetter, false, false);
    }

    /**
     * Restores the score saved when the word was lost and returns a task that moves on through
     * start. failuresCount is reset only when start begins a new word.
     */
    public Runnable resurrect() {
        hasResurrected = true;
        score = previousScore;
        return new Runnable() {
            @Override
            public void run() {
                Referee.this.start();
            }
        };
    }

    public boolean canSkip() {
        return listener.canSkip(this);
    }

    public boolean isHintFreelyAvailableAndWordHasDefinition() {
        return word.hasDefinition() && isHintFreelyAvailable();
    }

    public boolean isHintFreelyAvailable() {
        return hintFreelyAvailable;
    }

    public boolean canDisplayHint() {
        return word.hasDefinition() && !hintDisplayed;
    }

    public boolean isHintDisplayed() {
        return hintDisplayed;
    }

    public boolean hasResurrected() {
        return hasResurrected;
    }

    public void updateHintFreelyAvailable() {
        hintFreelyAvailable = listener.isHintFreelyAvailable();
    }

    public void setHintDisplayed() {
        hintDisplayed = true;
    }

    /**
     * Reports a win with the skip flag and zero bonus, so the score is unchanged; the given task
     * starts the next word.
     */
    public void skipWord() {
        listener.onWon(this, true, failuresCount, 0, new Runnable() {
            @Override
            public void run() {
                Referee.this.start();
            }
        });
    }

    public boolean hasWon() {
        return remainingLettersCount <= 0;
    }

    /**
     * Also tells the caller, through the flag, whether the score saved at the last loss is above
     * zero.
     */
    public boolean hasLost(AtomicBoolean isCreditsFromPreviousAvailable) {
        isCreditsFromPreviousAvailable.set(previousScore > 0);
        return failuresCount > MAXIMUM_ALLOWED_FAILURES_COUNT;
    }

    public boolean hasBeenStopped() {
        return alreadyStopped;
    }

    /**
     * Entry point for a typed letter: a miss counts as a failure, and the letter is treated as a
     * user action.
     */
    public void onLetter(String aLetter) {
        onLetter(aLetter, true, true);
    }

    /**
     * Handles one letter in a fixed order: it updates the letter sets, consumes the joker on a
     * counted miss, reveals matching positions, then tells the listener before reporting failure,
     * loss, success or win. The joker state is read before it is cleared, so the miss that uses up
     * the joker is not counted.
     */
    private void onLetter(String aLetter, boolean aCountAsFailure, boolean isUserAction) {
        typedLettersCount++;
        String lCharacter = aLetter.toUpperCase(Locale.getDefault()),
                lCharacterLowerCase = aLetter.toLowerCase(Locale.getDefault());
        remainingLetters.remove(lCharacterLowerCase);
        unTypedLetters.remove(lCharacter);
        boolean found = word.word.contains(lCharacterLowerCase);
        boolean lLocalUsingJoker = usingJoker;
        if (!found && aCountAsFailure && usingJoker) {
            usingJoker = false;
        }
        List<Integer> lMatchedPositions = computeRemaingLettersAndMatch(lCharacterLowerCase);
        // The last-chance flag is true when this miss will be the losing one or the word is now
        // complete. It is computed before failuresCount is raised, so with 7 failures a counted
        // miss sets it.
        listener.onLetter(this, lCharacter, found,
                (!found && aCountAsFailure && !lLocalUsingJoker && failuresCount + 1 > MAXIMUM_ALLOWED_FAILURES_COUNT)
                || remainingLettersCount <= 0, false, isUserAction);
        if (!found) {
            if (aCountAsFailure && !lLocalUsingJoker) {
                failuresCount++;
                listener.onFailure(this, lCharacter, failuresCount);
                if (failuresCount > MAXIMUM_ALLOWED_FAILURES_COUNT) {
                    // The score before the loss is kept in previousScore so that resurrect can
                    // restore it.
                    previousScore = score;
                    score = 0;
                    Map<String, List<Integer>> lMatchedRemainingLetters = new HashMap<>();
                    // Each hidden letter is mapped to its positions for onLost, and the helper
                    // also lowers remainingLettersCount for each of them.
                    for (String lLetter : remainingLetters) {
                        lMatchedRemainingLetters.put(lLetter.toUpperCase(Locale.getDefault()), computeRemaingLettersAndMatch(lLetter.toLowerCase(Locale.getDefault())));
                    }
                    listener.onLost(this, lMatchedRemainingLetters);
                }
            }
        } else {
            listener.onSuccess(this, lCharacter, lMatchedPositions);
            if (remainingLettersCount <= 0) {
                // Fewer failures earn more: 2 failures give 7 - 2 + 10 = 15, and the most is 17
                // with none.
                long bonus = MAXIMUM_ALLOWED_FAILURES_COUNT - failuresCount + 10;
                score += bonus;
                listener.onWon(this, false, failuresCount, bonus, new Runnable() {
                    @Override
                    public void run() {
                        Referee.this.start();
                    }
                });
            }
        }
    }

    /**
     * Lists every position of the letter in the word and lowers remainingLettersCount once per
     * position. For level and l, it returns [0, 4] and takes the count from 5 to 3.
     */
    private List<Integer> computeRemaingLettersAndMatch(String aCharacterLowerCase) {
        List<Integer> lMatchedPositions = new ArrayList<>();
        int position = 0;
        int fromIndex = 0;
        while (position < word.getLength()) {
            position = this.word.word.indexOf(aCharacterLowerCase, fromIndex);
            if (position == -1) {
                break;
            }
            lMatchedPositions.add(position);
            remainingLettersCount--;
            fromIndex = position + 1;
        }
        return lMatchedPositions;
    }


}
