package com.jaldario.hangman.ws;

import android.util.Xml;

import au.com.bytecode.opencsv.CSVReader;

import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.HangmanLevel.LevelsPackage;
import com.jaldario.hangman.bo.HangmanLevel.WordsLength;
import com.jaldario.hangman.bo.HangmanTheme;
import com.jaldario.hangman.bo.HangmanWord;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.bo.Player.CreditAnalytics;
import com.jaldario.hangman.bo.Player.LevelIdentifier;
import com.jaldario.hangman.bo.Player.PlayerAnalytics;
import com.jaldario.hangman.bo.Referee;
import com.jaldario.hangman.firebase.FirebaseWrapper;
import com.talvovel.droid4me.bo.Business.BusinessException;
import com.talvovel.droid4me.bo.Business.NoUriInputStreamerException;
import com.talvovel.droid4me.bo.Business.ObjectCached;
import com.talvovel.droid4me.cache.Cacher;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Persistence.PersistenceException;
import com.talvovel.droid4me.cache.Values.BackedCachedMap;
import com.talvovel.droid4me.cache.Values.BackedCachedValue;
import com.talvovel.droid4me.cache.Values.CacheException;
import com.talvovel.droid4me.config.ConfigurationLoader.ConfigurationFactory;
import com.talvovel.droid4me.config.ConfigurationLoader.ConfigurationFactory.ConfigurationFormat;
import com.talvovel.droid4me.config.ConfigurationLoader.ConfigurationFactory.ConfigurationLocation;
import com.talvovel.droid4me.ext.ws.JacksonURLConnectionWebServiceCaller;
import com.talvovel.droid4me.ws.WebServiceCaller.HttpResponse;
import com.talvovel.droid4me.ws.WebServiceCaller.MultipartFile;
import com.talvovel.droid4me.ws.WebServiceClient.CallException;
import com.talvovel.droid4me.ws.WebServiceClient.CallType;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide service, reached through getInstance(). It exposes the flavor configuration and the
 * level lists built from it, persists players, analytics and referees locally through droid4me
 * caches, and parses word lists from CSV.
 */
