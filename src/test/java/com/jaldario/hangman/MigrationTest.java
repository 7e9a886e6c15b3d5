package com.jaldario.hangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jaldario.hangman.christmas.bo.HangmanLevel;
import com.jaldario.hangman.christmas.bo.HangmanWord;
import com.jaldario.hangman.christmas.bo.Player;
import com.jaldario.hangman.christmas.bo.Referee;
import com.jaldario.hangman.christmas.ws.HangmanServices;
import com.talvovel.droid4me.cache.Values;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The migration of an older installation's data (below version 1330056): the redirect to it, the storage permission,
 * and the copy of the old player and its game in progress, run from the launcher as such a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Rule
    public final AppDriver driver = new AppDriver();

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(driver.application());
    }

    /**
     * What the older version left: its first-launch preferences and, written by its own process through the legacy
     * persistence, a player (57 credits, playing in French, level 2 unlocked with a best score of 140) with a game in
     * progress. Then the new version is opened, in a new process.
     */
    @SuppressWarnings("unchecked")
    private void installOlderVersion() throws Exception {
        preferences().edit().putInt("initialVersionCode", 1330040).putLong("firstLaunchTimestamp", 1L).commit();
        driver.newProcess();
        HangmanServices services = HangmanServices.getInstance();
        Player player = services.getPlayer(Player.PLAYER_ID);
        player.setCredits(57);
        player.setLanguage(HangmanLevel.LevelsPackage.Default, "french", 0);
        player.unlockLevel(HangmanLevel.LevelsPackage.Default, "french", new HangmanLevel("animals", 1, 1, 100, 250,
                HangmanLevel.WordsLength.Medium, Arrays.asList("french"), null, null), false);
        player.setScore(HangmanLevel.LevelsPackage.Default, "french", 1, 140);
        player.setLevel(HangmanLevel.LevelsPackage.Default, "french", 1);
        Referee referee = new Referee();
        referee.word = new HangmanWord("RENNE", "");
        referee.score = 140;
        referee.failuresCount = 2;
        ((Values.BackedCachedMap<Player, ?, String, ?, ?, ?>) ReflectionHelpers.getField(services, "playersBacked"))
                .setValue(Player.PLAYER_ID, player);
        ((Values.BackedCachedMap<Referee, ?, Player.LevelIdentifier, ?, ?, ?>) ReflectionHelpers.getField(services, "refereesBacked"))
                .setValue(player.getLevelIdentifier(HangmanLevel.LevelsPackage.Default, "french"), referee);
        driver.newProcess();
    }

    /** The explanation's OK, which asks the system for the storage permissions. */
    private void acceptExplanation() {
        driver.click(((androidx.appcompat.app.AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The explanation's OK, the answer to the system's permission dialog, then the "Loading…" restarts. */
    private void migrate(boolean grant) {
        acceptExplanation();
        driver.answerPermissions(grant);
        for (int restart = 0; restart < 3 && driver.current() instanceof MigrationActivity; restart++) {
            driver.waitFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void aFreshInstallNeverMigratesWhileAnOlderOneIsRedirectedToTheMigration() throws Exception {
        assertTrue(driver.launch() instanceof HomeActivity);
        assertEquals(1330083, preferences().getInt("initialVersionCode", 0));

        driver.back();
        installOlderVersion();
        assertTrue(driver.launch() instanceof MigrationActivity);
        assertEquals(driver.application().getString(R.string.Permission_externalStorage_alert), AppDriver.dialogMessage());
    }

    @Test
    public void grantedPermissionBringsTheOldPlayerAndItsGameToHome() throws Exception {
        installOlderVersion();
        driver.launch();
        migrate(true);
        assertTrue(driver.current() instanceof HomeActivity);
        assertTrue(driver.texts().contains("57 credits"));
        assertTrue(driver.texts().contains("Level 2: Animals\nBest score: 140"));

        com.jaldario.hangman.ws.HangmanServices services = com.jaldario.hangman.ws.HangmanServices.getInstance();
        com.jaldario.hangman.bo.Player player = services.getPlayer("player");
        assertEquals("french", player.getLanguage(com.jaldario.hangman.bo.HangmanLevel.LevelsPackage.Default));
        com.jaldario.hangman.bo.Referee game = services.getReferee(player.getLevelIdentifier(com.jaldario.hangman.bo.HangmanLevel.LevelsPackage.Default, "french"));
        assertEquals("RENNE", game.word.word);
        assertEquals(2, game.failuresCount);
    }

    @Test
    public void refusedPermissionGoesOnToHomeWithoutTheOldDataAndDoesNotAskAgain() throws Exception {
        installOlderVersion();
        driver.launch();
        migrate(false);
        assertTrue(driver.current() instanceof HomeActivity);
        assertTrue(driver.texts().contains("0 credits"));

        driver.back();
        driver.newProcess();
        assertTrue(driver.launch() instanceof HomeActivity);
        assertTrue(driver.texts().contains("0 credits"));
    }

    /** A player who refused the storage permission to the older version is asked by the system right after the explanation. */
    @Test
    public void afterAnEarlierRefusalTheExplanationLeadsToTheSystemRequest() throws Exception {
        installOlderVersion();
        for (String permission : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            shadowOf(driver.application().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        driver.launch();
        migrate(true);
        assertTrue(driver.current() instanceof HomeActivity);
        assertTrue(driver.texts().contains("57 credits"));
    }

    /** When the old database can't be copied, it stays where it is. */
    @Test
    public void anOldDatabaseThatCannotBeCopiedIsKept() throws Exception {
        installOlderVersion();
        File database = new File(driver.application().getCacheDir(), "cache.db");
        assertTrue(database.exists());
        assertTrue(new File(driver.application().getExternalCacheDir(), "cache-old.bd").mkdirs());
        driver.launch();
        migrate(true);
        assertTrue(database.exists());
    }

    /** On a French device the secret levels, started after the migration in French, begin at their first level. */
    @Test
    @Config(qualifiers = "fr")
    public void theSecretLevelsStartAtTheirFirstLevelWhateverTheClassicLevelReached() throws Exception {
        installOlderVersion();
        driver.launch();
        migrate(true);
        assertTrue(driver.current() instanceof HomeActivity);
        com.jaldario.hangman.bo.Player player = com.jaldario.hangman.ws.HangmanServices.getInstance().getPlayer("player");
        assertEquals(1, player.getLevel(com.jaldario.hangman.bo.HangmanLevel.LevelsPackage.Default));
        assertEquals("french", player.getLanguage(com.jaldario.hangman.bo.HangmanLevel.LevelsPackage.SecretBuilders));
        assertEquals(0, player.getLevel(com.jaldario.hangman.bo.HangmanLevel.LevelsPackage.SecretBuilders));
    }

    /** A player saved before the languages of each package, who never chose a language, is migrated too. */
    @Test
    @SuppressWarnings("unchecked")
    public void anOldPlayerWhoNeverChoseALanguageIsMigrated() throws Exception {
        preferences().edit().putInt("initialVersionCode", 1330040).putLong("firstLaunchTimestamp", 1L).commit();
        driver.newProcess();
        Player player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
        player.setCredits(57);
        ReflectionHelpers.setField(player, "languages", null);
        ((Values.BackedCachedMap<Player, ?, String, ?, ?, ?>) ReflectionHelpers.getField(HangmanServices.getInstance(), "playersBacked"))
                .setValue(Player.PLAYER_ID, player);
        driver.newProcess();

        driver.launch();
        migrate(true);
        assertTrue(driver.current() instanceof HomeActivity);
        assertTrue(driver.texts().contains("57 credits"));
        assertEquals("english", com.jaldario.hangman.ws.HangmanServices.getInstance().getPlayer("player")
                .getLanguage(com.jaldario.hangman.bo.HangmanLevel.LevelsPackage.Default));
    }

    /** Without the older version's database there is nothing to copy, but the migration still ends, once. */
    @Test
    public void anOlderInstallWithoutItsDatabaseIsMigratedOnce() throws Exception {
        preferences().edit().putInt("initialVersionCode", 1330040).putLong("firstLaunchTimestamp", 1L).commit();
        driver.newProcess();
        driver.launch();
        migrate(true);
        assertTrue(driver.current() instanceof HomeActivity);

        driver.back();
        driver.newProcess();
        assertTrue(driver.launch() instanceof HomeActivity);
    }
}
