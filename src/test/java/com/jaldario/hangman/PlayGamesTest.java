/*
 * Drives the app through AppDriver to check its Google Play Games behaviour: the sign-in proposal
 * on opening the level selection, the intents that the achievements and leaderboard buttons send,
 * and the scores sent after a win or at the next start. The helpers open the level selection and
 * flip the sign-in state from Settings. Another helper wins the first English level by looking its
 * word up in the level's CSV asset. The tests compare the player's saved best score with the
 * leaderboard and achievement values kept in a private preferences file.
 */
package com.jaldario.hangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jaldario.hangman.bo.HangmanLevel.LevelsPackage;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Google Play Games from the level selection and the game: the sign-in proposal, the achievements and leaderboard
 * buttons, and the scores sent to the leaderboards and achievements.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest
{

  /**
   * JUnit builds a new instance for each test, so each test gets its own driver; the driver also
   * records, in its outside list, the intents sent out of the app.
   */
  @Rule
  public final AppDriver driver = new AppDriver();

  /**
   * Opens the classic levels from Home.
   */
  private void openLevels()
  {
    // Home's first panel starts the word of the day, so the helper only moves on when the pager is
    // on item 0; calling it while the classic panel already shows doesn't skip past it.
    if (((ViewPager) driver.current().findViewById(R.id.viewPager)).getCurrentItem() == 0)
    {
      driver.click(R.id.next);
    }
    driver.click(R.id.start);
    // A sign-in proposal may still be open over the level selection; callers answer it or assert
    // on it.
    assertTrue(driver.current() instanceof GameSelectionActivity);
  }

  /**
   * Signs in or out with the Google Play Games button of Settings, and comes back to Home.
   */
  private void switchPlayGamesInSettings()
  {
    // The Google Play Games button is on the second settings category, and each click flips the
    // state, so calling this twice signs in and then out again.
    driver.click(R.id.settings);
    driver.click(R.id.nextCategory);
    driver.click(R.id.button);
    driver.back();
  }

  /**
   * Plays level 1 from the level selection: finds the word its hint describes, as a player who knows the level's words
   * would, then leaves the game and comes back to the level selection.
   */
  private void winAWordAndLeave()
      throws Exception
  {
    driver.click(R.id.play);
    // The hint is matched against the third semicolon-separated column of the CSV, and the first
    // column of that line is taken as the word.
    final String hint = ((TextView) driver.current().findViewById(R.id.hint)).getText().toString();
    String word = null;
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(driver.application().getAssets().open("word/english_businessman.csv"), StandardCharsets.UTF_8)))
    {
      for (String line = reader.readLine(); line != null; line = reader.readLine())
      {
        if (line.split(";")[2].equals(hint))
        {
          // A byte order mark may start the file's first line, and it would stop the key lookup by
          // tag; if several lines share the hint, the last one wins.
          word = line.split(";")[0].replace("\uFEFF", "");
        }
      }
    }
    // Each key is tagged with its upper-case letter, and a played letter disables its key, so a
    // letter that appears twice in the word is clicked only once.
    for (char letter : word.toUpperCase().toCharArray())
    {
      final View key = driver.current().getWindow().getDecorView().findViewWithTag(String.valueOf(letter));
      if (key.isEnabled())
      {
        driver.click(key);
      }
    }
    driver.back();
    // Back in the game opens a leave dialog, and its positive answer returns to the level
    // selection.
    driver.answer(AlertDialog.BUTTON_POSITIVE);
    assertTrue(driver.current() instanceof GameSelectionActivity);
  }

  /**
   * Submitted values are read from here: leaderboard scores as longs under "leaderboard.<id>" and
   * achievement steps as ints under "achievement.<id>".
   */
  private SharedPreferences playGames()
  {
    return driver.application().getSharedPreferences("playGamesStandIn", Context.MODE_PRIVATE);
  }

  private long bestScore()
      throws Exception
  {
    // The first English level of the default package (index 0) is the level that winAWordAndLeave
    // plays and that the businessman leaderboard covers.
    return HangmanServices.getInstance().getPlayer("player").getBestScore(LevelsPackage.Default, "english", 0);
  }

  @Test
  public void signInIsProposedAtTheFirstFourthAndSeventhOpeningsAndTheButtonsOpenAchievementsAndLeaderboard()
  {
    driver.launchAndAcceptPrivacy();
    openLevels();
    assertEquals("Sign in to Google Play Games to keep your scores and achievements?", ((TextView) AppDriver.dialog().findViewById(android.R.id.message)).getText().toString());
    driver.answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Signed in to Google Play Games", ShadowToast.getTextOfLatestToast());
    assertTrue(driver.current() instanceof GameSelectionActivity);

    driver.back();
    switchPlayGamesInSettings();
    // After signing in at the first opening and out again in Settings, only opening 4 proposes.
    // Ticking stop asking there and declining keeps openings 5 to 7 quiet, the seventh included.
    for (int opening = 2; opening <= 7; opening++)
    {
      openLevels();
      if (opening == 4)
      {
        AppDriver.dialog().findViewById(R.id.stopAsking).performClick();
        driver.answer(AlertDialog.BUTTON_NEGATIVE);
      }
      assertNull("Opening " + opening, AppDriver.dialog());
      driver.back();
    }

    openLevels();
    driver.click(R.id.achievement);
    assertTrue(driver.current() instanceof GameSelectionActivity);
    // The buttons leave the level selection open, so the outside intents line up in click order:
    // index 0 is achievements and index 1 is the leaderboard.
    assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", driver.outside.get(0).getAction());
    driver.click(R.id.leaderboard);
    final Intent leaderboard = driver.outside.get(1);
    assertEquals("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES", leaderboard.getAction());
    assertEquals("leaderboard_businessman", leaderboard.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
  }

  @Test
  public void theScoreOfAFinishedLevelGoesToItsLeaderboardAndAchievement()
      throws Exception
  {
    driver.launchAndAcceptPrivacy();
    switchPlayGamesInSettings();
    openLevels();
    winAWordAndLeave();
    assertTrue(bestScore() > 0);
    // Signed in before playing, the win is sent at once, and the achievement gets the same number
    // as the leaderboard, one step per point.
    assertEquals(bestScore(), playGames().getLong("leaderboard.leaderboard_businessman", 0));
    assertEquals(bestScore(), playGames().getInt("achievement.achievement_businessman", 0));
  }

  @Test
  public void bestScoresMadeBeforeSigningInAreSubmittedAtTheNextStart()
      throws Exception
  {
    driver.launchAndAcceptPrivacy();
    openLevels();
    driver.answer(AlertDialog.BUTTON_NEGATIVE);
    winAWordAndLeave();
    // While signed out, a win records the best score locally and sends nothing.
    assertFalse(playGames().contains("leaderboard.leaderboard_businessman"));

    driver.back();
    switchPlayGamesInSettings();
    driver.back();
    // Only a fresh process and launch, now signed in, send the best score that was kept from
    // before.
    driver.newProcess();
    driver.launch();
    assertTrue(bestScore() > 0);
    assertEquals(bestScore(), playGames().getLong("leaderboard.leaderboard_businessman", 0));
  }

  @Test
  public void aLevelPlayedInTwoLanguagesBringsItsAchievementToTheBestOfItsScoresAtTheNextStart()
      throws Exception
  {
    driver.launchAndAcceptPrivacy();
    switchPlayGamesInSettings();
    final Player player = HangmanServices.getInstance().getPlayer("player");
    // English 30 and French 20 for the same level give an achievement of 30: the larger score, not
    // the last one written and not the sum of 50.
    player.setScore(LevelsPackage.Default, "english", 0, 30);
    player.setScore(LevelsPackage.Default, "french", 0, 20);
    // Saving the player lets the fresh process read both scores.
    HangmanServices.getInstance().savePlayer(player);
    driver.back();
    driver.newProcess();
    driver.launch();
    assertEquals(30, playGames().getInt("achievement.achievement_businessman", 0));
  }

}