public final class HangmanServices
    extends JacksonURLConnectionWebServiceCaller
{

  /**
   * Filled from the "Flavor.properties" asset by ConfigurationFactory in getInstance(), with one
   * entry per property key.
   */
  public static final class FlavorConfiguration
  {

    // Property with key 'flavor'
    public String flavor;

    // Property with key 'levelsPackages'
    public String levelsPackages;

    // Property with key 'isSecretBuildersEnabled'
    private boolean isSecretBuildersEnabled;

    /**
     * Starts as true, and the loaded properties may override it. The same holds for the three
     * flags below.
     */
    private boolean areAdBannersEnabled = true;

    private boolean areFreeCreditsEnabled = true;

    private boolean areCreditsEnabled = true;

    private boolean isGooglePlayGameServicesEnabled = true;

    /**
     * Populated in getInstance() with one entry for each package returned by getLevelsPackages(),
     * before the singleton is published.
     */
    private final Map<LevelsPackage, LevelsPackageConfiguration> levelsPackageConfigurations = new HashMap<HangmanLevel.LevelsPackage, HangmanServices.LevelsPackageConfiguration>();

    /**
     * @return the description of the levels package for the given package
     */
    public LevelsPackageConfiguration getLevelsPackageConfiguration(LevelsPackage levelsPackage)
    {
      // Returns null for a package that was not listed in the levelsPackages property.
      return levelsPackageConfigurations.get(levelsPackage);
    }

    /**
     * @return {@code true} if and only if the current flavor is the Christmas special one
     */
    public boolean isChristmasFlavor()
    {
      // The constant is the receiver, so a missing flavor property yields false instead of a
      // NullPointerException.
      return "christmas".equals(flavor);
    }

    /**
     * @return {@code true} if the current flavor is the one for Secret Builders
     */
    public boolean isPremiumLevelsEnabled()
    {
      return isSecretBuildersEnabled;
    }

    /**
     * @return {@code true} if the ad banners are displayed, and {@code false} otherwise
     */
    public boolean areAdBannersEnabled()
    {
      return areAdBannersEnabled;
    }

    /**
     * @return {@code true} if the credit system is enabled, and {@code false} otherwise
     */
    public boolean areCreditsEnabled()
    {
      return areCreditsEnabled;
    }

    /**
     * @return {@code true} if Google Play Game Services are enabled
     */
    public boolean isGooglePlayGameServicesEnabled()
    {
      return isGooglePlayGameServicesEnabled;
    }

    /**
     * Parses the comma-separated levelsPackages property; for example, "Default" yields [Default].
     * Each name is trimmed and must match a LevelsPackage constant exactly, otherwise valueOf
     * throws IllegalArgumentException. An empty property still produces one empty token, which
     * valueOf rejects.
     */
    public List<LevelsPackage> getLevelsPackages()
    {
      final String[] levelsPackageNames = levelsPackages.split(",");
      final List<LevelsPackage> results = new ArrayList<HangmanLevel.LevelsPackage>();
      for (int index = 0; index < levelsPackageNames.length; index++)
      {
        final String levelsPackageName = levelsPackageNames[index];
        results.add(LevelsPackage.valueOf(levelsPackageName.trim()));
      }
      return results;
    }

    /**
     * @return the URL of the application in the store
     */
    public String getAppStoreUrl()
    {
      return "http://market.android.com/details?id=com.jaldario.hangman.christmas";
    }

  }

  /**
   * Per-package settings loaded from "LevelsPackage-<package>.properties". Most properties are
   * comma-separated lists aligned by position, so entry i of each list describes the same theme.
   */
  public static final class LevelsPackageConfiguration
  {

    // Property with key 'defaultThemeIds'
    public String defaultThemeIds;

    /**
     * Computed from defaultThemeIds on first access and never recomputed, so changing the raw
     * property after that call has no effect. The same applies to extraThemeIdsCached.
     */
    private transient String[] defaultThemeIdsCached;

    // Property with key 'extraThemeIds'
    public String extraThemeIds;

    private transient String[] extraThemeIdsCached;

    // Property with key 'defaultThemeOrdinals'
    public String defaultThemeOrdinals;

    // Property with key 'extraThemeOrdinals'
    public String extraThemeOrdinals;

    // Property with key 'themePrefixes'
    public String themePrefixes;

    // Property with key 'themeBackgroundPrefixes'
    public String themeBackgroundPrefixes;

    // Property with key 'themeFlavors'
    public String themeFlavors;

    // Property with key 'themeTypefaces'
    public String themeTypefaces;

    // Property with key 'piecesPrefixes'
    public String piecesPrefixes;

    // Property with key 'soundPrefixes'
    public String soundPrefixes;

    // Property with key 'defaultWordsLengths'
    public String defaultWordsLengths;

    // Property with key 'extraWordsLengths'
    public String extraWordsLengths;

    // Property with key 'themeWordsAvailabilities'
    public String themeWordsAvailabilities;

    /**
     * Maps a theme position in themeWordsAvailabilities to its language list. Built once, on the
     * first call to getAvailableLanguages().
     */
    private transient Map<Integer, List<String>> availableLanguagesCached;

    // Property with key 'firstThemeLevel'
    public int firstThemeLevel;

    // Property with key 'defaultThemeMinimalScores'
    public String defaultThemeMinimalScores;

    // Property with key 'defaultGooglePlayGameServicesLeaderboardIds'
    public String defaultGooglePlayGameServicesLeaderboardIds;

    // Property with key 'extraGooglePlayGameServicesLeaderboardIds'
    public String extraGooglePlayGameServicesLeaderboardIds;

    // Property with key 'defaultGooglePlayGameServicesAchievementIds'
    public String defaultGooglePlayGameServicesAchievementIds;

    // Property with key 'extraGooglePlayGameServicesAchievementIds'
    public String extraGooglePlayGameServicesAchievementIds;

    /**
     * @return the themes identifiers available by default
     */
    public String[] getDefaultThemeIds()
    {
      if (defaultThemeIdsCached == null)
      {
        defaultThemeIdsCached = getThemesInternal(defaultThemeIds);
      }
      return defaultThemeIdsCached;
    }

    /**
     * @return the extra themes identifiers
     */
    public String[] getExtraThemeIds()
    {
      if (extraThemeIdsCached == null)
      {
        extraThemeIdsCached = getThemesInternal(extraThemeIds);
      }
      return extraThemeIdsCached;
    }

    /**
     * @param themeId the theme identifier
     * @return the theme index for the given identifier, extra themes first, or {@code -1} if not found
     */
    public int getThemeIndex(String themeId)
    {
      // Extra themes are numbered first and default themes continue the count. With 2 extra themes
      // and defaults "a,b", "b" gets index 3. A null themeId never matches and gives -1.
      int index = 0;
      for (String extraThemeId : getExtraThemeIds())
      {
        if (extraThemeId.equals(themeId))
        {
          return index;
        }
        index++;
      }
      for (String defaultThemeId : getDefaultThemeIds())
      {
        if (defaultThemeId.equals(themeId))
        {
          return index;
        }
        index++;
      }
      return -1;
    }

    /**
     * @param themeIndex the index corresponding to the theme
     * @return the theme set prefix
     */
    public String getThemePrefix(int themeIndex)
    {
      // Each lookup re-splits the property. String.split drops trailing empty entries, so with
      // "x,y," the index 2 throws ArrayIndexOutOfBoundsException instead of returning an empty
      // value. The same rule applies to the other per-index getters.
      return themePrefixes.split(",")[themeIndex].trim();
    }

    /**
     * @param themeIndex the index corresponding to the theme
     * @return the theme background prefix
     */
    public String getThemeBackgroundPrefix(int themeIndex)
    {
      return themeBackgroundPrefixes.split(",")[themeIndex].trim();
    }

    /**
     * @param themeIndex the index corresponding to the theme
     * @return the theme flavor, or {@code null} if none is set
     */
    public String getThemeFlavor(int themeIndex)
    {
      final String result = themeFlavors.split(",")[themeIndex].trim();
      // Only an entry left empty between commas maps to null. For example, in "a, ,b" index 1 is
      // null.
      return result.length() > 0 ? result : null;
    }

    /**
     * @param themeIndex the index corresponding to the theme
     * @return the theme typeface
     */
    public String getTypeface(int themeIndex)
    {
      return themeTypefaces.split(",")[themeIndex].trim();
    }

    /**
     * @param themeIndex the index corresponding to the theme
     * @return the theme pieces prefix, or {@code null} if none is set
     */
    public String getPiecePrefix(int themeIndex)
    {
      final String result = piecesPrefixes.split(",")[themeIndex].trim();
      return result.length() > 0 ? result : null;
    }

    /**
     * @param themeIndex the index corresponding to the theme
     * @return the theme sound prefix, or {@code null} if none is set
     */
    public String getSoundPrefix(int themeIndex)
    {
      final String result = soundPrefixes.split(",")[themeIndex].trim();
      return result.length() > 0 ? result : null;
    }

    /**
     * The ordinal and words-length parsers return an empty array for a blank property, but this
     * one does not. A blank property becomes one empty token, and Long.parseLong throws
     * NumberFormatException on it.
     */
    public long[] getDefaultThemeMinimalScores()
    {
      final String[] scoreAsString = defaultThemeMinimalScores.split(",");
      final long[] results = new long[scoreAsString.length];
      for (int index = 0; index < scoreAsString.length; index++)
      {
        results[index] = Long.parseLong(scoreAsString[index].trim());
      }
      return results;
    }

    /**
     * @return the default levels ordinals corresponding to the themes identifiers
     */
    public int[] getDefaultThemeOrdinals()
    {
      return getThemeOrdinalsInternal(defaultThemeOrdinals);
    }

    /**
     * @return the extra levels ordinals corresponding to the themes identifiers
     */
    public int[] getExtraThemeOrdinals()
    {
      return getThemeOrdinalsInternal(extraThemeOrdinals);
    }

    /**
     * @return the default levels lengths corresponding to the themes identifiers
     */
    public WordsLength[] getDefaultWordsLengths()
    {
      return getWordsLengthsInternal(defaultWordsLengths);
    }

    /**
     * @return the extra words lengths corresponding to the themes identifiers
     */
    public WordsLength[] getExtraWordsLengths()
    {
      return getWordsLengthsInternal(extraWordsLengths);
    }

    /**
     * @param themeIndex the index corresponding to the theme
     * @return the available words languages
     */
    public List<String> getAvailableLanguages(int themeIndex)
    {
      // Themes are separated by commas and languages inside one theme by single spaces. "en fr,de"
      // gives {0:[en, fr], 1:[de]}. Because split keeps leading empty tokens, "en fr, de" gives [,
      // de] for index 1. An index beyond the list returns null.
      if (availableLanguagesCached == null)
      {
        availableLanguagesCached = new HashMap<Integer, List<String>>();
        final String[] availabilities = themeWordsAvailabilities.split(",");
        int themeIndexCurrent = 0;
        for (String availability : availabilities)
        {
          final String[] availableLanguages = availability.split(" ");
          final List<String> languages = new ArrayList<String>(availableLanguages.length);
          for (String availableLanguage : availableLanguages)
          {
            languages.add(availableLanguage.trim());
          }
          availableLanguagesCached.put(themeIndexCurrent++, languages);
        }
      }
      return availableLanguagesCached.get(themeIndex);
    }

    public String getDefaultGooglePlayGameServicesLevelId(int themeIndex)
    {
      return defaultGooglePlayGameServicesLeaderboardIds.split(",")[themeIndex].trim();
    }

    public String getExtraGooglePlayGameServicesLevelId(int themeIndex)
    {
      return extraGooglePlayGameServicesLeaderboardIds.split(",")[themeIndex].trim();
    }

    public String getDefaultGooglePlayGameServicesAchievementId(int themeIndex)
    {
      return defaultGooglePlayGameServicesAchievementIds.split(",")[themeIndex].trim();
    }

    public String getExtraGooglePlayGameServicesAchievementIds(int themeIndex)
    {
      return extraGooglePlayGameServicesAchievementIds.split(",")[themeIndex].trim();
    }

    /**
     * A blank or whitespace-only value returns an empty array because split would otherwise yield
     * one empty id. A null value throws NullPointerException.
     */
    private String[] getThemesInternal(String themes)
    {
      if (themes.trim().length() <= 0)
      {
        return new String[0];
      }
      final String[] results = themes.split(",");
      for (int index = 0; index < results.length; index++)
      {
        results[index] = results[index].trim();
      }
      return results;
    }

    /**
     * Uses the same blank rule as getThemesInternal. Any non-numeric entry throws
     * NumberFormatException.
     */
    private int[] getThemeOrdinalsInternal(String themeOrdinals)
    {
      if (themeOrdinals.trim().length() <= 0)
      {
        return new int[0];
      }
      final String[] ordinalsAsString = themeOrdinals.split(",");
      final int[] results = new int[ordinalsAsString.length];
      for (int index = 0; index < ordinalsAsString.length; index++)
      {
        results[index] = Integer.parseInt(ordinalsAsString[index].trim());
      }
      return results;
    }

    /**
     * Uses the same blank rule. Each entry must name a WordsLength constant, otherwise valueOf
     * throws IllegalArgumentException.
     */
    private WordsLength[] getWordsLengthsInternal(String wordsLengthsAsString)
    {
      if (wordsLengthsAsString.trim().length() <= 0)
      {
        return new WordsLength[0];
      }
      final String[] wordsLengthsStrings = wordsLengthsAsString.split(",");
      final WordsLength[] results = new WordsLength[wordsLengthsStrings.length];
      for (int index = 0; index < wordsLengthsStrings.length; index++)
      {
        results[index] = WordsLength.valueOf(wordsLengthsStrings[index].trim());
      }
      return results;
    }

  }

  /**
   * Serializable with a fixed serialVersionUID, so serialized instances stay readable while the
   * fields stay compatible.
   */
  private static final class ThemePurchase
      implements Serializable
  {

    /**
     * The Serial UID.
     */
    private static final long serialVersionUID = 1L;

    public final String themeId;

    public final Date date;

    public final String environment;

    public final String deviceModel;

    public final int sdkInt;

    public final String applicationVersionName;

    private final String deviceId;

    private ThemePurchase(String themeId, Date date, String environment, String deviceModel, int sdkInt,
        String applicationVersionName, String deviceId)
    {
      this.themeId = themeId;
      this.date = date;
      this.environment = environment;
      this.deviceModel = deviceModel;
      this.sdkInt = sdkInt;
      this.applicationVersionName = applicationVersionName;
      this.deviceId = deviceId;
    }

  }

  /**
   * The REST service singleton.
   */
  private static volatile HangmanServices instance;

  /**
   * Double-checked locking. The volatile field makes a non-null instance visible only after full
   * construction. The flavor configuration and every package configuration are loaded before the
   * assignment, so no thread sees a partly filled map. A package listed in Flavor.properties needs
   * its own properties asset, whose file name is built from the package's string form.
   */
  public static HangmanServices getInstance()
  {
    if (instance == null)
    {
      synchronized (HangmanServices.class)
      {
        if (instance == null)
        {
          if (log.isInfoEnabled())
          {
            log.info("Loading the flavor configuration");
          }
          final FlavorConfiguration flavorConfiguration = ConfigurationFactory.load(ConfigurationLocation.Assets,
              ConfigurationFormat.Properties, "Flavor.properties", FlavorConfiguration.class);
          for (LevelsPackage levelPackage : flavorConfiguration.getLevelsPackages())
          {
            final LevelsPackageConfiguration levelsPackageConfiguration = ConfigurationFactory.load(
                ConfigurationLocation.Assets, ConfigurationFormat.Properties,
                "LevelsPackage-" + levelPackage + ".properties", LevelsPackageConfiguration.class);
            flavorConfiguration.levelsPackageConfigurations.put(levelPackage, levelsPackageConfiguration);
          }
          instance = new HangmanServices(flavorConfiguration);
        }
      }
    }
    return instance;
  }

  private final Cacher<Player, String, String, BusinessException, PersistenceException, NoUriInputStreamerException> playersCacher = new Cacher<Player, String, String, BusinessException, PersistenceException, NoUriInputStreamerException>(
      new ObjectCached<Player, String, NoUriInputStreamerException>(getPersistenceInstance())
      {

        @Override
        public String computeUri(String playerGamesServicesId)
        {
          return "local://player/" + playerGamesServicesId;
        }

        @Override
        public Player onNullInputStream(String playerGamesServicesId, String uri)
        {
          if (HangmanServices.log.isDebugEnabled())
          {
            HangmanServices.log.debug("player retrieves is new one");
          }
          return new Player(playerGamesServicesId);
        }

      });

  private final BackedCachedMap<Player, String, String, BusinessException, PersistenceException, NoUriInputStreamerException> playersBacked = new BackedCachedMap<Player, String, String, BusinessException, PersistenceException, NoUriInputStreamerException>(
      playersCacher);

  private final Cacher<PlayerAnalytics, String, String, BusinessException, PersistenceException, NoUriInputStreamerException> playerAnalyticsCacher = new Cacher<PlayerAnalytics, String, String, BusinessException, PersistenceException, NoUriInputStreamerException>(
      new ObjectCached<PlayerAnalytics, String, NoUriInputStreamerException>(getPersistenceInstance())
      {

        @Override
        public String computeUri(String playerGamesServicesId)
        {
          return "local://playerAnalytics/" + playerGamesServicesId;
        }

        @Override
        public PlayerAnalytics onNullInputStream(String playerGamesServicesId, String uri)
        {
          return new PlayerAnalytics(playerGamesServicesId);
        }

      });

  private final BackedCachedMap<PlayerAnalytics, String, String, BusinessException, PersistenceException, NoUriInputStreamerException> playerAnalyticsBacked = new BackedCachedMap<PlayerAnalytics, String, String, BusinessException, PersistenceException, NoUriInputStreamerException>(
      playerAnalyticsCacher);

  private final Cacher<CreditAnalytics, String, String, BusinessException, PersistenceException, NoUriInputStreamerException> creditAnalyticsCacher = new Cacher<CreditAnalytics, String, String, BusinessException, PersistenceException, NoUriInputStreamerException>(
      new ObjectCached<CreditAnalytics, String, NoUriInputStreamerException>(getPersistenceInstance())
      {

        @Override
        public String computeUri(String playerGamesServicesId)
        {
          return "local://creditAnalytics/" + playerGamesServicesId;
        }

        @Override
        public CreditAnalytics onNullInputStream(String playerGamesServicesId, String uri)
        {
          return new CreditAnalytics(playerGamesServicesId);
        }

      });

  private final BackedCachedMap<CreditAnalytics, String, String, BusinessException, PersistenceException, NoUriInputStreamerException> creditAnalyticsBacked = new BackedCachedMap<CreditAnalytics, String, String, BusinessException, PersistenceException, NoUriInputStreamerException>(
      creditAnalyticsCacher);

  private final Cacher<Referee, String, LevelIdentifier, BusinessException, PersistenceException, NoUriInputStreamerException> refereesCacher = new Cacher<Referee, String, LevelIdentifier, BusinessException, PersistenceException, NoUriInputStreamerException>(
      new ObjectCached<Referee, LevelIdentifier, NoUriInputStreamerException>(getPersistenceInstance())
      {

        @Override
        public String computeUri(LevelIdentifier levelIdentifier)
        {
          return "local://referee/" + levelIdentifier;
        }

        // Unlike the player stores, a missing referee stays null, and getReferee() passes that
        // null on.
        @Override
        public Referee onNullInputStream(LevelIdentifier levelIdentifier, String uri)
        {
          return null;
        }

      });

  private final BackedCachedMap<Referee, String, LevelIdentifier, BusinessException, PersistenceException, NoUriInputStreamerException> refereesBacked = new BackedCachedMap<Referee, String, LevelIdentifier, BusinessException, PersistenceException, NoUriInputStreamerException>(
      refereesCacher);

  /**
   * Single-slot store with a fixed URI. The key type is Void, so callers pass null as the key.
   */
  private final Cacher<LevelIdentifier, String, Void, BusinessException, PersistenceException, NoUriInputStreamerException> lastLevelIdentifierCacher = new Cacher<LevelIdentifier, String, Void, BusinessException, PersistenceException, NoUriInputStreamerException>(
      new ObjectCached<LevelIdentifier, Void, NoUriInputStreamerException>(getPersistenceInstance())
      {

        @Override
        public String computeUri(Void v)
        {
          return "local://lastLevelIdentifier";
        }

        @Override
        public LevelIdentifier onNullInputStream(Void levelIdentifier, String uri)
        {
          return null;
        }

      });

  private final BackedCachedValue<LevelIdentifier, String, Void, BusinessException, PersistenceException, NoUriInputStreamerException> lastLevelIdentifierBacked = new BackedCachedValue<LevelIdentifier, String, Void, BusinessException, PersistenceException, NoUriInputStreamerException>(
      lastLevelIdentifierCacher);

  public final FlavorConfiguration flavorConfiguration;

  private HangmanServices(FlavorConfiguration flavorConfiguration)
  {
    super(5000, 5000, true);
    this.flavorConfiguration = flavorConfiguration;
  }

  @Override
  protected String getContentEncoding()
  {
    return Xml.Encoding.UTF_8.toString();
  }

  @Override
  protected String getUrlEncoding()
  {
    return Xml.Encoding.ISO_8859_1.toString();
  }

  @Override
  public HttpResponse runRequest(String url, CallType callType, Map<String, String> parameters,
      Map<String, String> headersFields, String callContent, List<MultipartFile> multipartFiles)
      throws CallException
  {
    return null;
  }

  /**
   * @param levelsPackage the identifier of the current levels package
   * @return the description of the available levels
   */
  public List<HangmanLevel> getLevels(LevelsPackage levelsPackage)
  {
    // Extra levels come first and default levels follow, the same order getThemeIndex() numbers
    // them in.
    final List<HangmanLevel> defaultThemesLevels = HangmanServices.getInstance().getDefaultLevels(levelsPackage);
    final List<HangmanLevel> extraThemesLevels = HangmanServices.getInstance().getExtraLevels(levelsPackage);
    final List<HangmanLevel> allThemesLevels = new ArrayList<HangmanLevel>(extraThemesLevels);
    allThemesLevels.addAll(defaultThemesLevels);
    return allThemesLevels;
  }

  /**
   * @param levelsPackage the identifier of the current levels package
   * @return the description of the available levels, by default
   */
  public List<HangmanLevel> getDefaultLevels(LevelsPackage levelsPackage)
  {
    // Theme ids, minimal scores, ordinals, words lengths, languages and Game Services ids are all
    // read by the same position. The loop runs once per default ordinal, so every other default
    // list needs at least that many entries.
    final String[] themeIds = getDefaultThemeIds(levelsPackage);
    final LevelsPackageConfiguration levelsPackageConfiguration = flavorConfiguration
        .getLevelsPackageConfiguration(levelsPackage);
    final List<HangmanLevel> results = new ArrayList<HangmanLevel>();
    // This early return also skips parsing the minimal scores, which throws on a blank property.
    if (themeIds.length <= 0)
    {
      return results;
    }
    int index = 0;
    final long[] minimalScores = levelsPackageConfiguration.getDefaultThemeMinimalScores();
    final int[] levelsOrdinals = levelsPackageConfiguration.getDefaultThemeOrdinals();

    final HangmanLevel.WordsLength[] defaultWordsLengths = levelsPackageConfiguration.getDefaultWordsLengths();

    for (int levelOrdinal : levelsOrdinals)
    {
      // A level receives its own minimal score and the next level's score as a second value, and
      // the last level gets 0. Scores "0,100,250" give (0,100), (100,250) and (250,0).
      final HangmanLevel level = new HangmanLevel(themeIds[index], levelOrdinal, index, minimalScores[index],
          index + 1 < minimalScores.length ? minimalScores[index + 1] : 0, defaultWordsLengths[index],
          levelsPackageConfiguration.getAvailableLanguages(levelsPackageConfiguration.getThemeIndex(themeIds[index])),
          levelsPackageConfiguration.getDefaultGooglePlayGameServicesLevelId(index),
          levelsPackageConfiguration.getDefaultGooglePlayGameServicesAchievementId(index));
      results.add(level);
      index++;
    }
    return results;
  }

  /**
   * @param levelsPackage the identifier of the current levels package
   * @return the description of the extra levels
   */
  public List<HangmanLevel> getExtraLevels(LevelsPackage levelsPackage)
  {
    final String[] themeIds = getExtraThemeIds(levelsPackage);
    final LevelsPackageConfiguration levelsPackageConfiguration = flavorConfiguration
        .getLevelsPackageConfiguration(levelsPackage);
    final List<HangmanLevel> results = new ArrayList<HangmanLevel>();
    final int[] levelsOrdinals = levelsPackageConfiguration.getExtraThemeOrdinals();

    final HangmanLevel.WordsLength[] extraWordsLengths = levelsPackageConfiguration.getExtraWordsLengths();
    for (int index = 0; index < levelsOrdinals.length; index++)
    {
      final int levelOrdinal = levelsOrdinals[index];
      // Extra levels get negative indices, so they never overlap the default indices that start at
      // 0. With 3 extras the indices are -3, -2 and -1. Both score values are always 0 for extra
      // levels.
      results.add(new HangmanLevel.ExtraHangmanLevel(themeIds[index], levelOrdinal, index - levelsOrdinals.length, 0,
          0, extraWordsLengths[index], levelsPackageConfiguration.getAvailableLanguages(index),
          levelsPackageConfiguration.getExtraGooglePlayGameServicesLevelId(index),
          levelsPackageConfiguration.getExtraGooglePlayGameServicesAchievementIds(index)));
    }
    return results;
  }

  /**
   * Gets the player that corresponds to the given Google Play Games account.
   * 
   * @param playerGamesServicesId the Google Play Games user identifier
   * @return the player for the user corresponding to the given Google Play Games account; it is a new player if not found
   * @throws CacheException when the player could not be retrieved or created
   */
  public synchronized Player getPlayer(String playerGamesServicesId)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Getting the player with id '" + playerGamesServicesId + "'");
    }
    // These methods are synchronized on the service, which serializes cache reads and writes for
    // players, player analytics and referees.
    return playersBacked.getValue(true, null, playerGamesServicesId);
  }

  /**
   * Saves an {@link Player} instance.
   * 
   * @param player the player instance to be saved
   * @throws CacheException
   */
  public synchronized void savePlayer(Player player)
      throws CacheException
  {
    savePlayer(player, true);
  }

  /**
   * Saves an {@link Player} instance.
   * 
   * @param player the player instance to be saved
   * @param createPlayerInFirebase whether the player should also be saved in Firebase
   * @throws CacheException
   */
  public synchronized void savePlayer(Player player, boolean createPlayerInFirebase)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Saving the player with id '" + player.id + "'");
    }
    // The player is stored locally first. If that write throws CacheException, it is not sent to
    // Firebase.
    playersBacked.setValue(player.id, player);
    if (createPlayerInFirebase)
    {
      FirebaseWrapper.getInstance().savePlayerInFirebase(player);
    }
  }

  /**
   * Gets the analytics that corresponds to the given Google Play Games account.
   * 
   * @return the analytics for the Google Play Games account
   * @throws CacheException when the default player analytics could not be computed
   */
  public synchronized PlayerAnalytics getPlayerAnalytics(String playerGamesServicesId)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Getting the analytics for the player with id '" + playerGamesServicesId + "'");
    }
    return playerAnalyticsBacked.getValue(true, null, playerGamesServicesId);
  }

  /**
   * Saves a {@link PlayerAnalytics} instance.
   * 
   * @param playerAnalytics the analytics instance to be saved
   * @throws CacheException
   */
  public synchronized void savePlayerAnalytics(PlayerAnalytics playerAnalytics)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Saving the analytics for the player with id '" + playerAnalytics.id + "'");
    }
    // Holds the instance's monitor while it is persisted, so code that mutates it under that same
    // monitor cannot interleave with the write.
    synchronized (playerAnalytics)
    {
      playerAnalyticsBacked.setValue(playerAnalytics.id, playerAnalytics);
    }
  }

  /**
   * Gets the credit analytics for the given player identifier.
   * 
   * @return the credit analytics for the given player identifier
   * @throws CacheException when the default player analytics could not be computed
   */
  public CreditAnalytics getCreditAnalytics(String playerGamesServicesId)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Getting the credit analytics for the player with id '" + playerGamesServicesId + "'");
    }
    return creditAnalyticsBacked.getValue(true, null, playerGamesServicesId);
  }

  /**
   * Saves a {@link CreditAnalytics} instance.
   * 
   * @param creditAnalytics the credit analytics instance to be saved
   * @throws CacheException
   */
  public void saveCreditAnalytics(CreditAnalytics creditAnalytics)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Saving the credit anlaytics for player with id '" + creditAnalytics.id + "'");
    }
    creditAnalyticsBacked.setValue(creditAnalytics.id, creditAnalytics);
  }

  /**
   * Gets the referee stored for the given level.
   * 
   * @param levelIdentifier the game level identifier containing the level language and ordinal
   * @return {@code null} if there is no actual referee for the given level
   * @throws CacheException
   */
  public synchronized Referee getReferee(LevelIdentifier levelIdentifier)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Getting the referee for the game in language '" + levelIdentifier.language + "' at level "
          + levelIdentifier.level);
    }
    return refereesBacked.getValue(true, null, levelIdentifier);
  }

  /**
   * Sets the referee to be stored for the given level.
   * 
   * @param levelIdentifier the game level identifier containing the level language and ordinal
   * @param referee the referee instance; may be {@code null}, in which case the cached and stored values are removed
   * @throws CacheException
   */
  public synchronized void saveReferee(LevelIdentifier levelIdentifier, Referee referee)
      throws CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Saving the referee for the game in language '" + levelIdentifier.language + "' at level "
          + levelIdentifier.level);
    }
    // A null referee removes the stored entry instead of storing null.
    if (referee != null)
    {
      refereesBacked.setValue(levelIdentifier, referee);
    }
    else
    {
      refereesBacked.remove(levelIdentifier);
    }
    // After this call the last level identifier is this level if a referee was saved. It is null
    // after a removal, whichever level was removed.
    lastLevelIdentifierBacked.setValue(null, referee == null ? null : levelIdentifier);
  }

  /**
   * @return the Android persistence service
   */
  private Persistence getPersistenceInstance()
  {
    // All five caches use this same persistence instance.
    return Persistence.getInstance(2);
  }

  private String[] getDefaultThemeIds(LevelsPackage levelsPackage)
  {
    return flavorConfiguration.getLevelsPackageConfiguration(levelsPackage).getDefaultThemeIds();
  }

  private String[] getExtraThemeIds(LevelsPackage levelsPackage)
  {
    return flavorConfiguration.getLevelsPackageConfiguration(levelsPackage).getExtraThemeIds();
  }

  /**
   * Gets the file path for the words list corresponding to the given levels package, theme and language.
   * 
   * @param levelsPackage the identifier of the levels package
   * @param theme the theme
   * @param language the words language
   * @return the words list file path
   */
  public String computeWordsFilePath(LevelsPackage levelsPackage, HangmanTheme theme, String language)
  {
    // For Default, language "en" and words suffix "s" the path is "word/en_s.csv". Any other
    // package adds its lowercased name and an underscore after "word/".
    return "word/" + (levelsPackage == LevelsPackage.Default ? "" : levelsPackage.name().toLowerCase(Locale.getDefault()) + "_") + language + "_"
        + theme.getWordsSuffix() + ".csv";
  }

  /**
   * Gets the words contained in a given CSV file existing in the given {@link InputStream instance}.
   * 
   * @param level the level for which the words will be returned
   * @param inputStream the CSV {@link InputStream} instance
   * @return the words list in the form of {@link HangmanWord instances} in case of a success
   * @throws IOException when reading the CSV file failed
   */
  public List<HangmanWord> getWords(int level, InputStream inputStream)
      throws IOException
  {
    if (log.isInfoEnabled())
    {
      log.info("Loading the words for the level " + level);
    }
    // Reads the stream as UTF-8 with ';' as the separator and loads every row into memory at once.
    // The level parameter is used only for logging.
    final CSVReader reader = new CSVReader(new InputStreamReader(inputStream, Xml.Encoding.UTF_8.toString()), ';');
    // Counts rows so that only the first label has its leading character removed.
    int row = 0;
    final List<String[]> locWords = reader.readAll();
    final List<HangmanWord> results = new ArrayList<HangmanWord>();
    for (String[] locWord : locWords)
    {
      // Column 0 is the word, trimmed and lowercased with the default locale. An empty first label
      // makes the substring(1) call below throw StringIndexOutOfBoundsException.
      String label = locWord[0].trim().toLowerCase(Locale.getDefault());
      if (row == 0)
      {
        // Drops the first character of the file, such as a byte order mark
        label = label.substring(1);
      }
      // Column 2 holds the concept and column 1 is never read. Rows with fewer than three columns
      // get a null concept.
      final String concept = locWord.length < 3 ? null : locWord[2];
      results.add(new HangmanWord(label, concept));
      row++;
    }
    return results;
  }

}
