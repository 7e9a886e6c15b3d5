package com.jaldario.hangman.christmas.ws;

import android.util.Xml;

import com.jaldario.hangman.christmas.bo.HangmanLevel;
import com.jaldario.hangman.christmas.bo.Player;
import com.jaldario.hangman.christmas.bo.Referee;
import com.talvovel.droid4me.bo.Business;
import com.talvovel.droid4me.cache.Cacher;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.config.ConfigurationLoader;
import com.talvovel.droid4me.ext.ws.JacksonURLConnectionWebServiceCaller;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.ws.WebServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An API representing the web services.
 */
@Deprecated
public final class HangmanServices extends JacksonURLConnectionWebServiceCaller
{

  /**
   * Describes the set of configuration values for a given flavor.
   */
  @Deprecated
  public final static class FlavorConfiguration
  {

    public String flavor;

    /**
     * Comma-separated LevelsPackage constant names parsed by getLevelsPackages; spaces around each
     * name are tolerated because each part is trimmed.
     */
    public String levelsPackages;

    /**
     * Written only by getInstance, with one entry per package listed in levelsPackages; it is
     * private but still reachable from the enclosing class.
     */
    private final Map<HangmanLevel.LevelsPackage, LevelsPackageConfiguration> levelsPackageConfigurations = new HashMap<HangmanLevel.LevelsPackage, LevelsPackageConfiguration>();

    /**
     * Parses levelsPackages again on every call into a new list in declared order, keeping
     * duplicates; e.g. "X, Y" splits into "X" and " Y", and trimming turns the second into "Y"
     * before lookup. An unknown name, or an empty part such as the one split gives for an empty
     * string or ",,", makes valueOf throw IllegalArgumentException, and a null levelsPackages
     * throws NullPointerException.
     */
    public List<HangmanLevel.LevelsPackage> getLevelsPackages()
    {
      String[] packages = levelsPackages.split(",");
      List<HangmanLevel.LevelsPackage> levelsPackages = new ArrayList<HangmanLevel.LevelsPackage>();
      for (int packageIndex = 0; packageIndex < packages.length; packageIndex++)
      {
        levelsPackages.add(HangmanLevel.LevelsPackage.valueOf(packages[packageIndex].trim()));
      }
      return levelsPackages;
    }

  }

  /**
   * Describes the set of configuration values for a given level package.
   */
  @Deprecated
  public final static class LevelsPackageConfiguration
  {

    public String defaultThemeOrdinals;

    public String defaultWordsLengths;

    public String extraThemeOrdinals;

    public String extraWordsLengths;

    public String themePrefixes;

    public String defaultThemeMinimalScores;

    public String piecesPrefixes;

    public String soundPrefixes;

    public String themeBackgroundPrefixes;

    public String themeFlavors;

    public String themeTypefaces;

    public String themeWordsAvailabilities;

    public int firstThemeLevel;

    public String defaultThemeIds;

    public String extraThemeIds;

    private transient Map<Integer, List<String>> availableLanguagesCached;

    private transient String[] defaultThemeIdsCached;

    private transient String[] extraThemeIdsCached;

  }

  /**
   * Volatile so that a thread skipping the lock in getInstance sees a fully constructed instance
   * once another thread has published it.
   */
  private static volatile HangmanServices instance;

