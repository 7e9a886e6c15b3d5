/*
 * Shows one page per hangman level of a single levels package and lets the player start, unlock or
 * buy the level on the current page. The framework drives it in order: onRetrieveDisplayObjects
 * binds the views, onRetrieveBusinessObjects loads the player, the credit analytics and the level
 * list and picks a suggested index, onFulfillDisplayObjects installs the pager adapter and
 * listeners, and onSynchronizeDisplayObjects refreshes the credits block and the language icon.
 * hangmanLevelIndex and playerLanguage are shared state: updateSelection keeps the index in step
 * with the pager, and the play, achievement and leaderboard actions read it. Broadcasts about
 * credits, language, score and store purchases ask for a refresh and then jump back to the
 * suggested level.
 */
package com.jaldario.hangman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.app.HangmanAlertDialog;
import com.jaldario.hangman.app.HangmanProgressDialog;
import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.google.example.games.basegameutils.GameHelper;
import com.google.example.games.basegameutils.SmartBaseGameActivity;
import com.talvovel.app.dialog.SmartAlertDialog;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Activity whose business objects (player, credit analytics, level list) are loaded through the
 * framework's retrieval step, separate from the view binding step.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public final class GameSelectionActivity
    extends SmartAppCompatActivity<HangmanActivityAggregate>
    implements AppPublics.BroadcastListenerProvider, View.OnClickListener
{

  /**
   * Matched in onActivityResult; a RESULT_OK response reopens the achievement screen for the
   * current level.
   */
  private final static int GOOGLE_PLAY_GAMES_SIGNIN_ACHIEVEMENT_REQUEST_CODE = 0;

  /**
   * Matched in onActivityResult; a RESULT_OK response reopens the leaderboard screen for the
   * current level.
   */
  private final static int GOOGLE_PLAY_GAMES_SIGNIN_LOEADERBOARD_REQUEST_CODE = 1;

  /**
   * Read from the launching intent; every player query (language, suggested level, best score,
   * unlock state) is scoped by it.
   */
  private HangmanLevel.LevelsPackage levelsPackage;

  /**
   * Holds the last credits token broadcast; it is passed to the refresh and read by
   * onSynchronizeDisplayObjects to show the bonus.
   */
  private final HomeActivity.CreditsBonusHandler creditsBonusHandler = new HomeActivity.CreditsBonusHandler();

  private HomeActivity.MoreCreditsViewHolder moreCreditsViewHolder;

  /**
   * Its background is replaced by a cross-fade on each selection change.
   */
  private View rootView;

  /**
   * Hidden on the first page so the pager cannot be asked to go below position 0.
   */
  private View previous;

  /**
   * Hidden on the last page.
   */
  private View next;

  private ViewPager viewPager;

  private Button play;

  private ImageButton language;

  /**
   * Visible when the selected level is either locked or not available in the current language.
   */
  private View locked;

  private View share;

  private View achievement;

  private View leaderboard;

  private Player player;

  private Player.CreditAnalytics creditAnalytics;

  /**
   * Extra levels first, then default levels; a pager position is an index into this list.
   */
  private List<HangmanLevel> hangmanLevels;

  /**
   * Cached language; set once from the player when null, then only replaced by the language
   * broadcast branch, so a plain reload keeps it.
   */
  private String playerLanguage;

  /**
   * Index into hangmanLevels of the page on screen; updated only through updateSelection.
   */
  private int hangmanLevelIndex;

  @Override
  protected void onActivityResult(int requestCode, int responseCode, Intent data)
  {
    // Only the two sign-in request codes are handled here; a cancelled or failed sign-in does
    // nothing.
    switch (requestCode)
    {
      case GOOGLE_PLAY_GAMES_SIGNIN_ACHIEVEMENT_REQUEST_CODE:
      {
        if (Activity.RESULT_OK == responseCode)
        {
          startAchievement();
        }
        break;
      }
      case GOOGLE_PLAY_GAMES_SIGNIN_LOEADERBOARD_REQUEST_CODE:
      {
        if (Activity.RESULT_OK == responseCode)
        {
          startLeaderboard();
        }
        break;
      }
      default:
      {
        // Any other request code goes to the framework, which may own other results.
        super.onActivityResult(requestCode, responseCode, data);
      }
    }
  }

  /**
   * A new listener is built on each call; its filter and handler cover the same four kinds of
   * broadcast.
   */
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.BroadcastListener()
    {

      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        // Adds the actions used by credits tokens, so purchases made here or on the credits screen
        // both reach onReceive.
        HangmanApplication.getTokenKeeper().appendTo(intentFilter, new BaseHangmanApplication.TokenKind[] { new MoreCreditsActivity.CreditsTokenKind() });
        intentFilter.addAction(BaseHangmanApplication.LANGUAGE_CHANGED_ACTION);
        intentFilter.addAction(BaseHangmanApplication.SCORE_CHANGED_ACTION);
        intentFilter.addAction(StoreActivity.STORE_ACTION);
        return intentFilter;
      }

      public void onReceive(Intent broadcastedIntent)
      {
        // Credits broadcast: the intent is kept in creditsBonusHandler, which is then handed to
        // the refresh in the slot the other branches fill with a Runnable.
        if (HangmanApplication.getTokenKeeper().belongsTo(broadcastedIntent, new BaseHangmanApplication.TokenKind[] { new MoreCreditsActivity.CreditsTokenKind() }) == true)
        {
          creditsBonusHandler.set(broadcastedIntent);
          refreshBusinessObjectsAndDisplay(false, creditsBonusHandler, false);
        }
        else if (BaseHangmanApplication.LANGUAGE_CHANGED_ACTION.equals(broadcastedIntent.getAction()))
        {
          final boolean languageChanged;
          // Compares the cached language with the player's current one. Example: cached "en",
          // player now "fr", so the cache becomes "fr" and languageChanged is true; if both are
          // "fr" the flag is false and only the selection is redone.
          if (playerLanguage == null || playerLanguage.equals(player.getLanguage(levelsPackage)) == false)
          {
            playerLanguage = player.getLanguage(levelsPackage);
            languageChanged = true;
          }
          else
          {
            languageChanged = false;
          }
          refreshBusinessObjectsAndDisplay(true, new Runnable()
          {

            public void run()
            {
              // Panels show scores for one language, so they are rebuilt only when it differs.
              if (languageChanged)
              {
                updateViewPagerAdapter();
              }
              // Runs after the reload, when hangmanLevels is a new list. updateSelection is called
              // directly because setCurrentItem to the page already shown fires no page-selected
              // event, and the lock, arrows and background must still be refreshed.
              final int previousIndex = HangmanLevel.getSuggestedLevelIndex(hangmanLevels, player.getSuggestedLevel(levelsPackage, playerLanguage));
              viewPager.setCurrentItem(previousIndex);
              updateSelection(previousIndex);
            }
          }, false);
        }
        else if (BaseHangmanApplication.SCORE_CHANGED_ACTION.equals(broadcastedIntent.getAction()) || StoreActivity.STORE_ACTION.equals(broadcastedIntent.getAction()))
        {
          // Score or purchase changes can alter best scores and unlocked levels shown on every
          // panel, so the adapter is always rebuilt before jumping to the suggested level.
          refreshBusinessObjectsAndDisplay(true, new Runnable()
          {

            public void run()
            {
              updateViewPagerAdapter();
              final int previousIndex = HangmanLevel.getSuggestedLevelIndex(hangmanLevels, player.getSuggestedLevel(levelsPackage, playerLanguage));
              viewPager.setCurrentItem(previousIndex);
              updateSelection(previousIndex);
            }
          }, false);
        }
      }
    };
  }

  public void onRetrieveDisplayObjects()
  {
    // Must run before any findViewById below, which look up views in this layout.
    setContentView(R.layout.game_selection);
    levelsPackage = (HangmanLevel.LevelsPackage) getIntent().getSerializableExtra(BaseHangmanApplication.LEVELS_PACKAGE);
    rootView = findViewById(R.id.rootView);
    // Gives the first updateSelection a plain drawable to fade from.
    rootView.setBackgroundResource(R.drawable.background);
    moreCreditsViewHolder = new HomeActivity.MoreCreditsViewHolder(this, findViewById(R.id.moreCreditsBlock));
    previous = findViewById(R.id.previous);
    next = findViewById(R.id.next);
    viewPager = (ViewPager) findViewById(R.id.viewPager);
    play = (Button) findViewById(R.id.play);
    play.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.BoldTypeface));
    locked = findViewById(R.id.locked);
    share = findViewById(R.id.share);
    language = (ImageButton) findViewById(R.id.language);
    achievement = findViewById(R.id.achievement);
    // INVISIBLE rather than GONE, so the button keeps its layout space when Play services are
    // missing.
    achievement.setVisibility(SmartBaseGameActivity.isGooglePlayServicesAvailable(getApplicationContext()) == true ? View.VISIBLE : View.INVISIBLE);
    leaderboard = findViewById(R.id.leaderboard);
    leaderboard.setVisibility(SmartBaseGameActivity.isGooglePlayServicesAvailable(getApplicationContext()) == true ? View.VISIBLE : View.INVISIBLE);
  }

  /**
   * Cache failures are rethrown as BusinessObjectUnavailableException so the framework's
   * unavailable path handles them instead of a half-loaded screen.
   */
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
      creditAnalytics = HangmanServices.getInstance().getCreditAnalytics(player.id);
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    // Later changes come only from the language broadcast branch.
    if (playerLanguage == null)
    {
      playerLanguage = player.getLanguage(levelsPackage);
    }
    final List<HangmanLevel> defaultLevels = HangmanServices.getInstance().getDefaultLevels(levelsPackage);
    final List<HangmanLevel> extraLevels = HangmanServices.getInstance().getExtraLevels(levelsPackage);
    // A fresh list is built on each load. Example: 2 extra and 5 default levels give pages 0 to 1
    // for the extras and 2 to 6 for the defaults.
    hangmanLevels = new ArrayList<HangmanLevel>();
    for (HangmanLevel extraHangmanLevel : extraLevels)
    {
      hangmanLevels.add(extraHangmanLevel);
    }
    hangmanLevels.addAll(defaultLevels);
    // Suggested level for the cached language, turned into a position in the combined list.
    hangmanLevelIndex = HangmanLevel.getSuggestedLevelIndex(hangmanLevels, player.getSuggestedLevel(levelsPackage, playerLanguage));
  }

  public void onFulfillDisplayObjects()
  {
    // The adapter must be set before setCurrentItem, because ViewPager clamps the item to the
    // adapter's page count.
    updateViewPagerAdapter();
    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
    {
      @Override
      public void onPageSelected(int position)
      {
        updateSelection(position);
      }
    });
    // Moving to a different page fires onPageSelected, which calls updateSelection.
    viewPager.setCurrentItem(hangmanLevelIndex);
    if (viewPager.getCurrentItem() == 0)
    {
      // In that case, the scroll won't be called
      updateSelection(hangmanLevelIndex);
    }
    moreCreditsViewHolder.setOnClickListener(null);
    previous.setOnClickListener(this);
    next.setOnClickListener(this);
    play.setOnClickListener(this);
    share.setOnClickListener(this);
    language.setOnClickListener(this);
    achievement.setOnClickListener(this);
    leaderboard.setOnClickListener(this);
    // The sign-in proposal is only considered when Play services exist and the settings do not
    // record a sign-in.
    if (SmartBaseGameActivity.isGooglePlayServicesAvailable(getApplicationContext()) == true)
    {
      final boolean isSignedIn = SettingsActivity.isSignedInToGooglePlayGameServices(getPreferences());
      if (isSignedIn == false)
      {
        // The count is read before it is incremented, so with counts 0, 3, 6 the proposal can show
        // on the 1st, 4th, 7th opening while not signed in. It also needs the stop flag off and
        // GameHelper reporting no sign-in.
        final long gameSelectionOpenedCount = getPreferences().getLong("gameSelectionOpenedCount", 0L);
        getPreferences().edit().putLong("gameSelectionOpenedCount", gameSelectionOpenedCount + 1).apply();
        if (gameSelectionOpenedCount %3 == 0 && getPreferences().getBoolean("stopProposingGooglePlusSignIn", false) == false && GameHelper.getInstance()
            .isSignedIn() == false)
        {
          final SmartAlertDialog dialog = new HangmanAlertDialog(this, R.style.Theme_Dialog_Hangman);
          dialog.setMessage(getString(R.string.GameSelection_dialogMessage_googlePlayGamesSigninProposal));
          dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              // Opens the Play Games activity with the "submitAllAction" action, then closes the
              // dialog.
              startActivity(new Intent(getApplicationContext(), GooglePlayGameServicesActivity.class).setAction("submitAllAction"));
              dialog.dismiss();
            }
          });
          // Null listener: the negative button only closes the dialog.
          dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), (DialogInterface.OnClickListener) null);
          final View view = getLayoutInflater().inflate(R.layout.game_dialog_stop_asking, null);
          final CheckBox stopAsking = (CheckBox) view.findViewById(R.id.stopAsking);
          // The stop flag follows the checkbox on each toggle, so unchecking before closing turns
          // the proposals back on.
          stopAsking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
          {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
              getPreferences().edit().putBoolean("stopProposingGooglePlusSignIn", isChecked).commit();
            }
          });
          dialog.setView(view);
          dialog.show();
        }
      }
    }
  }

  public void onSynchronizeDisplayObjects()
  {
    // Pushes the player's credit count and the held bonus to the credits block, then the language
    // icon.
    moreCreditsViewHolder.onSynchronizeDisplayObjects(player.getCredits(), creditsBonusHandler.get());
    updateLanguage();
  }

  /**
   * Views are told apart by identity against the fields bound in onRetrieveDisplayObjects.
   */
  public void onClick(View viewThatHasBeenClicked)
  {
    if (viewThatHasBeenClicked == play)
    {
      final HangmanLevel hangmanLevel = hangmanLevels.get(hangmanLevelIndex);
      final boolean isExtraLevel = hangmanLevel instanceof HangmanLevel.ExtraHangmanLevel;
      final String language = playerLanguage;
      final boolean isHangmanLevelAvailable = hangmanLevel.isAvailable(language);
      // && binds tighter than ||: unlocked when the level is an extra level and credits are
      // disabled, or when the player unlocked this level in this language.
      final boolean isLevelUnlocked = isExtraLevel == true && HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == false || player.isUnlocked(levelsPackage, language, hangmanLevel.level);
      // With the Christmas flavor the last page does not start a game; the positive button opens a
      // store page through ACTION_VIEW.
      if (hangmanLevelIndex == hangmanLevels.size() - 1 && HangmanServices.getInstance().flavorConfiguration.isChristmasFlavor() == true)
      {
        final SmartAlertDialog dialog = new HangmanAlertDialog(this, R.style.Theme_Dialog_Hangman);
        dialog.setMessage(getString(R.string.GameSelection_dialogMessage_virtualLevelChristmas));
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new SmartCommands.GuardedDialogInterfaceClickListener(this)
        {

          @Override
          protected void runGuarded(DialogInterface dialog, int which)
          {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.jaldario.hangman")));
            dialog.dismiss();
          }

        });
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
      }
      else if (isLevelUnlocked == true && isHangmanLevelAvailable)
      {
        // Records the chosen level, saves the player in a background command, and starts the game
        // with the package and the level's theme.
        player.setLevel(levelsPackage, playerLanguage, hangmanLevel.level);
        SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
        {

          @Override
          protected void runGuarded() throws Exception
          {
            HangmanServices.getInstance().savePlayer(player);
          }
        });
        startActivity(new Intent(getApplicationContext(), GameActivity.class)
            .putExtra(BaseHangmanApplication.LEVELS_PACKAGE, levelsPackage).putExtra(GameActivity.THEME_ID, hangmanLevel.themeId));
      }
      else if (isHangmanLevelAvailable == false)
      {
        Toast.makeText(this, getString(R.string.GameSelection_toast_notAvailableInLanguage), Toast.LENGTH_LONG).show();
      }
      // Unlockable
      else if (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == true && (isExtraLevel == true || player.isUnlocked(levelsPackage, playerLanguage, hangmanLevel.level - 1) == true))
      {
        // Extra levels cost a fixed amount from resources (a premium amount for SecretBuilders);
        // default levels get a cost computed from the best score on the previous level.
        final int creditCost;
        if (isExtraLevel == true)
        {
          if (levelsPackage == HangmanLevel.LevelsPackage.SecretBuilders)
          {
            creditCost = getResources().getInteger(R.integer.Store_premiumContentThemeCreditsCost);
          }
          else
          {
            creditCost = getResources().getInteger(R.integer.Store_themeCreditsCost);
          }
        }
        else
        {
          creditCost = hangmanLevel.computeCreditsToUnlock(player.getBestScore(levelsPackage, playerLanguage, hangmanLevel.level - 1));
        }
        // Built here but shown only from the positive button, once the player has enough credits.
        final ProgressDialog progressDialog = new HangmanProgressDialog(this, R.style.Theme_Dialog_Hangman);
        progressDialog.setMessage(getString(R.string.Store_dialogMessage_purchasingItem));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        final SmartAlertDialog confirmationDialog = new HangmanAlertDialog(this, R.style.Theme_Dialog_Hangman);
        // Extra levels quote only the cost; default levels also quote the minimum score and level
        // number needed.
        confirmationDialog.setMessage(isExtraLevel == true ? getString(R.string.GameSelection_dialogMessage_getExtraLevel, creditCost) : getString(
            R.string.GameSelection_dialogMessage_unlockLevel, hangmanLevel.minimumScore, hangmanLevel.level, creditCost));
        confirmationDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new SmartCommands.GuardedDialogInterfaceClickListener(this)
        {
          @Override
          protected void runGuarded(DialogInterface dialog, int which) throws Exception
          {
            // Example: 10 credits against a cost of 20 opens the credits screen; 30 credits goes
            // on to the purchase below.
            if (player.getCredits() < creditCost)
            {
              // Let's redirect to the "more credits" screen
              startActivity(new Intent(getApplicationContext(), MoreCreditsActivity.class));
              dialog.dismiss();
            }
            else
            {
              // Posted to the UI thread so the progress dialog is displayed whatever thread the
              // guarded listener runs on.
              runOnUiThread(new Runnable()
              {
                public void run()
                {
                  progressDialog.show();
                }
              });
              try
              {
                // Order: spend credits, unlock, announce the unlock, record the negative amount,
                // broadcast the credits token (caught by this screen's own listener, which
                // refreshes the credits block), announce the store change (which rebuilds the
                // panels), save in the background, then log the events.
                player.expenseCredits(creditCost, null);
                final String language = playerLanguage;
                player.unlockLevel(levelsPackage, language, hangmanLevel, true, true);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BaseHangmanApplication.UNLOCKED_LEVEL_ACTION));
                creditAnalytics.onCreditPurchased(-creditCost);
                HangmanApplication.getTokenKeeper().rememberTokenAndBroadcast(new MoreCreditsActivity.CreditsTokenKind(-creditCost));
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(StoreActivity.STORE_ACTION));
                SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
                {
                  @Override
                  protected void runGuarded() throws Exception
                  {
                    HangmanServices.getInstance().savePlayer(player);
                    HangmanServices.getInstance().saveCreditAnalytics(creditAnalytics);
                  }
                });
                getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), "ThemeCreditsPurchased", null);
                // A second event carries the level number, giving one count per level on top of
                // the total.
                getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), "ThemeCreditsPurchased" + Integer.toString(hangmanLevel.level), null);
                dialog.dismiss();
              }
              finally
              {
                // Runs even when a step throws, so the progress dialog never stays on screen; the
                // exception still leaves runGuarded.
                progressDialog.dismiss();
              }
            }
          }
        });
        confirmationDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        confirmationDialog.show();
      }
      else
      {
        // Locked, not purchasable and available: tells the player the minimum score and level
        // required.
        Toast.makeText(this, getString(R.string.GameSelection_toast_insufficientScore, hangmanLevel.minimumScore, hangmanLevel.level), Toast.LENGTH_LONG).show();
      }
    }
    else if (viewThatHasBeenClicked == share)
    {
      HomeActivity.shareApp(this);
    }
    else if (viewThatHasBeenClicked == language)
    {
      // Once the language dialog completes, the choice is logged and the player saved in a
      // background command.
      HangmanApplication.showLanguageDialog(this, player, levelsPackage, new Runnable()
      {
        public void run()
        {
          SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
          {

            @Override
            protected void runGuarded() throws Exception
            {
              getAggregate().getAnalyticsSender().logEvent(GameSelectionActivity.this, "ChangeGameLanguage");
              HangmanServices.getInstance().savePlayer(player);
            }
          });
        }
      });
    }
    else if (viewThatHasBeenClicked == achievement)
    {
      getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.AchievementsClicked.toString());
      startAchievement();
    }
    else if (viewThatHasBeenClicked == leaderboard)
    {
      getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.LeaderboardClicked.toString());
      startLeaderboard();
    }
    else if (viewThatHasBeenClicked == previous)
    {
      // ViewPager clamps the target, and the arrow is hidden on the first page anyway.
      viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
    }
    else if (viewThatHasBeenClicked == next)
    {
      viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
    }
  }

  /**
   * A new adapter rebuilds every panel from the current hangmanLevels, playerLanguage and player
   * scores.
   */
  private void updateViewPagerAdapter()
  {
    viewPager.setAdapter(new PagerAdapter()
    {

      public int getCount()
      {
        return hangmanLevels.size();
      }

      @Override
      public Object instantiateItem(ViewGroup container, int position)
      {
        // Each page is a freshly inflated view returned as its own key, which is why
        // isViewFromObject compares by identity and destroyItem removes that view.
        final View view = getLayoutInflater().inflate(R.layout.game_selection_panel, null);
        final HangmanLevel hangmanLevel = hangmanLevels.get(position);
        final TextView level = (TextView) view.findViewById(R.id.level);
        level.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.BoldTypeface));
        // SecretBuilders panels use premium theme labels picked by themeOrdinal; the others show
        // either the extra label or level + 1, so level 0 reads as 1.
        if (levelsPackage == HangmanLevel.LevelsPackage.SecretBuilders)
        {
          level.setText(getResources().getStringArray(R.array.GameSelection_premiumContentThemeLabels)[hangmanLevel.themeOrdinal]
              .toUpperCase(Locale.getDefault()));
        }
        else
        {
          level
              .setText(hangmanLevel instanceof HangmanLevel.ExtraHangmanLevel ? getString(R.string.GameSelection_extraLevel) : getString(R.string.GameSelection_defaultLevel, hangmanLevel.level + 1));
        }
        final TextView wordLength = (TextView) view.findViewById(R.id.wordsLength);
        final ImageView illustration = (ImageView) view.findViewById(R.id.illustration);
        if (levelsPackage == HangmanLevel.LevelsPackage.SecretBuilders)
        {
          wordLength.setVisibility(View.GONE);
        }
        else
        {
          wordLength.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.LightTypeface));
          // The same ordinal picks entries from two parallel arrays, the word type and the word
          // length.
          final int wordLengthIndex = hangmanLevel.wordsLength.ordinal();
          wordLength.setText(getString(R.string.GameSelection_wordLength, getResources().getStringArray(R.array.GameSelection_wordTypes)[wordLengthIndex],
              getResources().getStringArray(R.array.Home_themeLabels)[hangmanLevel.themeOrdinal].toUpperCase(Locale.getDefault()),
              getResources().getStringArray(R.array.GameSelection_wordLenghts)[wordLengthIndex]));
          wordLength.setVisibility(View.VISIBLE);
          // The illustration is hidden for non-SecretBuilders packages and left as inflated for
          // SecretBuilders.
          illustration.setVisibility(View.GONE);
        }
        final TextView score = (TextView) view.findViewById(R.id.score);
        score.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.RegularTypeface));
        // Best score for this level in the cached language.
        score.setText(getString(R.string.GameSelection_score, player.getBestScore(levelsPackage, playerLanguage, hangmanLevel.level)));
        container.addView(view, 0);
        return view;
      }

      @Override
      public void destroyItem(ViewGroup container, int position, Object object)
      {
        container.removeView((View) object);
      }

      public boolean isViewFromObject(View view, Object object)
      {
        return view == object;
      }
    });
  }

  /**
   * Stores the index first, since play, achievement and leaderboard read it.
   */
  private void updateSelection(int selectedHangmanLevelIndex)
  {
    hangmanLevelIndex = selectedHangmanLevelIndex;
    final HangmanLevel hangmanLevel = hangmanLevels.get(selectedHangmanLevelIndex);
    final String language = playerLanguage;
    // Same unlock rule as the play button; here it is combined with availability to decide the
    // gray filter and the lock overlay.
    final boolean isLevelUnlocked = hangmanLevel instanceof HangmanLevel.ExtraHangmanLevel && HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == false || player.isUnlocked(levelsPackage, language,
        hangmanLevel.level);
    final boolean isAvailable = isLevelUnlocked && hangmanLevel.isAvailable(language);
    try
    {
      final Drawable background = getResources().getDrawable(HangmanApplication.getTheme(getApplicationContext(), levelsPackage, hangmanLevel.themeId).sceneBackgroundResource);
      final ColorMatrix colorMatrix = new ColorMatrix();
      // Zero saturation turns the scene gray for a level that is not playable; a null filter keeps
      // its colors.
      colorMatrix.setSaturation(0);
      background.setColorFilter(isAvailable == true ? null : new ColorMatrixColorFilter(colorMatrix));
      Drawable otherLayer = null;
      // After the first selection the background is a TransitionDrawable, a LayerDrawable whose
      // layer 1 is the last target. Reusing that layer keeps transitions from nesting. Example:
      // going from page 2 to 3 turns [bg1, bg2] into [bg2, bg3].
      if (rootView.getBackground() instanceof LayerDrawable && ((LayerDrawable) (rootView.getBackground())).getNumberOfLayers() >= 2)
      {
        otherLayer = ((LayerDrawable) (rootView.getBackground())).getDrawable(1);
      }
      final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] { otherLayer == null ? rootView.getBackground() : otherLayer, background });
      transitionDrawable.setDither(true);
      transitionDrawable.setCrossFadeEnabled(true);
      rootView.setBackgroundDrawable(transitionDrawable);
      transitionDrawable.startTransition(getResources().getInteger(R.integer.GameSelection_panelTransitionDurationInMilliseconds));
    }
    catch (OutOfMemoryError error)
    {
      // The background transition is skipped when memory runs out
    }
    // The lock overlay and both arrows are still updated when the background step is skipped.
    locked.setVisibility(isAvailable == true ? View.INVISIBLE : View.VISIBLE);
    previous.setVisibility(selectedHangmanLevelIndex > 0 ? View.VISIBLE : View.INVISIBLE);
    next.setVisibility(selectedHangmanLevelIndex < hangmanLevels.size() - 1 ? View.VISIBLE : View.INVISIBLE);
  }

  private void updateLanguage()
  {
    // Entries 1 and 2 of the language values map to the French and Spanish icons; any other value,
    // null included, shows the English icon.
    final String[] languages = getResources().getStringArray(R.array.Home_languagesValues);
    final int languageDrawableId;
    if (languages[1].equals(playerLanguage))
    {
      languageDrawableId = R.drawable.ic_french;
    }
    else if (languages[2].equals(playerLanguage))
    {
      languageDrawableId = R.drawable.ic_spanish;
    }
    else
    {
      languageDrawableId = R.drawable.ic_english;
    }
    language.setImageResource(languageDrawableId);
  }

  /**
   * Opens the Play Games activity for the selected level, passing its
   * googlePlayGameServicesLeaderboardId under ACHIEVEMENT_ID.
   */
  private void startAchievement()
  {
    final HangmanLevel hangmanLevel = hangmanLevels.get(hangmanLevelIndex);
    startActivity(new Intent(getApplicationContext(), GooglePlayGameServicesActivity.class).
        putExtra(GooglePlayGameServicesActivity.ACHIEVEMENT_ID, hangmanLevel.googlePlayGameServicesLeaderboardId));
  }

  /**
   * Opens the Play Games activity for the selected level, passing its
   * googlePlayGameServicesLeaderboardId under LEADERBOARD_ID.
   */
  private void startLeaderboard()
  {
    final HangmanLevel hangmanLevel = hangmanLevels.get(hangmanLevelIndex);
    startActivity(new Intent(getApplicationContext(), GooglePlayGameServicesActivity.class).
        putExtra(GooglePlayGameServicesActivity.LEADERBOARD_ID, hangmanLevel.googlePlayGameServicesLeaderboardId));
  }
}
