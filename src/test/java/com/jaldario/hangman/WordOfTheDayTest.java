/*
 * Plays the word of the day from Home against WordOfTheDayServer, which is started once for the
 * whole class. The tests check the intro, "already done", connectivity, won, lost and leave
 * dialogs, and the leaderboard of the player's daily results. Expected messages are built from the
 * app's own string resources, so they don't depend on the wording. startDailyGame gets through the
 * privacy, intro and tutorial dialogs in that order, and leaderboardRow checks the single row's
 * date and flag before a test checks its amount and reward.
 */
package com.jaldario.hangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldario.hangman.servers.WordOfTheDayServer;
import com.jaldario.hangman.ws.HangmanServices;

import java.time.Duration;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The word of the day, played from Home against the local stand-in of its backend: the intro, "already done" and
 * connectivity dialogs, the daily game won or lost, leaving it with Back, and the leaderboard of the player's results.
 */
@RunWith(RobolectricTestRunner.class)
public class WordOfTheDayTest {

    private static WordOfTheDayServer server;

    @Rule
    public final AppDriver driver = new AppDriver();

    @BeforeClass
    public static void startServer() throws Exception {
        server = WordOfTheDayServer.start();
    }

    private String string(int id, Object... arguments) {
        // Formatting through getString with the same arguments as the app gives exactly the text
        // that the app shows.
        return driver.application().getString(id, arguments);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Launches the app, accepts the privacy dialog, and starts the word of the day through its intro and tutorial. */
    private void startDailyGame() {
        driver.launch();
        // The first answer accepts privacy, the second one accepts the intro and opens the game,
        // and the third one closes the tutorial over the game.
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        driver.click(R.id.start);
        assertEquals(string(R.string.Game_dialogMessage_wordOfTheDay), AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.current() instanceof GameActivity);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
    }

    private void type(char letter) {
        driver.click(driver.current().getWindow().getDecorView().findViewWithTag(String.valueOf(letter)));
    }

    /** Opens the leaderboard from Home, and gives its only row. */
    private View leaderboardRow() {
        driver.click(R.id.leaderboard);
        RecyclerView results = driver.current().findViewById(R.id.recyclerView);
        // A single row is expected, since each test plays or leaves at most one daily game.
        assertEquals(1, results.getAdapter().getItemCount());
        View row = results.getChildAt(0);
        // The date column uses the device's medium date format for today.
        assertEquals(DateFormat.getMediumDateFormat(driver.application()).format(new Date()), text(row, R.id.date));
        // getCreatedFromResId names the drawable behind the flag; the game ran in English, so it
        // is the English flag.
        assertEquals(R.drawable.ic_english, shadowOf(((ImageView) row.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        assertFalse(driver.current().findViewById(R.id.empty).isShown());
        return row;
    }

    @Test
    public void playedFromHomeThenLeftWithBackIsAlreadyDoneAndListedAsLost() {
        driver.launch();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        driver.click(R.id.leaderboard);
        assertTrue(driver.current().findViewById(R.id.empty).isShown());
        driver.back();

        ConnectivityManager connectivity = (ConnectivityManager) driver.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Without a network, start shows the connectivity dialog and opens no game; the network is
        // given back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        driver.click(R.id.start);
        assertEquals(string(R.string.connectivityProblem), AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        driver.click(R.id.start);
        assertEquals(string(R.string.Game_dialogMessage_wordOfTheDay), AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.current() instanceof GameActivity);
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        driver.back();
        // Back in the daily game asks for confirmation, and confirming counts the day as played.
        assertEquals(string(R.string.Game_dialogMessage_wordOfTheDay_userExit), AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.current() instanceof HomeActivity);

        driver.click(R.id.start);
        assertEquals(string(R.string.Game_dialogMessage_wordOfTheDayAlreadyDone), AppDriver.dialogMessage());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        // The day's game is spent, so start only offers the level selection.
        assertTrue(driver.current() instanceof GameSelectionActivity);
        driver.back();

        View row = leaderboardRow();
        // A left game has no time and no reward, so the row shows an empty amount and "no reward".
        assertEquals("", text(row, R.id.amount));
        assertEquals(string(R.string.Leaderboard_noReward), text(row, R.id.reward));
    }

    @Test
    public void dailyGameWonAddsTheCreditsRewardOfTheServer() throws Exception {
        startDailyGame();
        driver.waitFor(Duration.ofSeconds(5));
        // After 5 seconds of driver time the timer reads 00:05. The options and current-score
        // blocks stay hidden in the daily game.
        assertEquals("00:05", text(driver.current().getWindow().getDecorView(), R.id.timerText));
        assertFalse(driver.current().findViewById(R.id.optionsBlock).isShown());
        assertFalse(driver.current().findViewById(R.id.currentScoreBlock).isShown());

        for (char letter : server.word("en").toUpperCase().toCharArray()) {
            type(letter);
        }
        // The timer text is split into minutes and seconds and formatted back, so "00:07" becomes
        // Game_timerResult with 0 and 7.
        String[] timer = text(driver.current().getWindow().getDecorView(), R.id.timerText).split(":");
        String time = string(R.string.Game_timerResult, Integer.parseInt(timer[0]), Integer.parseInt(timer[1]));
        assertEquals(string(R.string.Game_dialogMessage_wordOfTheDayWon, time, 10), AppDriver.dialogMessage());
        // The starting 20 credits plus the server's 10-credit reward make 30.
        assertEquals("30 credits", text(driver.current().getWindow().getDecorView(), R.id.credits));
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.current() instanceof HomeActivity);
        assertEquals(30, HangmanServices.getInstance().getPlayer("player").getCredits());

        View row = leaderboardRow();
        assertEquals(time, text(row, R.id.amount));
        assertEquals(string(R.string.Leaderboard_rewardCollected, string(R.string.Game_credits, 10)), text(row, R.id.reward));
    }

    @Test
    public void dailyGameLostShowsItsDialogThenLevelSelection() {
        startDailyGame();
        String word = server.word("en").toUpperCase();
        int misses = 0;
        // Only letters missing from the word are typed, starting at A, and the eighth miss loses
        // the game.
        for (char letter = 'A'; misses < 8; letter++) {
            if (word.indexOf(letter) < 0) {
                type(letter);
                misses++;
            }
        }
        assertEquals(string(R.string.Game_dialogMessage_wordOfTheDayLost), AppDriver.dialogMessage());
        // A loss shows only its dialog, with no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(driver.current() instanceof GameSelectionActivity);
    }

    @Test
    public void withoutItsServerTheLeaderboardShowsTheHistoryItKeptEvenAfterTheWordOfTheDayWasAsked() {
        driver.launch();
        driver.answer(AlertDialog.BUTTON_POSITIVE);
        driver.click(R.id.start);
        // Both starts are declined at the intro, so nothing is played and the kept history stays
        // empty.
        driver.answer(AlertDialog.BUTTON_NEGATIVE);
        driver.click(R.id.leaderboard);
        driver.back();
        driver.click(R.id.start);
        driver.answer(AlertDialog.BUTTON_NEGATIVE);

        // No server listens on port 1, so the leaderboard can't reach its backend. setProperty
        // returns the previous URL, which the finally block puts back for the other tests.
        String baseUrl = System.setProperty(WordOfTheDayServer.BASE_URL_PROPERTY, "http://127.0.0.1:1");
        try {
            driver.click(R.id.leaderboard);
        } finally {
            System.setProperty(WordOfTheDayServer.BASE_URL_PROPERTY, baseUrl);
        }
        assertTrue(driver.current() instanceof LeaderboardActivity);
        // Without its server, the leaderboard still opens and shows its empty view.
        assertTrue(driver.current().findViewById(R.id.empty).isShown());
    }

    @Test
    public void afterALanguageChangeHomeShowsItsFirstPanelWhoseStartOpensTheWordOfTheDay() {
        GameTest.openLevels(driver);
        driver.click(R.id.language);
        ListView languages = GameSelectionTest.list(AppDriver.dialog().getWindow().getDecorView());
        // Picking the second language and letting pending work run applies the change before going
        // back to Home.
        languages.performItemClick(languages.getChildAt(1), 1, 1);
        driver.rest();
        driver.back();

        assertTrue(driver.current() instanceof HomeActivity);
        assertEquals("Play the word of the day", text(driver.current().getWindow().getDecorView(), R.id.start));
        // After a language change, Home comes back on its first panel: start plays the word of the
        // day and the previous arrow is hidden.
        assertEquals(View.INVISIBLE, driver.current().findViewById(R.id.previous).getVisibility());
        driver.click(R.id.start);
        assertEquals(string(R.string.Game_dialogMessage_wordOfTheDay), AppDriver.dialogMessage());
    }
}