  /**
   * Double-checked locking: the unlocked null test avoids synchronizing after initialization, and
   * the second test inside the lock keeps two threads that both saw null from each loading the
   * configuration. An unchecked exception during loading leaves instance null, so a later call
   * tries again.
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
          final FlavorConfiguration flavorConfiguration = ConfigurationLoader.ConfigurationFactory.load(ConfigurationLoader.ConfigurationFactory.ConfigurationLocation.Assets,
              ConfigurationLoader.ConfigurationFactory.ConfigurationFormat.Properties, "Flavor.properties", FlavorConfiguration.class);
          // Package configurations must come after the flavor one because their file names come
          // from it; e.g. a package named X is read from LevelsPackage-X.properties.
          for (HangmanLevel.LevelsPackage levelsPackage : flavorConfiguration.getLevelsPackages())
          {
            final LevelsPackageConfiguration levelsPackageConfiguration = ConfigurationLoader.ConfigurationFactory.load(
                ConfigurationLoader.ConfigurationFactory.ConfigurationLocation.Assets, ConfigurationLoader.ConfigurationFactory.ConfigurationFormat.Properties, "LevelsPackage-" + levelsPackage
                    + ".properties", LevelsPackageConfiguration.class);
            flavorConfiguration.levelsPackageConfigurations.put(levelsPackage, levelsPackageConfiguration);
          }
          // Assigned only after the map is complete, so readers of the volatile field never see a
          // partially filled configuration.
          instance = new HangmanServices(flavorConfiguration);
        }
      }
    }
    return instance;
  }

  public final FlavorConfiguration flavorConfiguration;

  private final Cacher<Player, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> playersCacher = new Cacher<Player, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      new Business.ObjectCached<Player, String, Business.NoUriInputStreamerException>(Persistence.getInstance(0))
      {

        public String computeUri(String key)
        {
          return "local://player/" + key;
        }

        // Called when nothing is stored under the URI; returning a new Player with that id is what
        // lets getPlayer create a player on first access instead of returning null.
        @Override
        public Player onNullInputStream(String key, String uri)
        {
          if (log.isDebugEnabled())
          {
            log.debug("player retrieves is new one");
          }
          return new Player(key);
        }

      });

  /**
   * Map that getPlayer reads through; loading and storage are delegated to playersCacher.
   */
  private final Values.BackedCachedMap<Player, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> playersBacked = new Values.BackedCachedMap<Player, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      playersCacher);

  private final Cacher<Player.PlayerAnalytics, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> playerAnalyticsCacher = new Cacher<Player.PlayerAnalytics, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      new Business.ObjectCached<Player.PlayerAnalytics, String, Business.NoUriInputStreamerException>(
          Persistence.getInstance(0))
      {

        public String computeUri(String key)
        {
          return "local://playerAnalytics/" + key;
        }

        // As with players, a missing entry comes back as a new empty analytics object for that id
        // rather than null.
        @Override
        public Player.PlayerAnalytics onNullInputStream(String key, String uri)
        {
          return new Player.PlayerAnalytics(key);
        }

      });

  private final Values.BackedCachedMap<Player.PlayerAnalytics, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> playerAnalyticsBacked = new Values.BackedCachedMap<Player.PlayerAnalytics, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      playerAnalyticsCacher);

  private final Cacher<Player.CreditAnalytics, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> creditAnalyticsCacher = new Cacher<Player.CreditAnalytics, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      new Business.ObjectCached<Player.CreditAnalytics, String, Business.NoUriInputStreamerException>(
          Persistence.getInstance(0))
      {

        public String computeUri(String key)
        {
          return "local://creditAnalytics/" + key;
        }

        // A missing entry comes back as a new empty credit analytics object for that id rather
        // than null.
        @Override
        public Player.CreditAnalytics onNullInputStream(String key, String uri)
        {
          return new Player.CreditAnalytics(key);
        }

      });

  private final Values.BackedCachedMap<Player.CreditAnalytics, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> creditAnalyticsBacked = new Values.BackedCachedMap<Player.CreditAnalytics, String, String, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      creditAnalyticsCacher);

  private final Cacher<Referee, String, Player.LevelIdentifier, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> refereesCacher = new Cacher<Referee, String, Player.LevelIdentifier, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      new Business.ObjectCached<Referee, Player.LevelIdentifier, Business.NoUriInputStreamerException>(
          Persistence.getInstance(0))
      {

        // The LevelIdentifier is turned into text by string concatenation, so its string form
        // decides where each referee is stored.
        public String computeUri(Player.LevelIdentifier key)
        {
          return "local://referee/" + key;
        }

        // Returning null here is what makes getReferee report that no game is saved for the level.
        @Override
        public Referee onNullInputStream(Player.LevelIdentifier key, String uri)
        {
          // No referee has been saved
          return null;
        }

      });

  private final Values.BackedCachedMap<Referee, String, Player.LevelIdentifier, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException> refereesBacked = new Values.BackedCachedMap<Referee, String, Player.LevelIdentifier, Business.BusinessException, Persistence.PersistenceException, Business.NoUriInputStreamerException>(
      refereesCacher);

  /**
   * Private so that instances come only from getInstance, which supplies the loaded configuration.
   */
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

  /**
   * Differs from getContentEncoding: URL encoding uses ISO-8859-1 while content uses UTF-8.
   */
  @Override
  protected String getUrlEncoding()
  {
    return Xml.Encoding.ISO_8859_1.toString();
  }

  /**
   * Retrieves the player with the passed in identifier from the persistence, or creates a new player with this identifier, if it does not exists yet.
   *
   * @param uniqueIdentifier
   *          the unique identifier for the player
   * @return the retrieved or created {@link Player}
   * @throws Values.CacheException
   *           if something went wrong
   */
  public synchronized Player getPlayer(String uniqueIdentifier)
      throws Values.CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Getting the player with id '" + uniqueIdentifier + "'");
    }
    // Synchronized, like getPlayerAnalytics and getReferee, so concurrent callers reach the backed
    // map one at a time; getCreditAnalytics is not synchronized.
    return playersBacked.getValue(true, null, uniqueIdentifier);
  }

  /**
   * Retrieves or creates an empty {@link Player.PlayerAnalytics}.
   *
   * @param uniqueIdentifier
   *          the unique identifier of the player, whose analytics are searched
   * @return the retrieved or created {@link Player.PlayerAnalytics}
   * @throws Values.CacheException
   *           if something went wrong
   */
  public synchronized Player.PlayerAnalytics getPlayerAnalytics(String uniqueIdentifier)
      throws Values.CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Getting the analytics for the player with id '" + uniqueIdentifier + "'");
    }
    return playerAnalyticsBacked.getValue(true, null, uniqueIdentifier);
  }

  /**
   * Retrieves or creates an empty {@link Player.CreditAnalytics}.
   *
   * @param uniqueIdentifier
   *          the unique identifier of the player, whose credit analytics are searched
   * @return the retrieved or created {@link Player.CreditAnalytics}
   * @throws Values.CacheException
   *           if something went wrong
   */
  public Player.CreditAnalytics getCreditAnalytics(String uniqueIdentifier)
      throws Values.CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Getting the credit analytics for the player with id '" + uniqueIdentifier + "'");
    }
    return creditAnalyticsBacked.getValue(true, null, uniqueIdentifier);
  }

  /**
   * Retrieves the referee for the game the player has started.
   *
   * @param level
   *          the level identifier for the game
   * @return the corresponding referee if any, <code>null</code> in other cases
   * @throws Values.CacheException
   *           if something went wrong
   */
  public synchronized Referee getReferee(Player.LevelIdentifier level)
      throws Values.CacheException
  {
    if (log.isInfoEnabled())
    {
      log.info("Getting the referee for the game in language '" + level.language + "' at level " + level.level);
    }
    // Yields null when no referee is stored for the level; level must not be null when info
    // logging is on, because the log line above dereferences it.
    return refereesBacked.getValue(true, null, level);
  }

  @Override
  public WebServiceCaller.HttpResponse runRequest(String uri, WebServiceClient.CallType callType, Map<String, String> headers, Map<String, String> parameters, String fileParameter, List<WebServiceCaller.MultipartFile> multipartFiles)
      throws WebServiceClient.CallException
  {
    return null;
  }

}
