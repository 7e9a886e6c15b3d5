/*
 * Drives the game screen under Robolectric through AppDriver, a JUnit rule that launches the app,
 * clicks views, answers dialogs and advances the clock. Most tests start from openLevels and then
 * play real words. Each word is recovered by matching the hint's text against the level's CSV list
 * in the assets, and winning, losing and missed letters are all computed from that word.
 * Assertions compare what the views show (letter slots, hangman piece, option icons, credits) with
 * the Player that HangmanServices stores. Helpers such as win and lose change that stored player
 * as they run, so the order of calls in a test sets every later expected score and credit count.
 */
package com.jaldario.hangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreStandIn;
import com.jaldario.hangman.bo.HangmanLevel.LevelsPackage;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.prilevio.activity.AdInterstitialActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The game screen, reached as a new user does: launcher, Home, the classic levels, Play. The tests know the words of a level
 * (its list in the assets) and find the word being played from its definition, which the screen holds.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Base name of the word list that word() opens as word/<name>.csv in the assets; it holds the
     * words of the first classic level in English.
     */
    static final String BUSINESSMAN = "english_businessman";

    /**
     * Instance helpers such as piece, icon and option read this field, while the static helpers
     * take the driver as a parameter.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void playOpensAWordOfTheLevelInThePlayersLanguage() throws Exception {
        openLevels(driver);
        assertTrue(driver.click(R.id.play) instanceof GameActivity);
        // Joined with spaces so that one assertion reports every value: language EN, level 1, goal
        // 100, best score 0, score 0, and the 20 credits of a first launch.
        assertEquals("EN 1 100 0 0 20 credits", text(driver, R.id.language) + " " + text(driver, R.id.level) + " " + text(driver, R.id.goal)
                + " " + text(driver, R.id.highScore) + " " + text(driver, R.id.currentScore) + " " + credits(driver));
        // Possible because the hint's definition is shown on the first games, so word() can match
        // it against the list.
        String word = word(driver, BUSINESSMAN);
        // replaceAll(".", " ") turns each character into a blank, so a six-letter word expects six
        // blanks; slots() skips GONE slots, so the lengths match.
        assertEquals(word.replaceAll(".", " "), slots(driver));
        // Index 0 is the first level; opening a game does not advance it.
        assertEquals(0, player().getLevel(LevelsPackage.Default));
    }

    @Test
    public void foundLettersShowMissesHangWinsScoreAndTheGoalUnlocksTheNextLevel() throws Exception {
        openLevels(driver);
        driver.click(R.id.play);
        String word = word(driver, BUSINESSMAN);
        String first = word.substring(0, 1);
        tap(driver, first);
        // The class [^X] blanks every letter except the tapped one, so a word such as "boss"
        // tapped on "b" expects "B   ".
        assertEquals(word.toUpperCase(Locale.ROOT).replaceAll("[^" + first.toUpperCase(Locale.ROOT) + "]", " "), slots(driver));
        // With no miss yet the piece image has no drawable at all.
        assertNull(piece());
        // missedLetter counts down from 'z' to the first letter absent from the word, so this tap
        // is always a miss.
        tap(driver, missedLetter(word));
        assertEquals(R.drawable.businessman_piece1, shadowOf(piece()).getCreatedFromResId());

        // one miss: 16 points, 6 of bonus and 1 credit
        type(driver, word);
        // type skips keys already disabled, so the first letter tapped above is not played twice.
        assertEquals(word.toUpperCase(Locale.ROOT), slots(driver));
        assertEquals("Excellent! +22", text(driver, R.id.pieceText));
        // The score shows the 22 just won, and the credits are the 20 of a first launch plus the 1
        // won.
        assertEquals("22 21 credits", text(driver, R.id.currentScore) + " " + credits(driver));
        // The best score is stored per package, language and level index.
        assertEquals(22, player().getBestScore(LevelsPackage.Default, "english", 0));
        // After a win the screen moves to the next word once this delay has passed.
        driver.waitFor(Duration.ofSeconds(4));
        assertNotEquals(word, word(driver, BUSINESSMAN));
        assertTrue(slots(driver).trim().isEmpty());
        assertNull(piece());

        // 22 + 3 x 27 reaches the goal of 100
        win(driver);
        win(driver);
        // The third word is typed without win() so that the goal dialog can be read before any
        // time passes.
        type(driver, word(driver, BUSINESSMAN));
        assertEquals("Well done! Level 2 is now open.", AppDriver.dialogMessage());
        assertTrue(player().isUnlocked(LevelsPackage.Default, "english", 1));
        // The words played after this answer still come from the same list, as the word() call
        // below shows.
        driver.answer(AlertDialog.BUTTON_NEGATIVE);
        driver.waitFor(Duration.ofSeconds(4));

        word = word(driver, BUSINESSMAN);
        // lose taps absent letters until the lost block shows.
        lose(driver);
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.lostBlock).getVisibility());
        // A loss reveals the whole word.
        assertEquals(word.toUpperCase(Locale.ROOT), slots(driver));
        assertEquals("Hint: " + text(driver, R.id.hint), text(driver, R.id.lostText));
        // A loss resets the current score to 0.
        assertEquals("0", text(driver, R.id.currentScore));
    }

    @Test
    public void optionsTakeTheirCostAndTheLockMakesOneTapEnough() throws Exception {
        openLevels(driver);
        driver.click(R.id.play);
        // Once the free hints are over, each option needs a first tap to show its panel, which
        // useOption handles.
        winUntilTheHintIsLocked(driver);
        int credits = player().getCredits();

        // Option 0 shows the hint for 2 credits.
        useOption(0);
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.hint).getVisibility());
        assertCredits(credits -= 2);

        // Option 1 gives an extra attempt for 3 credits, so the miss that follows hangs no piece.
        useOption(1);
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.additionalAttempt).getVisibility());
        assertCredits(credits -= 3);
        String word = word(driver, BUSINESSMAN);
        tap(driver, missedLetter(word));
        assertNull(piece());

        // Counts the revealed letters by removing the blanks.
        int shown = slots(driver).replace(" ", "").length();
        // Option 2 reveals at least one more letter for 4 credits.
        useOption(2);
        assertTrue(slots(driver).replace(" ", "").length() > shown);
        assertCredits(credits -= 4);

        int disabled = disabledKeys();
        // Option 3 disables one more key for 2 credits.
        useOption(3);
        assertEquals(disabled + 1, disabledKeys());
        assertCredits(credits -= 2);

        // Tapping the lock, then OK, stores optionsLocked as false, after which a single tap on an
        // option uses it.
        driver.click(R.id.lockOptions);
        assertEquals(driver.application().getString(R.string.Game_dialogMessage_unlockedOptions), AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(driver.application()).getBoolean("optionsLocked", true));
        // Each tap on option 4 skips to a fresh word for 5 credits, so the loop ends with fewer
        // than 5 credits left.
        while (player().getCredits() >= 5) {
            driver.click(option(4));
            assertCredits(credits -= 5);
            assertTrue(slots(driver).trim().isEmpty());
        }
        // Without 5 credits the tap opens the credits screen and takes nothing.
        assertTrue(driver.click(option(4)) instanceof MoreCreditsActivity);
        assertEquals(credits, player().getCredits());
    }

    @Test
    public void theHintIsFreeOnTheFirstGamesAndOnExtraLevelsAndLockedOtherwise() throws Exception {
        openLevels(driver);
        driver.click(R.id.play);
        // On the first games the hint toggle shows its unlocked icon and the hint is visible.
        assertEquals(R.drawable.unlocked_give_hint, icon(R.id.hintToggle));
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.hint).getVisibility());

        winUntilTheHintIsLocked(driver);
        assertEquals(R.drawable.bt_unlimited_hints_locked, icon(R.id.hintToggle));
        assertEquals(View.INVISIBLE, driver.current().findViewById(R.id.hint).getVisibility());
        driver.click(R.id.hintToggle);
        assertEquals(driver.application().getString(R.string.Game_dialogMessage_unlimitedHints), AppDriver.dialogMessage());
        // Accepting the unlimited-hints offer leads to the credits screen.
        assertTrue(driver.answer(AlertDialog.BUTTON_POSITIVE) instanceof MoreCreditsActivity);

        // the credits won get the extra level, whose hint is free but lowers the score
        driver.back();
        // Back in the game, one more win brings the credits to the 30 that the extra level costs.
        win(driver);
        assertTrue(player().getCredits() >= 30);
        leave(driver);
        // Steps back to the first panel, where Play offers the extra level.
        while (driver.current().findViewById(R.id.previous).getVisibility() == View.VISIBLE) {
            driver.click(R.id.previous);
        }
        driver.click(R.id.play);
        assertEquals("Get this level for 30 credits?", AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        // Once the level is bought, Play opens it.
        driver.click(R.id.play);
        assertEquals("Extra level", text(driver, R.id.level));
        assertEquals(R.drawable.unlocked_give_hint, icon(R.id.hintToggle));
        driver.click(R.id.hintToggle);
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.hint).getVisibility());
        // Throws if the played word is not in the pirate list, so the call checks which list the
        // extra level uses.
        word(driver, "english_pirate");
        // The free hint on an extra level costs 5 points of bonus.
        assertEquals("-5", text(driver, R.id.scoreBonus));
    }

    @Test
    public void aLossCanBeResurrectedForCreditsWhichBringsTheScoreBack() throws Exception {
        openLevels(driver);
        driver.click(R.id.play);
        win(driver);
        lose(driver);
        // The first offer after a loss is to continue by watching a video; declining it leaves the
        // word lost.
        driver.click(R.id.next);
        assertEquals(driver.application().getString(R.string.Game_dialogMessage_resurrectViaVideo), AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_NEGATIVE);
        win(driver);
        lose(driver);
        // The score is back to 0 after the loss, and the two wins have raised the credits from 20
        // to 24.
        assertEquals("0 24 credits", text(driver, R.id.currentScore) + " " + credits(driver));

        driver.click(R.id.next);
        // Once the video offer has been declined, the next offer costs credits.
        assertEquals("Continue this word for 10 credits?", AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        // Continuing restores the 27 scored before the loss and takes 10 of the 24 credits.
        assertEquals("27 14 credits", text(driver, R.id.currentScore) + " " + credits(driver));
        assertEquals(View.INVISIBLE, driver.current().findViewById(R.id.lostBlock).getVisibility());
        // The restored score is also the one stored.
        assertEquals(27, player().getScore(LevelsPackage.Default, "english", 0));
    }

    @Test
    public void withoutCreditsTheFlavourResurrectsOnceForFree() throws Exception {
        // the flavour's setting, as a build whose Flavor.properties turns the credits off
        Field creditsEnabled = HangmanServices.FlavorConfiguration.class.getDeclaredField("areCreditsEnabled");
        creditsEnabled.setAccessible(true);
        creditsEnabled.setBoolean(HangmanServices.getInstance().flavorConfiguration, false);
        openLevels(driver);
        driver.click(R.id.play);
        win(driver);
        lose(driver);
        driver.click(R.id.next);
        driver.answer(AlertDialog.BUTTON_NEGATIVE);
        win(driver);
        lose(driver);

        driver.click(R.id.next);
        // Without credits the offer is free, but only once per word.
        assertEquals("Continue this word once for free?", AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("27", text(driver, R.id.currentScore));
        lose(driver);
        driver.click(R.id.next);
        // A second loss on the same word cannot be continued.
        assertEquals("You cannot continue this word.", AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        // After that refusal the score is 0 and the lost block is hidden.
        assertEquals("0", text(driver, R.id.currentScore));
        assertEquals(View.INVISIBLE, driver.current().findViewById(R.id.lostBlock).getVisibility());
    }

    @Test
    public void anAdFreePlayerGetsFiveCreditsOnTheFirstGameOfANewDay() throws Exception {
        openLevels(driver);
        driver.click(R.id.play);
        // The first game of the day gives no welcome credits.
        assertNull(AppDriver.dialog());
        driver.click(R.id.moreCredits);
        PlayStoreStandIn.paid = true;
        // viewWithText finds the purchase button by its label, in the dialog if one shows.
        driver.click(viewWithText(driver, "No more ads: 2.99 €"));
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        driver.back();
        assertTrue(leave(driver) instanceof GameSelectionActivity);
        int credits = player().getCredits();

        // the game above was played yesterday
        PreferenceManager.getDefaultSharedPreferences(driver.application()).edit()
                .putLong("lastStartedGameTimestamp", System.currentTimeMillis() - Duration.ofDays(1).toMillis()).commit();
        // The stored timestamp of the last game is a day old, so this game counts as the first of
        // a new day.
        driver.click(R.id.play);
        assertEquals("Welcome back! Here are 5 free credits.", AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        // The welcome credits are both stored and displayed.
        assertCredits(credits + 5);
        leave(driver);
        driver.click(R.id.play);
        // The second game the same day gets no welcome dialog.
        assertNull(AppDriver.dialog());
    }

    @Test
    public void theSoundButtonTurnsTheSoundOffAndOn() throws Exception {
        openLevels(driver);
        driver.click(R.id.play);
        assertEquals(R.drawable.businessman_ic_sound_on, icon(R.id.sound));
        driver.click(R.id.sound);
        assertEquals(R.drawable.businessman_ic_sound_off, icon(R.id.sound));
        // The default here is true, so reading false proves that false was stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(driver.application()).getBoolean("soundOn", true));
        driver.click(R.id.sound);
        assertEquals(R.drawable.businessman_ic_sound_on, icon(R.id.sound));
        // The default here is false, so reading true proves that true was stored.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(driver.application()).getBoolean("soundOn", false));
    }

    @Test
    public void backAsksBeforeLeavingAndLeavingLosesTheScoreOfTheLevel() throws Exception {
        openLevels(driver);
        driver.click(R.id.play);
        // Gives a score of 27, which stays as the level's best score.
        win(driver);
        String word = word(driver, BUSINESSMAN);
        tap(driver, missedLetter(word));
        driver.back();
        assertEquals("Leave the game?", AppDriver.dialogMessage());
        // The negative answer keeps the game: the same word and the same hanged piece remain.
        driver.answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(word, word(driver, BUSINESSMAN));
        assertEquals(R.drawable.businessman_piece1, shadowOf(piece()).getCreatedFromResId());

        // leaving a game loses the score of the level, not its best score
        assertTrue(leave(driver) instanceof GameSelectionActivity);
        // The score of the level is back to 0 while its best score of 27 is kept.
        assertEquals(0, player().getScore(LevelsPackage.Default, "english", 0));
        assertEquals(27, player().getBestScore(LevelsPackage.Default, "english", 0));
    }

    @Test
    public void aGameLeftInTheBackgroundIsResumedAfterItsProcessEnded() throws Exception {
        openLevels(driver);
        driver.click(R.id.play);
        String word = word(driver, BUSINESSMAN);
        tap(driver, word.substring(0, 1));
        tap(driver, missedLetter(word));
        String slots = slots(driver);
        // Sends the app to the background before its process is ended.
        driver.home();

        // Ends the process, so the game can only come back from stored data.
        driver.newProcess();
        openLevels(driver);
        driver.click(R.id.play);
        // The found letter and the miss come back as they were.
        assertEquals(slots, slots(driver));
        assertEquals(R.drawable.businessman_piece1, shadowOf(piece()).getCreatedFromResId());
        // The resumed word can still be finished.
        type(driver, word);
        assertEquals(word.toUpperCase(Locale.ROOT), slots(driver));
    }

    @Test
    public void aSharedWordIsPlayedAloneFromItsLinkOrItsEncodedDataAndThePlayersLevelThenStartsAFreshWord() throws Exception {
        // A first launch shows a dialog, which is accepted before the link is opened.
        driver.launch();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        // The query gives the word and its definition directly.
        driver.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://hangman.example/play?word=Rocket&definition=It+flies+to+the+moon"))
                .setClass(driver.application(), GameActivity.class));
        // Six blanks for the six letters of "Rocket".
        assertEquals("      ", slots(driver));
        assertEquals("It flies to the moon", text(driver, R.id.hint));
        tap(driver, "k");
        assertEquals("   K  ", slots(driver));
        // A shared word opened on its own returns to Home, not to the level selection.
        assertTrue(leave(driver) instanceof HomeActivity);

        // The data parameter carries the same key=value lines, Base64-encoded from ISO-8859-1
        // bytes.
        String data = Base64.getEncoder().encodeToString("word=Jungle\ndefinition=A thick tropical forest\n".getBytes(StandardCharsets.ISO_8859_1));
        // Uri.encode escapes the '+', '/' and '=' that Base64 can produce.
        driver.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://hangman.example/play?data=" + Uri.encode(data))).setClass(driver.application(), GameActivity.class));
        assertEquals("A thick tropical forest", text(driver, R.id.hint));
        // Skipping to the next word is disabled for a shared word.
        assertEquals(R.drawable.disabled_next_word, icon(option(4)));
        type(driver, "jungle");
        assertEquals("JUNGLE", slots(driver));
        // After a shared word is found, the delay leads back to Home.
        assertTrue(driver.waitFor(Duration.ofSeconds(4)) instanceof HomeActivity);

        // the found shared word is not left as the game of the player's level
        openLevels(driver);
        driver.click(R.id.play);
        String word = word(driver, BUSINESSMAN);
        // The level's word is fresh: every slot is blank.
        assertEquals(word.replaceAll(".", " "), slots(driver));
        tap(driver, word.substring(0, 1));
        // A tap fills a slot, so the word is live and playable.
        assertNotEquals(word.replaceAll(".", " "), slots(driver));
    }

    // --- the player's moves and what the screen shows

    /**
     * From the launcher to the classic levels, as a user does: the first launch's privacy dialog accepted, the Play Games
     * proposal declined.
     */
    static void openLevels(AppDriver driver) {
        driver.launch();
        // The dialog shows only on a first launch, so later launches in a test skip this answer.
        if (AppDriver.dialog() != null) {
            driver.answer(AlertDialog.BUTTON_POSITIVE);
        }
        assertTrue(driver.screen(), driver.current() instanceof HomeActivity);
        // The second panel is the classic levels, whose start button opens their selection.
        driver.click(R.id.next);
        driver.click(R.id.start);
        // A dialog may follow the start; declining it reaches the selection.
        if (AppDriver.dialog() != null) {
            driver.answer(AlertDialog.BUTTON_NEGATIVE);
        }
    }

    /** Leaves the game with Back and OK, and closes the interstitial that may show then. */
    static android.app.Activity leave(AppDriver driver) {
        driver.back();
        android.app.Activity shown = driver.answer(AlertDialog.BUTTON_POSITIVE);
        // If an interstitial shows after leaving, its close button returns to the screen behind
        // it.
        return shown instanceof AdInterstitialActivity ? driver.click(com.prilevio.R.id.close) : shown;
    }

    static String text(AppDriver driver, int id) {
        return ((TextView) driver.current().findViewById(id)).getText().toString();
    }

    /** The credits of the player shown in the screen's credits block. */
    static String credits(AppDriver driver) {
        // Looks the credits view up inside its block, the same place where assertCredits compares
        // it.
        return ((TextView) driver.current().findViewById(R.id.moreCreditsBlock).findViewById(R.id.credits)).getText().toString();
    }

    static View viewWithText(AppDriver driver, String text) {
        // Searches the dialog's window when a dialog shows, and the current activity's window
        // otherwise.
        View root = AppDriver.dialog() != null ? AppDriver.dialog().getWindow().getDecorView() : driver.current().getWindow().getDecorView();
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Throws IndexOutOfBoundsException when no view has the text.
        return found.get(0);
    }

    /** The word being played, found in the level's list from its definition. */
    static String word(AppDriver driver, String list) throws Exception {
        String definition = text(driver, R.id.hint);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(driver.application().getAssets().open("word/" + list + ".csv"),
                StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Strips the byte-order mark that can start the file; columns are separated by
                // ';', with the word in column 0 and the definition in column 2.
                String[] columns = line.replace("\uFEFF", "").split(";");
                if (columns[2].equals(definition)) {
                    return columns[0];
                }
            }
        }
        // Reached when no line's definition matches the hint, for example when the word belongs to
        // another list.
        throw new AssertionError("No word of " + list + " is defined as '" + definition + "'");
    }

    /** The letters of the word's slots: a blank for a hidden one. */
    static String slots(AppDriver driver) {
        StringBuilder slots = new StringBuilder();
        // The screen has eight slots; slots() skips GONE ones, so the result has one character per
        // letter for words of up to eight letters.
        for (int id : new int[] { R.id.letter0, R.id.letter1, R.id.letter2, R.id.letter3, R.id.letter4, R.id.letter5, R.id.letter6, R.id.letter7 }) {
            View slot = driver.current().findViewById(id);
            if (slot.getVisibility() != View.GONE) {
                slots.append(((TextView) slot.findViewById(R.id.letter)).getText());
            }
        }
        return slots.toString();
    }

    static void tap(AppDriver driver, String letter) {
        // Keys are tagged with their uppercase letter.
        driver.click(driver.current().getWindow().getDecorView().findViewWithTag(letter.toUpperCase(Locale.ROOT)));
    }

    /** Taps each letter of the word not yet played. */
    static void type(AppDriver driver, String word) {
        for (char letter : word.toCharArray()) {
            View key = driver.current().getWindow().getDecorView().findViewWithTag(String.valueOf(letter).toUpperCase(Locale.ROOT));
            // Repeated letters and letters already played have disabled keys, so each distinct
            // letter is tapped once: "boss" taps B, O and S.
            if (key.isEnabled()) {
                driver.click(key);
            }
        }
    }

    /** Finds the word without a miss, then lets the next one start. */
    static void win(AppDriver driver) throws Exception {
        type(driver, word(driver, BUSINESSMAN));
        // Waits for the next word to start, as after any win.
        driver.waitFor(Duration.ofSeconds(4));
    }

    /** Misses eight letters. */
    static void lose(AppDriver driver) throws Exception {
        String word = word(driver, BUSINESSMAN);
        // Counts down from 'z', tapping only letters absent from the word, until the lost block
        // shows.
        for (char letter = 'z'; driver.current().findViewById(R.id.lostBlock).getVisibility() != View.VISIBLE; letter--) {
            if (word.indexOf(letter) < 0) {
                tap(driver, String.valueOf(letter));
            }
        }
    }

    /** Wins words until the first games with a free hint are over (a dialog then tells about the hints). */
    static void winUntilTheHintIsLocked(AppDriver driver) throws Exception {
        // The condition compares the current dialog's message with the hints explanation, using
        // null when no dialog shows.
        while (!driver.application().getString(R.string.Game_dialogMessage_hintsExplanation).equals(AppDriver.dialog() == null ? null : AppDriver.dialogMessage())) {
            if (AppDriver.dialog() != null) {
                // Any other dialog, such as a level unlocked, is declined and time moves on to the
                // next word.
                driver.answer(AlertDialog.BUTTON_NEGATIVE);
                driver.waitFor(Duration.ofSeconds(4));
            } else {
                win(driver);
            }
        }
        // Accepts the explanation, which leaves the hints locked for the rest of the test.
        driver.answer(AlertDialog.BUTTON_POSITIVE);
    }

    static String missedLetter(String word) {
        // The loop has no bound and ends at the first letter down from 'z' that the word lacks:
        // "pizza" gives 'y'.
        for (char letter = 'z'; ; letter--) {
            if (word.indexOf(letter) < 0) {
                return String.valueOf(letter);
            }
        }
    }

    static Player player() throws Exception {
        // Reads the player anew on each call, so it reflects the latest stored state.
        return HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
    }

    private android.graphics.drawable.Drawable piece() {
        return ((ImageView) driver.current().findViewById(R.id.piece)).getDrawable();
    }

    private int icon(int id) {
        return icon(driver.current().findViewById(id));
    }

    private static int icon(View view) {
        // The drawable's resource id, read through its Robolectric shadow.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private View option(int index) {
        // The options are the children of the options block, in order: hint, extra attempt, letter
        // revealed, key disabled, next word.
        return ((ViewGroup) driver.current().findViewById(R.id.optionsBlock)).getChildAt(index).findViewById(R.id.option);
    }

    /** With the options locked, a first tap shows the option's panel and its button uses it. */
    private void useOption(int index) {
        driver.click(option(index));
        // The second click, on the use button of the same child, spends the credits.
        driver.click(((ViewGroup) driver.current().findViewById(R.id.optionsBlock)).getChildAt(index).findViewById(R.id.use));
    }

    private int disabledKeys() {
        int disabled = 0;
        for (char letter = 'A'; letter <= 'Z'; letter++) {
            // Counts the A to Z keys that are disabled.
            disabled += driver.current().getWindow().getDecorView().findViewWithTag(String.valueOf(letter)).isEnabled() ? 0 : 1;
        }
        return disabled;
    }

    private void assertCredits(int credits) throws Exception {
        assertEquals(credits, player().getCredits());
        // Checks that the stored credits and the displayed credits agree.
        assertEquals(credits + " credits", credits(driver));
    }
}
