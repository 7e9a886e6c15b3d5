/*
 * Drives Home through AppDriver from the launcher, reading the current activity's views, dialogs
 * through AppDriver.dialog, and the credits of the player stored by HangmanServices. relaunch
 * leaves Home and launches again in the same process, so preferences and the stored player carry
 * over between steps. Intents sent outside the app are collected in driver.outside, where the
 * share and rating tests inspect them.
 */
package com.jaldario.hangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.jaldario.hangman.ws.HangmanServices;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Home, reached from the launcher through the splash screen: the first-launch credits, the panels, the GDPR and rating
 * dialogs, sharing, and the screens its buttons open.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final AppDriver driver = new AppDriver();

    private String text(int id) {
        return ((TextView) driver.current().findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return driver.current().findViewById(id).getVisibility();
    }

    private AlertDialog dialog() {
        // Cast to the platform AlertDialog so that its buttons can be read and its back press can
        // be sent.
        return (AlertDialog) AppDriver.dialog();
    }

    /** Leaves Home with Back, then starts the app again from the launcher, in the same process. */
    private void relaunch() {
        driver.back();
        driver.launch();
    }

    @Test
    public void firstLaunchGivesTwentyCreditsWhichTheNextLaunchKeeps() throws Exception {
        assertTrue(driver.launch() instanceof HomeActivity);
        assertEquals("20 credits", text(R.id.credits));
        // The credits on screen match the stored player.
        assertEquals(20, HangmanServices.getInstance().getPlayer("player").getCredits());

        relaunch();
        assertTrue(driver.current() instanceof HomeActivity);
        assertEquals("20 credits", text(R.id.credits));
        assertEquals(20, HangmanServices.getInstance().getPlayer("player").getCredits());
        // Each launch increments launchedCount, which reaches 2 after the relaunch.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(driver.application()).getInt("launchedCount", 0));
    }

    @Test
    public void previousAndNextStepThroughThePanels() {
        driver.launch();
        assertEquals("Play the word of the day", text(R.id.start));
        // The previous button is INVISIBLE, not GONE, on the first panel.
        assertEquals(View.INVISIBLE, visibility(R.id.previous));
        assertEquals(View.VISIBLE, visibility(R.id.next));

        driver.click(R.id.next);
        assertEquals("Play", text(R.id.start));
        assertEquals(View.VISIBLE, visibility(R.id.previous));
        // texts() gathers the texts on screen, including the level line with its newline.
        assertTrue(driver.texts().contains("Level 1: Business\nBest score: 0"));

        driver.click(R.id.next);
        assertEquals("Play the extra levels", text(R.id.start));
        // Next hides on the third panel, the last one.
        assertEquals(View.INVISIBLE, visibility(R.id.next));
        assertTrue(driver.texts().contains("Extra levels with new themes."));

        driver.click(R.id.previous);
        assertEquals("Play", text(R.id.start));
        assertEquals(View.VISIBLE, visibility(R.id.next));
    }

    @Test
    public void theGdprDialogComesBackUntilOk() {
        driver.launch();
        assertEquals("Hangman Christmas shows ads and collects usage data to improve the game. Press OK to accept.", AppDriver.dialogMessage());
        // A back press does not dismiss the dialog.
        dialog().onBackPressed();
        assertTrue(dialog().isShowing());

        relaunch();
        // Without OK, the dialog shows again on the next launch.
        AlertDialog gdpr = dialog();
        assertTrue(gdpr.isShowing());
        driver.click(gdpr.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(AppDriver.dialog());

        relaunch();
        // Once OK is pressed, later launches show no dialog.
        assertNull(AppDriver.dialog());
    }

    @Test
    public void shareOpensAChooserWithTheStoreLink() throws Exception {
        driver.launch();
        driver.click(R.id.share);
        // With no activity able to receive plain text, no intent is sent out.
        assertTrue("no app takes plain text yet: nothing opens", driver.outside.isEmpty());

        ComponentName messages = new ComponentName("org.example.messages", "org.example.messages.Compose");
        IntentFilter sendText = new IntentFilter(Intent.ACTION_SEND);
        sendText.addCategory(Intent.CATEGORY_DEFAULT);
        sendText.addDataType("text/plain");
        shadowOf(driver.application().getPackageManager()).addActivityIfNotPresent(messages);
        // Registers an activity that accepts plain-text sends, so the share can now leave the app.
        shadowOf(driver.application().getPackageManager()).addIntentFilterForActivity(messages, sendText);
        driver.click(R.id.share);

        Intent chooser = driver.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share the game", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the actual send intent, which is read from its extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("I play this hangman game, try it: https://play.google.com/store/apps/details?id=com.jaldario.hangman.christmas",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        driver.launch();
        // The two arrays are matched by index: each button opens the screen at the same position.
        int[] buttons = {R.id.store, R.id.settings, R.id.about, R.id.leaderboard, R.id.moreCredits};
        Class<?>[] screens = {StoreActivity.class, SettingsActivity.class, AboutActivity.class, LeaderboardActivity.class,
                MoreCreditsActivity.class};
        for (int index = 0; index < buttons.length; index++) {
            assertEquals(screens[index], driver.click(buttons[index]).getClass());
            // Back from each screen returns to Home before the next button is tried.
            assertEquals(HomeActivity.class, driver.back().getClass());
        }
    }

    @Test
    public void withoutCreditsTheRatingIsOfferedOnceFromTheThirdLaunch() throws Exception {
        Field creditsEnabled = HangmanServices.FlavorConfiguration.class.getDeclaredField("areCreditsEnabled");
        creditsEnabled.setAccessible(true);
        // Turns the credits off on the configuration held by the singleton, as in the game tests.
        creditsEnabled.setBoolean(HangmanServices.getInstance().flavorConfiguration, false);

        driver.launch();
        // The dialog of the first launch is accepted.
        driver.answer(DialogInterface.BUTTON_POSITIVE);
        relaunch();
        // No rating offer on the second launch.
        assertNull(AppDriver.dialog());

        relaunch();
        assertEquals("Do you enjoy Hangman Christmas? Please rate it in the store.", AppDriver.dialogMessage());
        driver.answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting the offer sends out a store intent whose data is checked here.
        assertEquals("http://market.android.com/details?id=com.jaldario.hangman.christmas", driver.outside.get(0).getDataString());

        relaunch();
        // The offer shows once and is not repeated after it is accepted.
        assertNull(AppDriver.dialog());
    }
}
