/*
 * Android application base class for the hangman game that sets up app-wide services at startup
 * and routes activity lifecycle events and failures. onCreateCustom starts the rewarded-video SDK
 * in one process, syncs Firebase Messaging topics with saved preferences, and starts the sound
 * player, analytics, connectivity tracking and Play Games sign-in. getInterceptor prepares
 * persistence (legacy or subclass-defined), the token keeper and configuration. It then returns an
 * interceptor that passes each lifecycle event to four listeners. The exception handler sends
 * reportable failures to Crashlytics and absorbs guarded-command and detached-fragment failures.
 * Static helpers cache themes, show the language picker and read option costs from resources.
 */
package com.jaldario.hangman;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.multidex.MultiDex;

import com.prilevio.Prilevio;
import com.prilevio.listener.PrilevioInitListener;
import com.prilevio.listener.PrilevioRewardedVideoListener;
import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.app.HangmanAdInterceptor;
import com.jaldario.hangman.app.HangmanAlertDialog;
import com.jaldario.hangman.app.HangmanAnalyticsSender;
import com.jaldario.hangman.app.HangmanConnectivityListener;
import com.jaldario.hangman.app.HangmanInterceptor;
import com.jaldario.hangman.app.HangmanUserPropertiesSender;
import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.HangmanTheme;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.google.example.games.basegameutils.GameHelper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.ExceptionHandlers;
import com.talvovel.droid4me.app.SmartApplication;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.cache.DbPersistence;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.config.ConfigurationLoader;
import com.talvovel.droid4me.content.TokenKeeper;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;
import com.talvovel.sound.SoundPlayer;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public abstract class BaseHangmanApplication
    extends SmartApplication
{

  /**
   * Sound player for the game's tracks, whose files are read from the "sound/" assets directory.
   */
  public static final class HangmangSoundPlayer
      extends SoundPlayer<SoundTrack, String>
  {

    /**
     * Builds the list of tracks to load up front by copying every SoundTrack except the six whose
     * file names take a theme prefix in toFileName. The literal 6 must equal the number of
     * constants skipped below. A larger skip list overflows the array with
     * ArrayIndexOutOfBoundsException, and a smaller one leaves trailing nulls. With the 13 current
     * constants, 7 tracks are preloaded.
     */
    @Override
    protected SoundTrack[] getPreloadedTracks()
    {
      final SoundTrack[] initialSoundTracks = SoundTrack.values();

      // The six theme-dependent tracks are not preloaded
      final SoundTrack[] soundTracks = new SoundTrack[initialSoundTracks.length - 6];
      int index = 0;
      for (SoundTrack soundTrack : initialSoundTracks)
      {
        // These six are the constants whose toFileName output depends on the base argument, so
        // they can only be resolved once a theme is known.
        if (soundTrack == SoundTrack.GoodLetter || soundTrack == SoundTrack.WrongLetter || soundTrack == SoundTrack.Lost
            || soundTrack == SoundTrack.Won || soundTrack == SoundTrack.LastBeforeDeathLetter || soundTrack == SoundTrack.ThatWasCloseCongratulations)
        {
          continue;
        }
        soundTracks[index] = soundTrack;
        index++;
      }
      return soundTracks;
    }

    @Override
    protected String getAssetsSoundDirectoryPath()
    {
      return "sound/";
    }

  }

  /**
   * Each constant names an .ogg asset. The six per-theme ones prepend the given base, so base "b"
   * turns WrongLetter into "b_wrong_letter.ogg". The rest ignore base and map to one fixed file
   * each.
   */
  public static enum SoundTrack
      implements SoundPlayer.Track<String>
  {
    WrongLetter,
    GoodLetter,
    Lost,
    Won,
    LastBeforeDeathLetter,
    PerfectCongratulation,
    ExcellentCongratulations,
    GoodJobCongratulations,
    GreatCongratulations,
    ThatWasCloseCongratulations,
    Lock,
    Option,
    ExpenseCredits;

    public String toFileName(String base)
    {
      switch (this)
      {
        case WrongLetter:
          return base + "_wrong_letter.ogg";
        case GoodLetter:
          return base + "_good_letter.ogg";
        case Lost:
          return base + "_dead_man.ogg";
        case Won:
          return base + "_word_found.ogg";
        case LastBeforeDeathLetter:
          return base + "_last_before_death.ogg";
        case ThatWasCloseCongratulations:
          return base + "_that_was_close.ogg";
        case PerfectCongratulation:
          return "perfect_screen.ogg";
        case ExcellentCongratulations:
          return "excellent_screen.ogg";
        case GoodJobCongratulations:
          return "good_job_screen.ogg";
        case GreatCongratulations:
          return "great_screen.ogg";
        case Lock:
          return "padlock.ogg";
        case Option:
          return "help.ogg";
        case ExpenseCredits:
          return "use_ludo.ogg";
        // Only reached if a constant is added without a case; it then returns the constant's name
        // with no extension.
        default:
          return super.toString();
      }
    }
  }
  
  /**
   * Local broadcast actions. LANGUAGE_CHANGED_ACTION is sent by showLanguageDialog after the
   * player's language is updated.
   */
  public static final String SCORE_CHANGED_ACTION = "scoreChangedAction";
  public static final String LANGUAGE_CHANGED_ACTION = "languageChangedAction";
  public static final String UNLOCKED_LEVEL_ACTION = "unlockedLevelAction";

  /**
   * Token identified by an action string and a numeric id. The token keeper built in
   * initializeTokenKeeper derives its map keys from these two fields and lets each kind add its
   * own broadcast extras.
   */
  public static abstract class TokenKind
      implements Serializable
  {

    private static final long serialVersionUID = 1L;

    public final String action;

    public final int id;

    public TokenKind(String action, int id)
    {
      this.action = action;
      this.id = id;
    }

    /**
     * Called by the token keeper's enrichBroadcast to put kind-specific extras on the outgoing
     * intent.
     */
    public abstract void enrichBroadcast(Intent intent);

  }

  /**
   * Null until getInterceptor calls initializeTokenKeeper; getTokenKeeper returns null before
   * then.
   */
  private static TokenKeeper<TokenKind> tokenKeeper;

  public static final String LEVELS_PACKAGE = "levelsPackage";
  public static final String THEME = "theme";

  /**
   * Process-wide cache filled by getTheme. It is keyed by theme id only, so a theme built for one
   * levels package is returned for any later package that asks for the same id.
   */
  private static final Map<String, HangmanTheme> hangmanThemes = new HashMap<String, HangmanTheme>();

  public static final String DB_PERSISTENCE_OLD_FILE_NAME = "cache-old.bd";

  public static final int HANGMAN_REBOOT_VERSION_CODE = 1330056;

  public static boolean shouldDisplayFirstInterstitial = true;

  public static TokenKeeper<TokenKind> getTokenKeeper()
  {
    return tokenKeeper;
  }

  /**
   * Returns the cached theme for this id, or builds one from the levels package configuration. The
   * theme's index selects the typeface, prefixes and flavor. The font is read from assets under
   * "font/", and the background drawable is found by name. For example, background prefix "p"
   * resolves the drawable named "p_background", and getIdentifier yields 0 if no such drawable
   * exists. Typeface.createFromAsset throws if the font asset is missing.
   */
  static HangmanTheme getTheme(Context context, HangmanLevel.LevelsPackage levelsPackage, String theme)
  {
    HangmanTheme hangmanTheme = hangmanThemes.get(theme);

    if (hangmanTheme != null)
    {
      return hangmanTheme;
    }

    final HangmanServices.LevelsPackageConfiguration levelsPackageConfiguration = HangmanServices.getInstance().flavorConfiguration
        .getLevelsPackageConfiguration(levelsPackage);
    int themeIndex = levelsPackageConfiguration.getThemeIndex(theme);
    Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "font/" + levelsPackageConfiguration.getTypeface(themeIndex));
    hangmanTheme = new HangmanTheme(theme, levelsPackageConfiguration.getThemePrefix(themeIndex), levelsPackageConfiguration.getThemeFlavor(themeIndex),
        context.getResources().getIdentifier(levelsPackageConfiguration.getThemeBackgroundPrefix(themeIndex) + "_background", "drawable", context.getPackageName()),
        typeFace, levelsPackageConfiguration.getPiecePrefix(themeIndex), levelsPackageConfiguration.getSoundPrefix(themeIndex));
    hangmanThemes.put(theme, hangmanTheme);
    return hangmanTheme;
  }
  
  /**
   * Picks a default theme id uniformly at random. nextInt(length) gives an index in [0, length),
   * so an empty default list makes it throw IllegalArgumentException.
   */
  static HangmanTheme getRandomDefaultTheme(Context context, HangmanLevel.LevelsPackage levelsPackage)
  {
    final HangmanServices.LevelsPackageConfiguration levelsPackageConfiguration = HangmanServices.getInstance().flavorConfiguration
        .getLevelsPackageConfiguration(levelsPackage);
    return getTheme(context, levelsPackage, levelsPackageConfiguration.getDefaultThemeIds()[new Random().nextInt(levelsPackageConfiguration.getDefaultThemeIds().length)]);
  }

  /**
   * Shows the language list. The clicked position indexes R.array.Home_languagesValues, so that
   * array must line up entry by entry with R.array.Home_languages. The new language is applied to
   * the player for this levels package, a LANGUAGE_CHANGED_ACTION broadcast is sent, and
   * savePlayer runs last. An analytics event is logged each time the dialog is shown.
   */
  static void showLanguageDialog(final SmartAppCompatActivity<HangmanActivityAggregate> activity, final Player player, final HangmanLevel.LevelsPackage levelsPackage, final Runnable savePlayer)
  {
    final HangmanAlertDialog languageDialog = new HangmanAlertDialog(activity, R.style.Theme_Dialog_Hangman);
    final ListView contentView = languageDialog.setListView(null);
    ArrayAdapter<CharSequence> adapterLanguages = new ArrayAdapter<CharSequence>(new ContextThemeWrapper(activity, R.style.Theme_Dialog_Hangman), R.layout.dialog_language_item, android.R.id.text1, activity.getResources()
        .getStringArray(R.array.Home_languages))
    {

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        // Icons are chosen by position: 1 gets the French icon, 2 the Spanish one and any other
        // position the English one. This ties the icons to the order of the languages array.
        final View view = super.getView(position, convertView, parent);
        view.findViewById(R.id.line).setEnabled(isEnabled(position));
        ((TextView) view.findViewById(android.R.id.text1)).setTypeface(ResourcesCompat.getFont(getContext(), R.font.yanonekaffeesatz_bold));
        ((ImageView) view.findViewById(R.id.icon)).setImageResource(position == 1 ? R.drawable.ic_french : position == 2 ? R.drawable.ic_spanish : R.drawable.ic_english);
        return view;
      }

    };
    contentView.setAdapter(adapterLanguages);
    languageDialog.setListViewListener(contentView, new DialogInterface.OnClickListener()
    {

      public void onClick(DialogInterface dialog, int which)
      {
        // which is the list position, so the value array must have at least as many entries as the
        // displayed list.
        final String newLanguage = activity.getResources().getStringArray(R.array.Home_languagesValues)[which];
        // The player is updated before the broadcast so receivers that read the player already see
        // the new language. Saving comes last.
        SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(activity.getApplicationContext())
        {

          @Override
          protected void runGuarded()
          {
            player.setLanguage(levelsPackage, newLanguage, HangmanServices.getInstance().flavorConfiguration.getLevelsPackageConfiguration(levelsPackage).firstThemeLevel);
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent(LANGUAGE_CHANGED_ACTION));
            savePlayer.run();
          }
        });
        // The dialog closes as soon as the command is handed to SmartCommands, without waiting for
        // it to finish.
        languageDialog.dismiss();
      }

    });
    languageDialog.show();
    activity.getAggregate().getAnalyticsSender().logEvent(activity, "ChooseLanguage", null);
  }

  /**
   * Maps each paid option to its credit cost. Index 0 of Game_optionsCostValues is the hint, 1 the
   * joker, 2 the unveiled letter, 3 letter removal and 4 word skip. The array needs at least five
   * entries or an ArrayIndexOutOfBoundsException is thrown. Resurrection is priced from its own
   * integer resource.
   */
  static HashMap<Player.AnalyticsEvent, Integer> computeOptionsCredits(Context context)
  {
    final HashMap<Player.AnalyticsEvent, Integer> hashMap = new HashMap<Player.AnalyticsEvent, Integer>();
    hashMap.put(Player.AnalyticsEvent.GameHintDisplay, context.getResources().getIntArray(R.array.Game_optionsCostValues)[0]);
    hashMap.put(Player.AnalyticsEvent.GameLetterRemoveBuy, context.getResources().getIntArray(R.array.Game_optionsCostValues)[3]);
    hashMap.put(Player.AnalyticsEvent.GameUnveiledLetterBuy, context.getResources().getIntArray(R.array.Game_optionsCostValues)[2]);
    hashMap.put(Player.AnalyticsEvent.GameJokerBuy, context.getResources().getIntArray(R.array.Game_optionsCostValues)[1]);
    hashMap.put(Player.AnalyticsEvent.GameWordSkipBuy, context.getResources().getIntArray(R.array.Game_optionsCostValues)[4]);
    hashMap.put(Player.AnalyticsEvent.GameResurrection, context.getResources().getInteger(R.integer.Game_optionResurrectionValue));
    return hashMap;
  }

  /**
   * Created with the application object, so getSoundPlayer is usable before onCreateCustom runs.
   */
  private final HangmangSoundPlayer soundPlayer = new HangmangSoundPlayer();

  /**
   * Assigned in onCreateCustom and dereferenced by the interceptor from getInterceptor, so
   * lifecycle events must not reach that interceptor before the assignment.
   */
  private HangmanConnectivityListener connectivityListener;

  private HangmanAnalyticsSender analyticsSender;

  /**
   * The ad SDK is set up before the ProcessPhoenix check, so a Phoenix restart process also
   * initializes it when its name passes shouldBeSilentForPrileVio. Everything after that check,
   * including super.onCreateCustom, is skipped in the Phoenix process.
   */
  @Override
  public void onCreateCustom()
  {
    if (!shouldBeSilentForPrileVio()) {
      if (log.isDebugEnabled()) {
        log.debug("init PrileVio");
      }
      // Every callback below only writes a debug log line; none changes app state.
      Prilevio.RewardedVideo.setPrilevioRewardedVideoListener(new PrilevioRewardedVideoListener() {
        @Override
        public void cacheVideoAdSuccess(Prilevio.Orientation orientation) {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : cacheVideoAdSuccess");
          }
        }

        @Override
        public void cacheVideoAdFailed(String message) {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : cacheVideoAdFailed : " + message);
          }
        }

        @Override
        public void showVideoAdSuccess() {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : showVideoAdSuccess");
          }
        }

        @Override
        public void showVideoAdFailed(String message) {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : showVideoAdFailed : " + message);
          }
        }

        @Override
        public void minDelayBtwVideoAdsNotReached() {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : minDelayBtwVideoAdsNotReached");
          }
        }

        @Override
        public void videoAdClosed() {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : videoAdClosed");
          }
        }

        @Override
        public void videoAdClicked() {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : videoAdClicked");
          }
        }

        @Override
        public void videoRewardGranted() {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : videoRewardGranted");
          }
        }

      });
      Prilevio.setPrilevioInitListener(new PrilevioInitListener() {
        @Override
        public void initSDKSuccess() {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : initSDKSuccess");
          }
        }

        @Override
        public void initSDKFail(String errorMessage) {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : initSDKFail : " + errorMessage);
          }
        }

        @Override
        public void notInitializedSDK(String adType) {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : notInitializedSDK : " + adType);
          }
        }

        @Override
        public void updateConsentSuccess() {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : updateConsentSuccess");
          }
        }

        @Override
        public void updateConsentFail(String message) {
          if (log.isDebugEnabled()) {
            log.debug("PrileVio : updateConsentFail : " + message);
          }
        }
      });
      // The app id and key are read from JVM system properties; Integer.getInteger falls back to 0
      // when the property is unset or not a number.
      Prilevio.initSDK(Integer.getInteger("prilevio.appId", 0), System.getProperty("prilevio.appKey", "YOUR_PRILEVIO_APP_KEY"), this);
    }
    
    // A Phoenix restart process returns here, before the framework, listeners, sound and messaging
    // setup below.
    if (ProcessPhoenix.isPhoenixProcess(this)) {
        return;
    }
    
	super.onCreateCustom();
	
    logDeviceInformation();
    
    
    connectivityListener = new HangmanConnectivityListener(this);
    analyticsSender = new HangmanAnalyticsSender(this, true);

	
	// Restores the sound on/off state saved in preferences.
	getSoundPlayer().setOn(null, GameActivity.isSoundOn(getPreferences()));	
	
    if (log.isDebugEnabled())
    {
      log.debug("Jeton d'enregistrement FCM : '" + FirebaseInstanceId.getInstance().getToken() + "'");
    }
    // Re-applies each notification preference on every launch. The enabled flag is sent as a user
    // property, and the matching FCM topic is subscribed or unsubscribed accordingly.
    for (SettingsActivity.NotificationType notificationType : SettingsActivity.NotificationType.values())
    {
      final boolean enabled = SettingsActivity.isNotificationEnabled(getPreferences(), notificationType);
      HangmanUserPropertiesSender.getInstance().sendUserProperty(this, notificationType.toAppInfoString(), enabled);
      if (enabled)
      {
        FirebaseMessaging.getInstance().subscribeToTopic(notificationType.toFcmTopic());
      }
      else
      {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(notificationType.toFcmTopic());
      }
    }
    // Subscribes only to the topic whose language equals the device's current language code and
    // unsubscribes from the others. For example, a device set to "fr" ends up subscribed to the
    // "fr" topic alone.
    for (SettingsActivity.LanguageNotificationType languageNotificationType : SettingsActivity.LanguageNotificationType.values())
    {
      if (Locale.getDefault().getLanguage().equals(languageNotificationType.language))
      {
        FirebaseMessaging.getInstance().subscribeToTopic(languageNotificationType.fcmTopic);
      }
      else
      {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(languageNotificationType.fcmTopic);
      }
    }
    // The platform topic is subscribed regardless of any preference.
    FirebaseMessaging.getInstance().subscribeToTopic(SettingsActivity.PlateformNotificationType.Android.fcmTopic);

	// The helper is initialized with the application context before automatic sign-in is started.
	GameHelper.getInstance().init(getApplicationContext());
	GameHelper.getInstance().beginAutomaticSignIn();
  }

  /**
   * MultiDex.install needs the base context, so it must follow super.attachBaseContext.
   */
  @Override
  protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      MultiDex.install(this);
  }

  /**
   * Localized texts the framework uses for its generic problem, connectivity and unhandled-error
   * messages.
   */
  @Override
  protected I18N getI18N()
  {
    return new I18N(getText(R.string.problem), getText(R.string.unavailableItem), getText(R.string.unavailableService),
        getText(R.string.connectivityProblem), getText(R.string.connectivityProblemRetry), getText(R.string.unhandledProblem), getString(R.string.applicationName),
        getText(R.string.dialogButton_unhandledProblem), getString(R.string.progressDialogMessage_unhandledProblem));
  }

  /**
   * Checks are ordered: a required migration wins over the splash screen. Each branch returns null
   * when the current activity is already the target, which stops a redirect loop. A null result
   * from isInitialized means the splash screen has not yet initialized, so activities are sent
   * there first.
   */
  @Override
  protected ActivityController.Redirector getActivityRedirector()
  {
    return new ActivityController.Redirector()
    {

      public Intent getRedirection(Activity currentActivity)
      {
        if (MigrationActivity.isMigrationRequired(currentActivity) == true)
        {
          if (currentActivity instanceof MigrationActivity)
          {
            return null;
          }
          return new Intent(currentActivity, MigrationActivity.class);
        }
        else if (HangmanSplashScreenActivity.isInitialized(HangmanSplashScreenActivity.class) == null)
        {
          if (currentActivity instanceof HangmanSplashScreenActivity)
          {
            return null;
          }
          return new Intent(currentActivity, HangmanSplashScreenActivity.class);
        }
        return null;
      }

    };
  }

  /**
   * Persistence is set up first: the legacy layout if migration reports the old instance is
   * active, otherwise the subclass's initializePersistence. The token keeper and the configuration
   * factory follow, then the interceptors are built. The ad interceptor is also registered for
   * platform activity lifecycle callbacks, besides receiving the framework events below.
   */
  @Override
  protected ActivityController.Interceptor getInterceptor()
  {
	if (MigrationActivity.whichPersistenceInitialized(this) == MigrationActivity.PersistenceInstance.Old)
	{
	  initializePersistenceLegacy();
	}
	else
	{
	  initializePersistence();
	}
	
	initializeTokenKeeper();
	
	ConfigurationLoader.ConfigurationFactory.initialize(this.getApplicationContext());
	
    final HangmanInterceptor applicationInterceptor = new HangmanInterceptor();	
    final HangmanAdInterceptor adInterceptor = new HangmanAdInterceptor(getApplicationContext());
    registerActivityLifecycleCallbacks(adInterceptor);
    return new ActivityController.Interceptor()
    {

      // Each framework event goes to the four listeners in this fixed order.
      public void onLifeCycleEvent(Activity activity, Object businessObject, ActivityController.Interceptor.InterceptorEvent event)
      {
        applicationInterceptor.onLifeCycleEvent(activity, businessObject, event);
        adInterceptor.onLifeCycleEvent(activity, businessObject, event);
        connectivityListener.onLifeCycleEvent(activity, businessObject, event);
        analyticsSender.onLifeCycleEvent(activity, businessObject, event);
      }

    };
  }

  /**
   * Empty on purpose in effect: no extra exception handlers are installed beyond what the
   * framework does itself.
   */
  @Override
  protected void onSetupExceptionHandlers()
  {
  }

  /**
   * Default handler extended so reportable failures are recorded in Crashlytics before the default
   * fallback runs.
   */
  @Override
  protected ActivityController.ExceptionHandler getExceptionHandler()
  {
    return new ExceptionHandlers.DefaultExceptionHandler(getI18N(), new ActivityController.IssueAnalyzer.DefaultIssueAnalyzer(getApplicationContext()))
    {
      
      @Override
      public void reportIssueIfNecessary(boolean reportIssue, Throwable issue) {
        // When reportIssue is false nothing is recorded. The context and generic fallbacks pass
        // uiThread as this flag, so only failures on the UI thread are recorded from those paths.
        if (!reportIssue) {
          return;
        }
        FirebaseCrashlytics.getInstance().recordException(issue);
      };

      @Override
      protected boolean onBusinessObjectAvailableExceptionFallback(Activity activity, Object businessObject,
          LifeCycle.BusinessObjectUnavailableException exception)
      {
        // Unavailable-business-object and activity failures are recorded unconditionally before
        // the default handling.
        reportIssueIfNecessary(true, exception);
        return super.onBusinessObjectAvailableExceptionFallback(activity, businessObject, exception);
      }

      @Override
      protected boolean onActivityExceptionFallback(Activity activity, Object businessObject, Throwable exception)
      {
        reportIssueIfNecessary(true, exception);
        return super.onActivityExceptionFallback(activity, businessObject, exception);
      }

      @Override
      protected boolean onContextExceptionFallback(boolean uiThread, Context context, Throwable exception)
      {
        reportIssueIfNecessary(uiThread, exception);
        return super.onContextExceptionFallback(uiThread, context, exception);
      }

      @Override
      protected boolean onExceptionFallback(boolean uiThread, Throwable exception)
      {
        reportIssueIfNecessary(uiThread, exception);
        return super.onExceptionFallback(uiThread, exception);
      }

      // A detached-fragment match is tested before a guarded-command match. Returning true marks
      // the failure handled and skips the default handling.
      @Override
      protected boolean handleOtherCauses(final Activity activity, Object businessObject, Throwable exception)
      {
        if (checkDetachedFragmentProblem(businessObject, exception) == true)
        {
          return true;
        }
        if (checkGuardedException(activity, exception) == true)
        {
          return true;
        }
        return super.handleOtherCauses(activity, businessObject, exception);
      }

      // Shows a long toast for a SmartCommands.GuardedException. The text is the connectivity
      // message when the failure is a connectivity problem, otherwise the exception's
      // displayMessage. The toast is posted with runOnUiThread because the handler may be called
      // off the UI thread.
      private boolean checkGuardedException(final Activity activity, Throwable exception)
      {
        if (exception instanceof SmartCommands.GuardedException)
        {
          final SmartCommands.GuardedException guardedException = (SmartCommands.GuardedException) exception;
          final String toastMessage;
          if (ActivityController.IssueAnalyzer.isAConnectivityProblem(exception) == true)
          {
            toastMessage = getString(R.string.connectivityProblem);
          }
          else
          {
            toastMessage = guardedException.displayMessage;
          }
          activity.runOnUiThread(new Runnable()
          {

            public void run()
            {
              Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
            }
          });
          return true;
        }
        return false;
      }

      // Returns true when a business object is present and any IllegalStateException is found in
      // the cause chain. Such failures are absorbed without a toast and without being recorded.
      private boolean checkDetachedFragmentProblem(Object businessObject, Throwable exception)
      {
        if (businessObject != null)
        {
          final Throwable cause = ActivityController.IssueAnalyzer.searchForCause(exception, IllegalStateException.class);
          if (cause != null)
          {
            return true;
          }
        }
        return false;
      }

      // A BusinessObjectUnavailableException anywhere in the cause chain is routed to that
      // fallback, which records it, instead of the default connectivity handling.
      protected boolean handleConnectivityProblemInCause(Activity activity, Object businessObject, Throwable exception, ExceptionHandlers.AbstractExceptionHandler.ConnectivityUIExperience connectivityUIExperience)
      {
        final Throwable foundOutOfServiceCause = ActivityController.IssueAnalyzer.searchForCause(exception, LifeCycle.BusinessObjectUnavailableException.class);
        if (foundOutOfServiceCause != null)
        {
          return onBusinessObjectAvailableExceptionFallback(activity, businessObject, (LifeCycle.BusinessObjectUnavailableException) foundOutOfServiceCause);
        }
        return super.handleConnectivityProblemInCause(activity, businessObject, exception, connectivityUIExperience);
      }

      // Defers entirely to the default memory-problem handling.
      @Override
      protected boolean handleMemoryProblemInCause(Throwable exception)
      {
        return super.handleMemoryProblemInCause(exception);
  
      }

    };
  }
  
  // PrileVio is only initialized from the process named after the Christmas package
  private boolean shouldBeSilentForPrileVio() {
    // Looks up this process's name by matching its pid among the running processes. The name stays
    // empty if the activity manager or the process list is unavailable or no entry matches, and an
    // empty name makes the method return true.
    int myPid = android.os.Process.myPid();
    ActivityManager manager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;

    String processName = "";
    
    if(processes != null) {
      for(ActivityManager.RunningAppProcessInfo procInfo : processes) {
        if(procInfo.pid == myPid) {
          processName = procInfo.processName;
          break;
        }
      }
      
      return !"com.jaldario.hangman.christmas".equals(processName);
    }
    
    return !"com.jaldario.hangman.christmas".equals(processName);
  }

  /**
   * Points the framework's persistence at the legacy database layout. The cache directory is
   * internal storage, or a named folder on external storage when Constants.RUNNING_ON_SDCARD is
   * set. For the main package only, and only if that directory does not yet exist, an older
   * external "Hangman" or "Le Pendu" folder is renamed into it.
   */
  @Deprecated
  private void initializePersistenceLegacy()
  {
	if (log.isDebugEnabled())
	{
	  log.debug("Initializing the legacy Persistence");
	}
	final String storageDirectoryName = getString(R.string.storageDirectoryName);
	final File cacheDirectory;
	if (Constants.RUNNING_ON_SDCARD == false)
	{
	  cacheDirectory = getCacheDir();
	}
	else
	{
	  cacheDirectory = new File(Environment.getExternalStorageDirectory(), storageDirectoryName);
	}
	
	if (cacheDirectory.isDirectory() == false && getPackageName().equals("com.jaldario.hangman") == true)
	{
	  final File legacyCacheDirectory = new File(Environment.getExternalStorageDirectory(), "Hangman");
	  final File dailyCacheDirectory = new File(Environment.getExternalStorageDirectory(), "Le Pendu");
	  
	  if (legacyCacheDirectory.isDirectory() && dailyCacheDirectory.isDirectory())
	  {
		// The more recently modified folder wins; on equal timestamps the "Hangman" folder is kept
		// because the comparison is strict.
		final File selectedDirectory = legacyCacheDirectory.lastModified() < dailyCacheDirectory.lastModified() ? dailyCacheDirectory : legacyCacheDirectory;
		selectedDirectory.renameTo(cacheDirectory);
		if (log.isInfoEnabled())
		{
		  log.info("Moved the directory '" + selectedDirectory.getAbsolutePath() + "' to '" + cacheDirectory.getAbsolutePath() + "'");
		}
	  }
	  else if (legacyCacheDirectory.isDirectory())
	  {
		legacyCacheDirectory.renameTo(cacheDirectory);
		if (log.isInfoEnabled())
		{
		  log.info("Moved the directory '" + legacyCacheDirectory.getAbsolutePath() + "' to '" + cacheDirectory.getAbsolutePath() + "'");
		}
	  }
	  else if (dailyCacheDirectory.isDirectory())
	  {
		dailyCacheDirectory.renameTo(cacheDirectory);
		if (log.isInfoEnabled())
		{
		  log.info("Moved the directory '" + dailyCacheDirectory.getAbsolutePath() + "' to '" + cacheDirectory.getAbsolutePath() + "'");
		}
	  }
	}
	
	// Two persistence instances share one directory and one "cache.db" file but use separate
	// tables, "data" and "images". Each array is indexed by instance, so its length must match
	// INSTANCES_COUNT.
	Persistence.CACHE_DIRECTORY_PATHS = new String[]
	{ cacheDirectory.getAbsolutePath(), cacheDirectory.getAbsolutePath() };
	DbPersistence.FILE_NAMES = new String[]
	{ "cache.db", "cache.db" };
	DbPersistence.TABLE_NAMES = new String[]
	{ "data", "images" };
	Persistence.INSTANCES_COUNT = 2;
	Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();
  }
  
  /**
   * Token state lives in an in-memory set, so persisted tokens last only as long as the process.
   * Keys join prefix, action and, when notifierId is true, the id. For example, prefix "p", action
   * "a" and id 3 give "p.a.3", and "p.a" without notifierId.
   */
  private void initializeTokenKeeper() {
    tokenKeeper = new TokenKeeper<TokenKind>(this, getPackageName())
    {
    
      private final Set<String> map = new HashSet<String>();
    
      @Override
      protected String computeTokenKey(TokenKind token, boolean notifierId)
      {
        return prefix + "." + token.action + (notifierId == true ? "." + token.id : "");
      }
    
      @Override
      protected void enrichBroadcast(TokenKind token, Intent broadcast)
      {
        token.enrichBroadcast(broadcast);
      }
    
      @Override
      protected boolean hasPersistedToken(String mapKey)
      {
        return map.contains(mapKey);
      }
    
      @Override
      protected void persistToken(String mapKey, boolean persist)
      {
        // persist true records the key and false removes it; adding a key that is already present
        // changes nothing.
        if (persist == true)
        {
          map.add(mapKey);
        }
        else
        {
          map.remove(mapKey);
        }
      }
    
    };
  }
  
  /**
   * Framework log level for this application.
   */
  @Override
  protected int getLogLevel()
  {
    return Log.WARN;
  }
  
  public abstract String getMigrationDbPersistenceFileName();

  /**
   * Called from getInterceptor whenever migration does not report the old persistence instance as
   * active.
   */
  protected abstract void initializePersistence();

  public HangmangSoundPlayer getSoundPlayer()
  {
    return soundPlayer;
  }

  public HangmanAnalyticsSender getAnalyticsSender()
  {
    return analyticsSender;
  }

  public enum AnalyticsEventKind
  {
    ApplicationLaunchedFirstTime, 
    NoVideoMoreLudos,
    VideoMoreLudosStart,
    VideoMoreLudosEnd, 
    DailyVideoYes,
    DailyVideoNoThanks,
    DailyVideoStart,
    NoDailyVideo,
    DailyVideoEnd,
    GameResurrectNoVideo,
    GameResurrectVideoLaunched,
    GameResurrectVideoFullyPlayed,
    ResurectPopupOpened,
    GameRessurectSpendingLudosNoThanks,
    GameResurrectSpendingLudoYes,
    GameResurrectVideoNoThanks,
    GameResurrectSeeVideoToResurrect,
    StoreInAppUnlimitedClueAll,
    
    AchievementsClicked,
    LeaderboardClicked,
    AchievementsOpened,
    LeaderboardOpened,

    InterstialUnavailable,
    InterstitialShown,
    InterstialClicked,
  }

  /**
   * Each constant holds a font resource id, the kind ResourcesCompat.getFont accepts, as getView
   * in showLanguageDialog does with the bold face.
   */
  public static enum Typefaces
  {
    RegularTypeface(R.font.yanonekaffeesatz_regular),
    
    BoldTypeface(R.font.yanonekaffeesatz_bold),

    LightTypeface(R.font.yanonekaffeesatz_light),

    ExpressionTypeface(R.font.luckiestguy),
    
    StoreTypeface(R.font.chalkduster),
    
    ;

    public int font;

    private Typefaces(int font)
    {
      this.font = font;
    }
  }
  
  public static enum AppInfoKey
  {
    versionCode,
    initialUniversalVersionCode,
    universalVersionCode,
    flavor,
    screenSize,
    credits,
    level,
    score,
    purchasedLevels,
    creditsExpensedSum,
    creditsAskedSum,
    creditsAskedCount,
    creditsPurchasedSum,
    tapjoyCreditsEarned,
    tapjoyOfferAskedCount,
    googlePlayGamesConnected,
    gameUnlimitedClueAll,
  }
  
}
