/*
 * Runs the startup work behind an animated splash screen before handing over to the home screen.
 * Under the asynchronous business-object policy the retrieval runs off the UI thread: it starts
 * the Lottie animation on the UI thread and, when credits are enabled, blocks until billing
 * reports whether the first purchase item is owned. It then updates launch counters and
 * first-launch data in the preferences, adjusts the cached player (unlimited hints, starter
 * credits, per-package languages) and saves it only if something changed. It also starts Firebase
 * sign-in or listeners, may broadcast a one-time score submission, warms up sound and animations,
 * and finally waits for the animation to end.
 */
package com.jaldario.hangman;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Window;
import android.view.animation.AnimationUtils;

import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.app.HangmanAlertDialog;
import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.firebase.FirebaseWrapper;
import com.jaldario.hangman.receiver.GooglePlayGameServicesScoreReceiver;
import com.jaldario.hangman.ws.HangmanServices;
import com.airbnb.lottie.LottieAnimationView;
import com.android.vending.billing.GoogleV3BillingProcessor;
import com.google.android.gms.ads.InterstitialAd;
import com.google.example.games.basegameutils.SmartBaseGameActivity;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimatorListener;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.cache.Values;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The top level splash screen activity of the Hangman application.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public final class HangmanSplashScreenActivity
    extends SmartSplashScreenActivity<HangmanActivityAggregate, Void>
{

  /**
   * Stores the first launch time in milliseconds; absent, and read as -1, until the first launch
   * writes it.
   */
  public static final String FIRST_LAUNCH_TIMESTAMP_PREFERENCE_KEY = "firstLaunchTimestamp";

  /**
   * Overwritten with 1 on every launch.
   */
  public static final String AD_INTERSTITIAL_INTERVAL = "adInterstitialInterval";

  /**
   * Overwritten with Integer.MAX_VALUE on every launch.
   */
  public static final String AD_INTERSTITIAL_MAXIMUM_ATTEMPTS_COUNT = "adInterstitialMaximumAttemptsCount";

  /**
   * Incremented once per business-object retrieval.
   */
  public static final String LAUNCHED_COUNT_PREFERENCE_KEY = "launchedCount";

  /**
   * Written once, on first launch, with a fixed version code.
   */
  public static final String INITIAL_VERSION_CODE_PREFERENCE_KEY = "initialVersionCode";

  /**
   * Set once the all-scores broadcast has been sent, so it is sent at most once.
   */
  public static final String PLAY_SERVICES_SUBMISSION_PREFERENCES_KEY = "playServicesSubmission";

  private static final int MISSING_SD_CARD_DIALOG_ID = 0;

  private final AtomicReference<Boolean> interstitialAdLoadingSynchronizationObject = new AtomicReference<Boolean>();

  private final AtomicBoolean interstitialAdOverSynchronizationObject = new AtomicBoolean();

  /**
   * The animation view played while the {@link HangmanSplashScreenActivity splash screen activity} retrieves its business objects.
   */
  private LottieAnimationView lottieAnimationView;

  private HangmanAlertDialog missingPermissionDialog;

  private InterstitialAd interstitialAd;

  /**
   * Returns 0 when no first launch has stored a value yet.
   */
  public static int getInitialVersionCode(final SharedPreferences preferences)
  {
    return preferences.getInt(INITIAL_VERSION_CODE_PREFERENCE_KEY, 0);
  }

  @Override
  protected boolean requiresExternalStorage()
  {
    // External storage matters only while a migration is pending.
    if (MigrationActivity.isMigrationRequired(this) == false)
    {
      return false;
    }
    return Constants.RUNNING_ON_SDCARD;
  }

  @Override
  protected void onNoExternalStorage()
  {
    // We display a dialog explaining why we need the SD card to be present
    missingPermissionDialog = new HangmanAlertDialog(this, R.style.Theme_Dialog_Hangman);
    missingPermissionDialog.setIcon(android.R.drawable.ic_dialog_alert);
    missingPermissionDialog.setTitle(getString(R.string.applicationName));
    missingPermissionDialog.setMessage(getString(R.string.HangmanSplashScreen_dialogMessage_noSdCard));
    // OK dismisses the dialog and finishes the splash, so startup does not continue without
    // storage.
    missingPermissionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new SmartCommands.GuardedDialogInterfaceClickListener(HangmanSplashScreenActivity.this)
    {
      @Override
      protected void runGuarded(DialogInterface dialog, int which) throws Exception
      {
        dialog.dismiss();
        HangmanSplashScreenActivity.this.finish();
      }
    });
    missingPermissionDialog.show();
  }

  @Override
  protected Class<? extends Activity> getNextActivity()
  {
    return HomeActivity.class;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom()
  {
    // requestWindowFeature must precede setContentView, otherwise Android throws.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(R.layout.hangman_splash_screen);
    setProgressBarIndeterminateVisibility(true);
    // Looked up here because business-object retrieval attaches its listener and starts it.
    lottieAnimationView = findViewById(R.id.animationView);
  }

  @Override
  protected Void onRetrieveBusinessObjectsCustom() throws LifeCycle.BusinessObjectUnavailableException
  {
    // Cleared by the animation end callback; together with the animationOver monitor it lets the
    // retrieval block until the animation ends without missing an end that happens before waiting
    // starts.
    final AtomicBoolean lottieRequiresWaiting = new AtomicBoolean(true);
    final AtomicBoolean animationOver = new AtomicBoolean();
    lottieAnimationView.addAnimatorListener(new SimpleAnimatorListener()
    {
      @Override
      public void onAnimationEnd(Animator animation)
      {
        // Clearing the flag under the lock the waiter holds means the waiter either sees false and
        // skips waiting, or is already waiting and is woken.
        synchronized (animationOver)
        {
          animationOver.notify();
          lottieRequiresWaiting.set(false);
        }
        super.onAnimationEnd(animation);
      }
    });
    // Playback is started on the UI thread because this method runs off it.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        lottieAnimationView.playAnimation();
      }
    });
    // Stays false unless billing reports the item owned; flavors without credits skip billing
    // entirely.
    final AtomicBoolean shouldHasUnlimitedHints = new AtomicBoolean();
    if (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == true)
    {
      final AtomicBoolean billingRequiresWaiting = new AtomicBoolean(true);
      final AtomicBoolean billingOver = new AtomicBoolean();
      final GoogleV3BillingProcessor billingProcessor = new GoogleV3BillingProcessor("YOUR_BASE64_ENCODED_PUBLIC_KEY", 0, false);
      billingProcessor.initialize(this, getHandler(), getAggregate().getAnalyticsSender());
      // Only the first purchase item ID is checked for ownership.
      billingProcessor.isSkuOwnedAsync(getResources().getStringArray(R.array.MoreCredits_purchaseItemIds)[0], new GoogleV3BillingProcessor.GoogleV3BillingProcessorListener<Boolean>()
      {
        @Override
        public void onResult(Boolean result)
        {
          shouldHasUnlimitedHints.set(result);
          synchronized (billingOver)
          {
            billingOver.notify();
            billingRequiresWaiting.set(false);
          }
        }
      });
      // Blocks until the billing listener fires; the flag check covers a result delivered before
      // the lock is taken, and an interruption just ends the wait.
      synchronized (billingOver)
      {
        if (billingRequiresWaiting.get() == true)
        {
          try
          {
            billingOver.wait();
          }
          catch (InterruptedException exception)
          {
            if (log.isWarnEnabled())
            {
              log.warn("Cannot wait for the animationOver", exception);
            }
          }
        }
      }
    }

    // We check if this is the first launch or not
    final long nowTimestamp = System.currentTimeMillis();
    // A stored count of 4 becomes 5; a missing count is read as 0 and becomes 1.
    final int launchedCount = getPreferences().getInt(LAUNCHED_COUNT_PREFERENCE_KEY, 0);
    final SharedPreferences.Editor launchedCountEditor = getPreferences().edit();
    launchedCountEditor.putInt(LAUNCHED_COUNT_PREFERENCE_KEY, launchedCount + 1);
    launchedCountEditor.putInt(AD_INTERSTITIAL_INTERVAL, 1);
    launchedCountEditor.putInt(AD_INTERSTITIAL_MAXIMUM_ATTEMPTS_COUNT, Integer.MAX_VALUE).apply();
    final boolean requestPermissionForNotifications;
    // A negative value means the key was never written, so this branch runs on the first launch
    // only; the resulting flag is used below solely to grant starter credits.
    if (getPreferences().getLong(FIRST_LAUNCH_TIMESTAMP_PREFERENCE_KEY, -1) < 0)
    {
      requestPermissionForNotifications = true;
      getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.ApplicationLaunchedFirstTime.toString());
      final SharedPreferences.Editor editor = getPreferences().edit().putLong(FIRST_LAUNCH_TIMESTAMP_PREFERENCE_KEY, nowTimestamp);
      editor.putInt(INITIAL_VERSION_CODE_PREFERENCE_KEY, 1330083);
      editor.apply();
    }
    else
    {
      requestPermissionForNotifications = false;
    }

    final HangmanServices.FlavorConfiguration flavorConfiguration = HangmanServices.getInstance().flavorConfiguration;

    try
    {
      final Player player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
      if (log.isDebugEnabled())
      {
        log.debug("player retrieves with '" + player.getCredits() + "' credits");
      }
      boolean shouldSavePlayer = false;

      // Unlimited hints are granted when the item is owned and are never revoked here.
      if (player.hasUnlimitedHints() == false && shouldHasUnlimitedHints.get() == true)
      {
        player.setHasUnlimitedHints();
        shouldSavePlayer = true;
      }
      if (requestPermissionForNotifications == true)
      {
        // On first launch, 20 credits are added only when the balance is zero or below, so 0
        // becomes 20 and -3 becomes 17.
        if (player.getCredits() <= 0)
        {
          player.setCredits(player.getCredits() + 20);
          shouldSavePlayer = true;
        }
      }

      // When the flavor has no credits, every player gets unlimited hints.
      if (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == false)
      {
        if (player.hasUnlimitedHints() == false)
        {
          player.setHasUnlimitedHints();
          shouldSavePlayer = true;
        }
      }

      // Read for the info log that follows.
      final Player.PlayerAnalytics playerAnalytics = HangmanServices.getInstance().getPlayerAnalytics(player.id);
      if (log.isInfoEnabled())
      {
        log.info("The player with id '" + playerAnalytics.id + "' has expensed " + playerAnalytics.computeCreditsExpensed(HangmanApplication.computeOptionsCredits(getApplicationContext())) + " credits");
      }

      final List<HangmanLevel.LevelsPackage> levelsPackages = flavorConfiguration.getLevelsPackages();
      final String currentDeviceLanguage = getString(R.string.language);
      // Each package with no language yet gets the device language and that package's first theme
      // level; packages already set keep theirs.
      for (final HangmanLevel.LevelsPackage levelsPackage : levelsPackages)
      {
        final HangmanServices.LevelsPackageConfiguration levelsPackageConfiguration = flavorConfiguration.getLevelsPackageConfiguration(levelsPackage);
        // We compute the first level to allow access to the player at first for this levels package
        if (player.getLanguage(levelsPackage) == null)
        {
          player.setLanguage(levelsPackage, currentDeviceLanguage, levelsPackageConfiguration.firstThemeLevel);
          shouldSavePlayer = true;
        }
      }

      // Anonymous sign-in when no Firebase user is logged in, otherwise both the continuous and
      // the one-time database listeners are attached.
      if (FirebaseWrapper.getInstance().isUserLogged() == false)
      {
        FirebaseWrapper.getInstance().signInAnonymouslyAndSavePlayerInFirebase();
      }
      else
      {
        FirebaseWrapper.getInstance().listenFirebaseDatabaseChanges();
        FirebaseWrapper.getInstance().listenFirebaseDatabaseChangesOnce();
      }
      // Falls back to the current time when the preference is missing.
      FirebaseWrapper.getInstance().saveFirstLaunchTimestamp(getPreferences().getLong(FIRST_LAUNCH_TIMESTAMP_PREFERENCE_KEY, System.currentTimeMillis()));

      // Saved once, and only when one of the steps above changed the player.
      if (shouldSavePlayer == true)
      {
        HangmanServices.getInstance().savePlayer(player);
      }

      // The all-scores submission needs Play services, a recorded sign-in, the Christmas flavor
      // and the flag still unset; setting the flag afterwards keeps it from repeating.
      if (SmartBaseGameActivity.isGooglePlayServicesAvailable(this) && SettingsActivity.isSignedInToGooglePlayGameServices(getPreferences()) && HangmanServices.getInstance().flavorConfiguration.isChristmasFlavor() && getPreferences().getBoolean(PLAY_SERVICES_SUBMISSION_PREFERENCES_KEY, false) == false)
      {
        sendBroadcast(new Intent(getApplicationContext(), GooglePlayGameServicesScoreReceiver.class).setAction(GooglePlayGameServicesScoreReceiver.SUBMIT_ALL_ACTION));
        getPreferences().edit().putBoolean(PLAY_SERVICES_SUBMISSION_PREFERENCES_KEY, true).apply();
      }
    }
    catch (Values.CacheException cacheException)
    {
      // A cache failure aborts the retrieval as an unavailable business object.
      throw new LifeCycle.BusinessObjectUnavailableException(cacheException);
    }
    // Sound is set up here, off the UI thread, before the home screen opens.
    getAggregate().getSoundPlayer().initializeIfNecessary(getApplicationContext(), null, null);

    // The animations are loaded here, the loaded instances are not kept
    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);

    // We wait for the splashscreen animation to be over
    synchronized (animationOver)
    {
      // If the animation already ended the flag is false and no wait happens; an interruption ends
      // the wait early and startup proceeds.
      if (lottieRequiresWaiting.get() == true)
      {
        try
        {
          animationOver.wait();
        }
        catch (InterruptedException exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Cannot wait for the animationOver", exception);
          }
        }
      }
    }
    // Nothing is returned; the lifecycle then moves on to HomeActivity through getNextActivity.
    return null;
  }

}
