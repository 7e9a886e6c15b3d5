/*
 * Runs HangmanServices under Robolectric in a bare Application, checking that the flavor, the
 * levels and every level's word lists load from the assets, and that a saved player survives a
 * simulated restart. setUp initializes the configuration factory, then calls startProcess, which
 * sets the persistence's static settings and clears the HangmanServices singleton by reflection,
 * so the next getInstance builds a fresh one. The persistence test calls startProcess a second
 * time to force the player to be read back from the database instead of memory.
 */
package com.jaldario.hangman.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.HangmanLevel.LevelsPackage;
import com.jaldario.hangman.bo.HangmanTheme;
import com.jaldario.hangman.bo.HangmanWord;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices.FlavorConfiguration;
import com.talvovel.droid4me.cache.DbPersistence;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.config.ConfigurationLoader.ConfigurationFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * HangmanServices reads the flavor, the levels and the words from the assets, and keeps the player in the SQLite persistence.
 * It runs in a plain Application, and sets up the configuration loader and the persistence as HangmanApplication does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HangmanServicesTest
{

  private Context context;

  @Before
  public void setUp()
      throws Exception
  {
    // The configuration factory is initialized with the application context before startProcess
    // and before any getInstance call.
    context = RuntimeEnvironment.getApplication();
    ConfigurationFactory.initialize(context);
    startProcess();
  }

  /**
   * As a new process would: the persistence settings of HangmanApplication.initializePersistence(), which give fresh
   * persistence instances, and a fresh HangmanServices singleton.
   */
  private void startProcess()
      throws Exception
  {
    final String cacheDirectory = context.getCacheDir().getAbsolutePath();
    // The arrays are indexed by persistence instance, so each holds four entries to match
    // INSTANCES_COUNT; all four live in the cache directory, and instances 2 and 3 use cache.db,
    // which the persistence test expects to find.
    Persistence.CACHE_DIRECTORY_PATHS = new String[] { cacheDirectory, cacheDirectory, cacheDirectory, cacheDirectory };
    DbPersistence.FILE_NAMES = new String[] { "cache-old.bd", "cache-old.bd", "cache.db", "cache.db" };
    DbPersistence.TABLE_NAMES = new String[] { "data", "images", "data", "images" };
    Persistence.INSTANCES_COUNT = 4;
    Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();
    // Clearing the private static instance field makes the next getInstance create a new
    // HangmanServices, as a fresh process would.
    final Field instance = HangmanServices.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @Test
  public void loadsTheFlavorTheLevelsAndTheWordsOfEveryLevelFromTheAssets()
      throws Exception
  {
    final FlavorConfiguration flavor = HangmanServices.getInstance().flavorConfiguration;
    // The asset flavor is expected to enable every one of these features at once.
    assertTrue(flavor.isChristmasFlavor() && flavor.isPremiumLevelsEnabled() && flavor.areCreditsEnabled()
        && flavor.areAdBannersEnabled() && flavor.isGooglePlayGameServicesEnabled());
    assertEquals(Arrays.asList(LevelsPackage.Default, LevelsPackage.SecretBuilders), flavor.getLevelsPackages());

    // Extra levels first, numbered below 0, then the default ones with their score window
    final List<HangmanLevel> levels = HangmanServices.getInstance().getLevels(LevelsPackage.Default);
    final StringBuilder description = new StringBuilder();
    for (HangmanLevel level : levels)
    {
      // Each level is rendered as theme, number, score window and word length, so one string
      // checks order and values together; the extra level pirate is numbered -1 and christmas, the
      // last, has 0 as its next-level minimum.
      description.append(level.themeId).append(' ').append(level.level).append(' ').append(level.minimumScore).append('-').append(
          level.nextLevelMinimumScore).append(' ').append(level.wordsLength).append(", ");
    }
    assertEquals("pirate -1 0-0 Any, businessman 0 0-100 Short, animals 1 100-250 Medium, sports 2 250-400 Long, christmas 3 400-0 Any, ",
        description.toString());
    // christmas is at index 4 of the theme list, after the extra pirate level and the three
    // regular ones.
    assertEquals(4, flavor.getLevelsPackageConfiguration(LevelsPackage.Default).getThemeIndex("christmas"));

    for (LevelsPackage levelsPackage : flavor.getLevelsPackages())
    {
      for (HangmanLevel level : HangmanServices.getInstance().getLevels(levelsPackage))
      {
        for (String language : new String[] { "english", "french", "spanish" })
        {
          // Every level of every package must offer all three languages, each with at least five
          // words of one to eight lowercase letters and a non-empty definition.
          assertTrue(level.themeId + " " + language, level.isAvailable(language));
          // The words file path is derived from the package, a theme built from only the level's
          // id, and the language.
          final List<HangmanWord> words = HangmanServices.getInstance().getWords(level.level, context.getAssets().open(
              HangmanServices.getInstance().computeWordsFilePath(levelsPackage, new HangmanTheme(level.themeId, null, null, 0,
                  null, null, null), language)));
          assertTrue(words.size() >= 5);
          for (HangmanWord word : words)
          {
            assertTrue(word.word, word.word.matches("[a-z]{1,8}") && word.definition.length() > 0);
          }
        }
      }
    }
    // The first row of the English businessman file gives both the word and its definition.
    final List<HangmanWord> words = HangmanServices.getInstance().getWords(0, context.getAssets().open(
        "word/english_businessman.csv"));
    assertEquals("cash", words.get(0).word);
    assertEquals("Notes and coins in your wallet", words.get(0).definition);
  }

  @Test
  public void keepsTheSavedPlayerInTheDatabaseAcrossProcesses()
      throws Exception
  {
    final Player player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
    // A second call returns the same cached object.
    assertSame(player, HangmanServices.getInstance().getPlayer(Player.PLAYER_ID));
    player.setCredits(42);
    player.setLanguage(LevelsPackage.Default, "french", 0);
    // Level 1 is unlocked for French in the Default package, its level object looked up among the
    // loaded levels.
    player.unlockLevel(LevelsPackage.Default, "french", HangmanLevel.getLevel(HangmanServices.getInstance().getLevels(
        LevelsPackage.Default), 1), false, false);
    HangmanServices.getInstance().savePlayer(player, false);

    // The simulated restart drops the singleton, so the next getPlayer cannot reuse the object in
    // memory and has to read the player from the database.
    startProcess();
    final Player restored = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
    assertNotSame(player, restored);
    assertEquals(42, restored.getCredits());
    assertEquals("french", restored.getLanguage(LevelsPackage.Default));
    assertTrue(restored.isUnlocked(LevelsPackage.Default, "french", 1));
    // The database file named in the persistence settings now exists in the cache directory.
    assertTrue(new File(context.getCacheDir(), "cache.db").isFile());
  }

}
