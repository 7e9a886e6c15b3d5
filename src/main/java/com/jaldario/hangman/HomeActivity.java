/*
 * Shows the game's home screen: a swipeable pager of panels (word of the day, the default levels
 * and, when the flavor enables them, premium levels), a start button whose action depends on the
 * selected panel, a credits counter and links to other screens. The lifecycle first binds the
 * views, then loads the player and builds the panel data, then wires listeners and may show the
 * rating and consent dialogs, and the synchronize step refreshes credits and the ad block.
 * Broadcasts about credit tokens, unlocked levels, language changes and daily-word playability
 * trigger a reload or update the shared playability flag. The panel order built at load time must
 * match the item indices that the start button tests.
 */
package com.jaldario.hangman;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prilevio.Prilevio;
import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.app.HangmanAlertDialog;
import com.jaldario.hangman.app.HangmanProgressDialog;
import com.jaldario.hangman.bo.DailyWord;
import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanOnlineServices;
import com.jaldario.hangman.ws.HangmanServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity displayed when the Hangman game is launched.
 *
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public final class HomeActivity
    extends SmartAppCompatActivity<HangmanActivityAggregate>
    implements AppPublics.BroadcastListenerProvider, View.OnClickListener
{

  /**
   * Broadcast action whose boolean extra "businessObject" sets whether the word of the day can be
   * played; a missing extra counts as false.
   */
  public final static String UPDATE_DAILY_WORD_PLAYABLE_ACTION = "updateDailyWordPlayableAction";

  public static final String GDPR_ACCEPTED_PREFERENCES_KEY = "GDPRAcceptedPreferencesKey";

  /**
   * The rating proposal is offered once the launch counter kept by the splash screen reaches this
   * value, so on the third launch or later.
   */
  private final static int LAUNCHED_COUNT_FOR_RATING_PROPOSAL = 3;

  private static final String RATING_PROPOSAL_DISPLAYED_PREFERENCE_KEY = "ratingProposalDisplayed";

  private static final String DISPLAY_WELCOME_DIALOG_PREFERENCES_KEY = "displayWelcomeDialogPreferencesKey";
  private static final String DISPLAY_GDPR_DIALOG_PREFERENCES_KEY = "displayGDPRDialogPreferencesKey";

  /**
   * This is a bridge between a more credits activity and this home one.
   *
   */
  static final class CreditsBonusHandler
      implements Runnable
  {

    /**
     * Kind of credits token announced by the last broadcast; null means there is no bonus to show.
     */
    private MoreCreditsActivity.CreditsTokenKind creditsTokenKind;

    /**
     * Forgets the pending kind, so a later get() returns 0 until set() is called again.
     */
    public void run()
    {
      creditsTokenKind = null;
    }

    /**
     * Returns the bonus of the pending kind only while the token keeper still holds that token,
     * and discards the token at once, so the same bonus is counted a single time even if the
     * display is synchronized again. With no pending kind or no held token it returns 0.
     */
    public int get()
    {
      final int result;
      if (creditsTokenKind != null && HangmanApplication.getTokenKeeper().hasToken(creditsTokenKind) == true)
      {
        // We consume the token
        HangmanApplication.getTokenKeeper().discardToken(creditsTokenKind);
        result = creditsTokenKind.creditsBonus;
      }
      else
      {
        result = 0;
      }
      return result;
    }

    /**
     * Builds the token kind from the broadcast intent; whether it carries a bonus is settled later
     * by get().
     */
    public void set(Intent dataIntent)
    {
      creditsTokenKind = new MoreCreditsActivity.CreditsTokenKind(dataIntent);
    }

  }

  /**
   * Holds the credits views of a layout block, opens the more-credits screen when the icon is
   * tapped and plays a short bonus or malus animation when the credit count changes.
   */
  static final class MoreCreditsViewHolder
      implements View.OnClickListener
  {

    final TextView credits;

    final ImageView moreCredits;

    private final Activity activity;

    private final TextView creditsBonus;

    /**
     * Optional theme passed to the more-credits screen; null means no theme extra is added.
     */
    private Integer styleResourceId;

    public MoreCreditsViewHolder(Activity activity, View creditsViewRoot)
    {
      this.activity = activity;

      creditsBonus = (TextView) creditsViewRoot.findViewById(R.id.creditsBonus);
      creditsBonus.setTypeface(ResourcesCompat.getFont(
          activity, R.font.yanonekaffeesatz_bold));
      credits = (TextView) creditsViewRoot.findViewById(R.id.credits);
      credits.setTypeface(ResourcesCompat.getFont(
          activity, R.font.yanonekaffeesatz_bold));
      moreCredits = (ImageView) creditsViewRoot.findViewById(R.id.moreCredits);

      final View moreCreditsBlockView = creditsViewRoot.findViewById(R.id.moreCreditsBlock);
      // When the flavor disables credits, the whole block stays in the layout but is hidden.
      moreCreditsBlockView.setVisibility(HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == true ? View.VISIBLE : View.INVISIBLE);
    }

    public void onClick(View view)
    {
      if (view == moreCredits)
      {
        final Intent intent = new Intent(activity, MoreCreditsActivity.class);
        if (styleResourceId != null)
        {
          intent.putExtra(BaseHangmanApplication.THEME, styleResourceId);
        }
        activity.startActivity(intent);
      }
    }

    /**
     * Must be called before taps on the icon do anything, because the listener is registered here
     * and not in the constructor.
     */
    public void setOnClickListener(Integer styleResourceId)
    {
      this.styleResourceId = styleResourceId;
      moreCredits.setOnClickListener(this);
    }

    /**
     * Updates the counter without any bonus animation.
     */
    public void onSynchronizeDisplayObjects(int credits)
    {
      onSynchronizeDisplayObjects(credits, 0);
    }

    /**
     * A zero bonus only updates the counter. A positive bonus picks the bonus animation and plus
     * patch, a negative one picks the malus animation and minus patch, and the text always shows
     * the absolute value: with -5 the malus string is formatted with 5.
     */
    public void onSynchronizeDisplayObjects(int credits, int creditsBonus)
    {
      this.credits.setText(this.credits.getContext().getString(R.string.Game_credits, credits));
      if (creditsBonus != 0)
      {
        final Animation animation = AnimationUtils.loadAnimation(this.creditsBonus.getContext(), creditsBonus > 0 ? R.anim.credits_bonus : R.anim.credits_malus);
        this.creditsBonus.setBackgroundResource(creditsBonus > 0 ? R.drawable.patch_plus : R.drawable.patch_minus);
        this.creditsBonus.setText(this.creditsBonus.getContext().getString(creditsBonus >= 0 ? R.string.Game_creditsBonus : R.string.Game_creditsMalus, creditsBonus < 0 ? -creditsBonus : creditsBonus));
        this.creditsBonus.setVisibility(View.VISIBLE);
        // The bonus label is shown only for the length of the animation and hidden again when it
        // ends.
        animation.setAnimationListener(new SimpleAnimationListener()
        {
          @Override
          public void onAnimationEnd(Animation animation)
          {
            MoreCreditsViewHolder.this.creditsBonus.setVisibility(View.INVISIBLE);
          }
        });
        this.creditsBonus.startAnimation(animation);
      }
    }
  }

  /**
   * Defines the type of data which is displayed inside a panel.
   *
   */
  private final static class PanelData
  {
    /**
     * Title, illustration and body text are shown inside the panel; startLabel is shown on the
     * start button while the panel is selected.
     */
    public final String title;
    public final int illustrationImageResourceId;
    public final String text;
    public final String startLabel;

    public PanelData(String title, int illustrationImageResourceId, String startLabel, String text)
    {
      this.title = title;
      this.illustrationImageResourceId = illustrationImageResourceId;
      this.startLabel = startLabel;
      this.text = text;
    }
  }

  /**
   * Lets the user share the application through a chooser.
   *
   * @param activity the activity from which the share intent is started
   */
  public static void shareApp(final SmartAppCompatActivity<HangmanActivityAggregate> activity)
  {
    // Logs the share event before the chooser opens, so it is counted even if the user cancels.
    activity.getAggregate().getAnalyticsSender().logEvent(activity, "ShareApp");
    final ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from(activity);
    shareIntentBuilder.setType("text/plain");
    shareIntentBuilder.setChooserTitle(R.string.Share_dialogMessage);
    shareIntentBuilder.setText(activity.getString(R.string.Share_shareApplicationViaSms, "https://play.google.com/store/apps/details?id=com.jaldario.hangman.christmas"));
    shareIntentBuilder.setSubject(activity.getString(R.string.Share_shareApplicationViaEmailSubject));
    final Intent shareIntent = shareIntentBuilder.getIntent();
    // If no installed app can handle a plain-text share, nothing is started and the user sees no
    // feedback.
    if (shareIntent.resolveActivity(activity.getPackageManager()) != null)
    {
      activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.Share_dialogMessage)));
    }
  }

  /**
   * Shared across broadcasts and synchronizations, so a bonus set by one broadcast is shown by the
   * next synchronize step.
   */
  private final CreditsBonusHandler creditsBonusHandler = new CreditsBonusHandler();

  private View removeAds;

  private ViewPager viewPager;

  private View previous;

  private View next;

  private Button start;

  private View settings;

  private View about;

  private View store;

  private View share;

  private View leaderboard;

  private Player player;

  private MoreCreditsViewHolder moreCreditsViewHolder;

  private List<HangmanLevel> hangmanLevels;

  /**
   * Built in onRetrieveBusinessObjects; index 0 is the word of the day, 1 the default levels and
   * 2, when present, the premium levels, matching the start button dispatch.
   */
  private List<PanelData> panelDatas;

  private View removeAdsBlock;

  /**
   * Written by the daily-word broadcast and by the background check started from the start button,
   * then read on the UI thread to choose which dialog to show.
   */
  private boolean canPlayDailyWord;

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        // Listens for the credits token broadcasts, in addition to the actions added below.
        HangmanApplication.getTokenKeeper().appendTo(intentFilter, new BaseHangmanApplication.TokenKind[] { new MoreCreditsActivity.CreditsTokenKind() });
        intentFilter.addAction(BaseHangmanApplication.UNLOCKED_LEVEL_ACTION);
        intentFilter.addAction(BaseHangmanApplication.LANGUAGE_CHANGED_ACTION);
        intentFilter.addAction(UPDATE_DAILY_WORD_PLAYABLE_ACTION);
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        // Credit tokens and unlocked levels both reload the data with the bonus handler, so the
        // next synchronize step can show an animated credit change.
        if ((HangmanApplication.getTokenKeeper().belongsTo(intent, new BaseHangmanApplication.TokenKind[] { new MoreCreditsActivity.CreditsTokenKind() }) == true)
            || BaseHangmanApplication.UNLOCKED_LEVEL_ACTION.equals(intent.getAction()) == true)
        {
          creditsBonusHandler.set(intent);
          refreshBusinessObjectsAndDisplay(true, creditsBonusHandler, false);
        }
        else if (BaseHangmanApplication.LANGUAGE_CHANGED_ACTION.equals(intent.getAction()) == true)
        {
          // After a language change the best level, its theme and the panel texts may change, so
          // the pager adapter is rebuilt and the first panel selected again, to keep the pager
          // pages and the button label consistent with the new panel list.
          refreshBusinessObjectsAndDisplay(true, new Runnable()
          {

            public void run()
            {
              // We force the recomputation of the view pager
              updateViewPagerAdapter();
              updateSelection(0);
            }
          }, false);
        } else if (UPDATE_DAILY_WORD_PLAYABLE_ACTION.equals(intent.getAction()) == true) {
          canPlayDailyWord = intent.getBooleanExtra("businessObject", false);
        }
      }
    };
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    // Only looks up views here; listeners and contents are set in onFulfillDisplayObjects, once
    // the business objects are loaded.
    setContentView(R.layout.home);
    final View rootView = findViewById(R.id.rootView);
    rootView.setBackgroundResource(R.drawable.background);
    moreCreditsViewHolder = new MoreCreditsViewHolder(this, findViewById(R.id.moreCreditsBlock));
    removeAdsBlock = findViewById(R.id.removeAdsBlock);
    removeAds = findViewById(R.id.removeAds);
    start = (Button) findViewById(R.id.start);
    start.setTypeface(ResourcesCompat.getFont(
        getApplicationContext(), R.font.yanonekaffeesatz_bold));
    previous = findViewById(R.id.previous);
    next = findViewById(R.id.next);
    viewPager = (ViewPager) findViewById(R.id.viewPager);
    store = findViewById(R.id.store);
    settings = findViewById(R.id.settings);
    // The settings entry is shown only when the flavor enables the game services, and it takes no
    // space otherwise.
    settings.setVisibility(HangmanServices.getInstance().flavorConfiguration.isGooglePlayGameServicesEnabled() ? View.VISIBLE : View.GONE);
    share = findViewById(R.id.share);
    about = findViewById(R.id.about);
    leaderboard = findViewById(R.id.leaderboard);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // We try to load the player
      player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
      // Clears the first-interstitial flag once the player has loaded.
      if (HangmanApplication.shouldDisplayFirstInterstitial)
      {
        HangmanApplication.shouldDisplayFirstInterstitial = false;
      }
    }
    catch (Values.CacheException exception)
    {
      // A cache failure while loading the player is reported as the business objects being
      // unavailable, so the rest of this method does not run without a player.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    final HangmanLevel.LevelsPackage levelsPackage = HangmanLevel.LevelsPackage.Default;

    // We load all the levels from the disk
    hangmanLevels = HangmanServices.getInstance().getLevels(levelsPackage);

    panelDatas = new ArrayList<HomeActivity.PanelData>();
    // The best level depends on the player's language for this package, which is why a language
    // change rebuilds these panels.
    final String language = player.getLanguage(levelsPackage);
    final int bestLevelIndex = player.getBestLevel(levelsPackage, language);
    final HangmanLevel level = HangmanLevel.getLevel(hangmanLevels, bestLevelIndex);
    final String themeAsString = getResources().getStringArray(R.array.Home_themeLabels)[level.themeOrdinal];
    final String defaultLevelText;
    final long bestScore = player.getBestScore(levelsPackage, language, bestLevelIndex);
    // A negative best level index uses the extra-level text without a number; otherwise the number
    // is shown from 1, so index 2 displays level 3 with its theme and best score.
    if (bestLevelIndex < 0)
    {
      defaultLevelText = getString(R.string.Home_extraLevelText, themeAsString, bestScore);
    }
    else
    {
      defaultLevelText = getString(R.string.Home_defaultLevelText, bestLevelIndex + 1, themeAsString, bestScore);
    }
    // The word of the day panel has an empty title and text; only its logo and start label are
    // shown.
    panelDatas.add(new PanelData("", R.drawable.wotd_logo, getResources().getStringArray(R.array.Home_startLabels)[0], ""));
    panelDatas.add(new PanelData(getResources().getStringArray(R.array.Home_panelTitles)[0], R.drawable.one_player, getResources().getStringArray(R.array.Home_startLabels)[1], defaultLevelText));
    // Without premium levels only two panels exist, and the start button has no action for a third
    // index.
    if (HangmanServices.getInstance().flavorConfiguration.isPremiumLevelsEnabled() == true) {
      panelDatas.add(new PanelData(getResources().getStringArray(R.array.Home_panelTitles)[1], R.drawable.premium_content, getResources().getStringArray(R.array.Home_startLabels)[2], getString(R.string.Home_premiumContent)));
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Passing null means the more-credits screen opens without a theme extra.
    moreCreditsViewHolder.setOnClickListener(null);
    removeAds.setOnClickListener(this);
    start.setOnClickListener(this);
    store.setOnClickListener(this);
    settings.setOnClickListener(this);
    share.setOnClickListener(this);
    about.setOnClickListener(this);
    leaderboard.setOnClickListener(this);

    previous.setOnClickListener(this);
    next.setOnClickListener(this);
    // The adapter must be set before the first updateSelection call, which reads the panel list
    // for the button label.
    updateViewPagerAdapter();
    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
      {
      }

      @Override
      public void onPageScrollStateChanged(int state)
      {
      }

      @Override
      public void onPageSelected(int position)
      {
        updateSelection(position);
      }
    });
    // Selects the first panel by hand because the page change listener is not called for the
    // initial page.
    updateSelection(0);

    // We may display a rating proposal dialog
    if (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == false
        && getPreferences().getInt(HangmanSplashScreenActivity.LAUNCHED_COUNT_PREFERENCE_KEY, 0) >= HomeActivity.LAUNCHED_COUNT_FOR_RATING_PROPOSAL
        && getPreferences().getBoolean(HomeActivity.RATING_PROPOSAL_DISPLAYED_PREFERENCE_KEY, false) == false)
    {
      final HangmanAlertDialog rateUsDialog = new HangmanAlertDialog(this, R.style.Theme_Dialog_Hangman);
      rateUsDialog.setMessage(getString(R.string.Home_dialogMessage_rateUs, getString(R.string.applicationFullName)));
      rateUsDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new SmartCommands.GuardedDialogInterfaceClickListener(this)
      {
        @Override
        protected void runGuarded(DialogInterface dialog, int which)
            throws Exception
        {
          // We ask the user to rate the application
          final String appStoreUrl = HangmanServices.getInstance().flavorConfiguration.getAppStoreUrl();
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl)));
          dialog.dismiss();
        }
      });
      rateUsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
      rateUsDialog.show();
      getPreferences().edit().putBoolean(RATING_PROPOSAL_DISPLAYED_PREFERENCE_KEY, true).commit();
    }

    getPreferences().getInt(HangmanSplashScreenActivity.LAUNCHED_COUNT_PREFERENCE_KEY, 0);
    // We display the GDPR consent dialog until the user accepts it
    if (getPreferences().getBoolean(DISPLAY_GDPR_DIALOG_PREFERENCES_KEY, true) == true) {
      final ContextThemeWrapper dialogContext = new ContextThemeWrapper(this, R.style.Theme_Dialog_Hangman);
      final HangmanAlertDialog gdprDialog = new HangmanAlertDialog(dialogContext, R.style.Theme_Dialog_Hangman);
      // The dialog cannot be cancelled, so the only way out is the positive button, which clears
      // the flag and records the approval.
      gdprDialog.setCancelable(false);
      gdprDialog.setTitle(R.string.Popup_gdpr_title);
      gdprDialog.setMessage(getString(R.string.Popup_gdpr_text, getString(R.string.applicationFullName)));
      gdprDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // We do not want to display this dialog anymore
          getPreferences().edit().putBoolean(DISPLAY_GDPR_DIALOG_PREFERENCES_KEY, false).apply();
          Prilevio.setConsent(Prilevio.PrivacyPolicyConsent.APPROVE, HomeActivity.this);
          dialog.dismiss();
        }
      });
      gdprDialog.show();
    }
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    // The ad block is shown only when the flavor enables banners and the player still displays
    // ads; INVISIBLE keeps its space in the layout.
    removeAdsBlock.setVisibility(HangmanServices.getInstance().flavorConfiguration.areAdBannersEnabled() == true && player
        .isDisplayAd() == true ? View.VISIBLE : View.INVISIBLE);
    // The bonus is read through the handler, which consumes its token, so a repeated
    // synchronization shows the count without animating the same bonus again.
    moreCreditsViewHolder.onSynchronizeDisplayObjects(player.getCredits(), creditsBonusHandler.get());
  }

  public void onClick(View view)
  {
    if (view == removeAds)
    {
      final HangmanAlertDialog removeAdsDialog = new HangmanAlertDialog(this, R.style.Theme_Dialog_Hangman);
      removeAdsDialog.setMessage(getString(R.string.Home_dialogMessage_removeAds));
      // Confirming opens the more-credits screen with the flag that asks for the remove-ads
      // purchase.
      removeAdsDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new SmartCommands.GuardedDialogInterfaceClickListener(this)
      {
        @Override
        protected void runGuarded(DialogInterface dialog, int which)
            throws Exception
        {
          // We display the remove ads purchase
          startActivity(new Intent(getApplicationContext(), MoreCreditsActivity.class).putExtra("forRemovingAds", true));
          dialog.dismiss();
        }
      });
      removeAdsDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
      removeAdsDialog.show();
      getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), "RemoveAds", null);
    }
    else if (view == previous)
    {
      // Decrementing past the first page is not a problem because the pager clamps the index, and
      // the arrows are also hidden at the ends by updateSelection.
      viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }
    else if (view == next)
    {
      viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }
    else if (view == start)
    {
      // Panel 0 is the word of the day: a network check comes first, then an online check of
      // whether today's word is still playable.
      if (viewPager.getCurrentItem() == 0) {
        if (isNetworkAvailable() == true) {
          final HangmanProgressDialog connectionDialog = new HangmanProgressDialog(this, R.style.Theme_Dialog_Hangman);
          connectionDialog.setMessage(getString(R.string.loading));
          connectionDialog.setIndeterminate(true);
          // The progress dialog cannot be cancelled, so it must be dismissed both on the success
          // path and in onThrowable.
          connectionDialog.setCancelable(false);
          connectionDialog.show();
          SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
          {

            @Override
            protected void runGuarded() throws Exception
            {
              // Retrieve the logged in user
              FirebaseAuth auth = FirebaseAuth.getInstance();
              FirebaseUser user = auth.getCurrentUser();
              // With no signed-in user the flag keeps its current value, either from an earlier
              // check or from the playability broadcast, and false when neither has set it.
              if (user != null) {
                // Ask the online services whether the user can play the current word of the day
                final DailyWord dailyWord = HangmanOnlineServices.getInstance().getDailyWord(user.getUid(), GameActivity.getShortLanguage(getResources(), player.getDailyWordLanguage(), false));
                // The word is playable only if one exists for the language and the user has no
                // result for it yet.
                canPlayDailyWord = dailyWord != null && dailyWord.userResult == null;
              }
              // The check runs off the UI thread, so the dialogs are built back on it.
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  connectionDialog.dismiss();
                  final HangmanAlertDialog wotdDialog = new HangmanAlertDialog(HomeActivity.this, R.style.Theme_Dialog_Hangman);
                  wotdDialog.setTitle(getString(R.string.Game_dialogTitle_wordOfTheDay));

                  if (canPlayDailyWord == true) {
                    // A stored last-play time of 0 means the word of the day was never launched,
                    // so an explanation is shown first; after that the game starts directly.
                    final long lastWordOfTheDayLaunch = getPreferences().getLong(GameActivity.DAILY_WORD_LAST_PLAY_PREFERENCE_KEY, 0L);
                    if (lastWordOfTheDayLaunch == 0L) {
                      wotdDialog.setMessage(getString(R.string.Game_dialogMessage_wordOfTheDay));
                      wotdDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
                      {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          startActivity(new Intent(getApplicationContext(), GameActivity.class)
                              .putExtra(GameActivity.IS_DAILY_WORD, true));
                        }
                      });
                      wotdDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Notification_no), (DialogInterface.OnClickListener) null);
                      wotdDialog.show();
                    } else {
                      startActivity(new Intent(getApplicationContext(), GameActivity.class)
                          .putExtra(GameActivity.IS_DAILY_WORD, true));
                    }
                  } else {
                    // When the word is already done or unavailable, the user is offered the
                    // default level selection instead.
                    wotdDialog.setMessage(getString(R.string.Game_dialogMessage_wordOfTheDayAlreadyDone));
                    wotdDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialogButton_yes), new DialogInterface.OnClickListener()
                    {
                      @Override
                      public void onClick(DialogInterface dialog, int which)
                      {
                        startActivity(new Intent(getApplicationContext(), GameSelectionActivity.class)
                            .putExtra(BaseHangmanApplication.LEVELS_PACKAGE, HangmanLevel.LevelsPackage.Default));
                      }
                    });
                    wotdDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialogButton_no), (DialogInterface.OnClickListener) null);
                    wotdDialog.show();
                  }
                }
              });
            }

            // Dismisses the progress dialog on any failure before the default error handling,
            // otherwise the non-cancelable dialog would block the screen.
            @Override
            public Throwable onThrowable(Throwable throwable) {
              connectionDialog.dismiss();
              return super.onThrowable(throwable);
            }
          });
        } else {
          // Without a connection only an informative dialog is shown and no online check is
          // attempted.
          final HangmanAlertDialog wotdDialog = new HangmanAlertDialog(this, R.style.Theme_Dialog_Hangman);
          wotdDialog.setTitle(getString(R.string.Game_dialogTitle_wordOfTheDay));
          wotdDialog.setMessage(getString(R.string.connectivityProblem));
          wotdDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialogButton_ok), (DialogInterface.OnClickListener) null);
          wotdDialog.show();
        }
      }
      else if (viewPager.getCurrentItem() == 1)
      {
        startActivity(new Intent(getApplicationContext(), GameSelectionActivity.class)
            .putExtra(BaseHangmanApplication.LEVELS_PACKAGE, HangmanLevel.LevelsPackage.Default));
      }
      else if (HangmanServices.getInstance().flavorConfiguration.isPremiumLevelsEnabled() == true
              && viewPager.getCurrentItem() == 2)
      {
        startActivity(new Intent(getApplicationContext(), GameSelectionActivity.class)
            .putExtra(BaseHangmanApplication.LEVELS_PACKAGE, HangmanLevel.LevelsPackage.SecretBuilders));
      }
    }
    else if (view == store)
    {
      startActivity(new Intent(getApplicationContext(), StoreActivity.class));
    }
    else if (view == settings)
    {
      startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
    }
    else if (view == share)
    {
      HomeActivity.shareApp(this);
    }
    else if (view == about)
    {
      startActivity(new Intent(getApplicationContext(), AboutActivity.class));
    }
    else if (view == leaderboard) {
      startActivity(new Intent(getApplicationContext(), LeaderboardActivity.class));
    }
  }

  /**
   * Creates a new adapter over panelDatas, so pages are inflated again from the current panel
   * list.
   */
  private void updateViewPagerAdapter()
  {
    this.viewPager.setAdapter(new PagerAdapter()
    {
      @Override
      public boolean isViewFromObject(View view, Object object)
      {
        // instantiateItem returns the inflated view itself, so identity is enough to match a page
        // with its key.
        return view == object;
      }

      @Override
      public int getCount()
      {
        return panelDatas.size();
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position)
      {
        // Inflated without a parent and added to the container by hand, since the pager does not
        // add the view returned here.
        final View pagerElementView = getLayoutInflater().inflate(R.layout.home_panel, null);
        final PanelData panelData = panelDatas.get(position);
        ((ImageView) pagerElementView.findViewById(R.id.illustration)).setImageResource(panelData.illustrationImageResourceId);
        final TextView title = ((TextView) pagerElementView.findViewById(R.id.title));
        title.setTypeface(ResourcesCompat.getFont(
            getApplicationContext(), R.font.yanonekaffeesatz_bold));
        title.setText(panelData.title);
        final TextView text = ((TextView) pagerElementView.findViewById(R.id.text));
        text.setTypeface(ResourcesCompat.getFont(
            getApplicationContext(), R.font.yanonekaffeesatz_light));
        text.setText(panelData.text);
        container.addView(pagerElementView, 0);
        return pagerElementView;
      }

      // Removes exactly the view that instantiateItem returned for this position.
      @Override
      public void destroyItem(ViewGroup container, int position, Object view)
      {
        container.removeView((View) view);
      }
    });
  }

  /**
   * Hides the previous arrow on the first panel and the next arrow on the last: with three panels,
   * position 2 hides next, with two panels position 1 does. The button label follows the selected
   * panel.
   */
  private void updateSelection(int position)
  {
    previous.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
    next.setVisibility(position < panelDatas.size() - 1 ? View.VISIBLE : View.INVISIBLE);
    start.setText(panelDatas.get(position).startLabel);
  }

  private void savePlayer()
  {
    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
    {
      @Override
      protected void runGuarded() throws Exception
      {
        HangmanServices.getInstance().savePlayer(player);
      }
    });
  }

  /**
   * Returns false when the connectivity service is missing, no network is active, or the active
   * network is not connected.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager
        = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    return connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
  }

}
