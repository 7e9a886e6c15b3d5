/*
 * Runs one hangman session. It builds a themed on-screen keyboard, eight letter slots and an
 * options bar, then loads the player, the candidate words and any saved Referee. After that it
 * redraws letters, scores, hints and the end-of-word panels in answer to the Referee's callbacks.
 * The IS_DAILY_WORD extra picks the mode: a levelled game whose score, won and lost words and
 * unlocks are written to the Player, or a timed word of the day whose result is sent online.
 * Display retrieval, business retrieval and onFulfillDisplayObjects must run in that order,
 * because finalizeSetup starts or resumes the Referee only once views and listeners exist.
 * Credits, resurrection, hints and the daily gift go through dialogs, rewarded-video results and
 * background save commands.
 */
package com.jaldario.hangman;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.app.HangmanAdInterceptor;
import com.jaldario.hangman.app.HangmanAlertDialog;
import com.jaldario.hangman.bo.DailyWord;
import com.jaldario.hangman.bo.DailyWordResult;
import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.HangmanTheme;
import com.jaldario.hangman.bo.HangmanWord;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.bo.Referee;
import com.jaldario.hangman.firebase.FirebaseWrapper;
import com.jaldario.hangman.receiver.GooglePlayGameServicesScoreReceiver;
import com.jaldario.hangman.util.TimerRunnable;
import com.jaldario.hangman.ws.HangmanOnlineServices;
import com.jaldario.hangman.ws.HangmanServices;
import com.android.vending.billing.Base64;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.talvovel.app.dialog.SmartAlertDialog;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.animation.SimpleAnimationListener;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.app.Smartable;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;
import com.talvovel.droid4me.widget.SmartLinearLayout;
import com.talvovel.droid4me.widget.SmartRelativeLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Business objects are retrieved asynchronously, as the annotation states. The four implemented
 * interfaces make this activity the broadcast provider, the credits listener, the click listener
 * for keys and buttons, and the listener of the daily-word clock.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public final class GameActivity
    extends SmartAppCompatActivity<HangmanActivityAggregate>
    implements AppPublics.BroadcastListenerProvider, Player.OnCreditsListener, View.OnClickListener, TimerRunnable.Listener
{

  /**
   * Boolean intent extra. When true, the screen plays the word of the day with a running timer and
   * a random default theme, and it hides the score and option blocks.
   */
  public static final String IS_DAILY_WORD = "isDailyWord";

  /**
   * Local broadcast action that makes the activity finish. In daily-word mode it first stores the
   * play time under DAILY_WORD_LAST_PLAY_PREFERENCE_KEY.
   */
  public static final String CLOSE_GAME_ACTIVITY_ACTION = "closeGameActivityAction";

  /**
   * Preference holding the System.currentTimeMillis() of the last daily-word play. It is written
   * on the close broadcast, on game over and on a confirmed back-press exit.
   */
  public static final String DAILY_WORD_LAST_PLAY_PREFERENCE_KEY = "dailyWordLastPlay";

  /**
   * Preference set to true once the player presses OK on the word-of-the-day explanation, so that
   * dialog appears until it has been acknowledged once.
   */
  public static final String DAILY_WORD_TUTORIAL_PREFERENCE_KEY = "dailyWordTutorial";

  /**
   * Reads the sound flag from the given preferences. It defaults to true when the key has never
   * been written.
   */
  public static boolean isSoundOn(SharedPreferences preferences)
  {
    return preferences.getBoolean(SOUND_ON_PREFERENCE_KEY, true);
  }

  /**
   * Maps a language value to its short code through two resource arrays that must share their
   * order. For example, if currentLanguage equals the third entry of Home_languagesValues, the
   * third entry of Game_shortLanguagesValues is returned, upper- or lower-cased. It returns null
   * when nothing matches, and also for a null currentLanguage, since equals(null) is false.
   */
  public static String getShortLanguage(Resources resources, String currentLanguage, boolean upperCase)
  {
    final String[] shortLanguages = resources.getStringArray(R.array.Game_shortLanguagesValues);
    final String[] languages = resources.getStringArray(R.array.Home_languagesValues);
    for (int i = 0; i < languages.length; i++)
    {
      if (languages[i].equals(currentLanguage))
      {
        return upperCase ? shortLanguages[i].toUpperCase() : shortLanguages[i].toLowerCase();
      }
    }
    return null;
  }

  /**
   * Intent extra naming the theme. A missing value falls back to the "businessman" id, and
   * daily-word games ignore it and pick a random default theme.
   */
  public static final String THEME_ID = "themeId";

  /**
   * Period of the daily-word timer in milliseconds. It is also the delay before onStart posts the
   * first tick.
   */
  private static final long DAILY_WORD_TIMER_TICK_DELAY = 1000;

  /**
   * Counter of non-daily games started without a free hint that has a definition. It is
   * incremented before being read, so the counts 1 to 5 get the definition shown at no cost and
   * the count 6 adds the hints explanation dialog.
   */
  private static final String STARTED_GAMES_WITH_OFFERED_HINT_COUNT_PREFERENCE_KEY = "startedGameWithOfferedHintCount";

  /**
   * Timestamp written by each finalizeSetup. Its day of year, compared with today's, decides
   * whether the daily credits gift is offered.
   */
  private static final String LAST_STARTED_GAME_TIMESTAMP_PREFERENCE_KEY = "lastStartedGameTimestamp";

  /**
   * Key under which a tap on the sound button stores the new sound state in this activity's
   * preferences.
   */
  private static final String SOUND_ON_PREFERENCE_KEY = "soundOn";

  /**
   * Key of the options-bar lock state. It is read with a default of true in
   * onRetrieveBusinessObjects and committed on each toggle.
   */
  private static final String OPTIONS_LOCKED_PREFERENCE_KEY = "optionsLocked";

  /**
   * Tag of the extra keyboard key. onClick sends a key with this tag to showOptionsDialog instead
   * of Referee.onLetter.
   */
  private static final String HINT_LETTER = " ";

  /**
   * Request code for the rewarded video that resurrects a lost word. Its result is handled in
   * onActivityResult.
   */
  private static final int RESURRECT_REQUEST_CODE = 1;

  /**
   * Request code for the daily rewarded video. The number of credits it grants comes back in the
   * REWARDED_CREDITS extra.
   */
  private static final int DAILY_CREDITS_REQUEST_CODE = 0;

  /**
   * Theme chosen in onRetrieveDisplayObjects. It supplies the sound prefix, the letter rendering
   * and the resource names that ThemeManager resolves.
   */
  private HangmanTheme hangmanTheme;

  private ThemeManager themeManager;

  private TextView language;

  private TextView timerText;

  private Button next;

  private View lettersWrapperBlock;

  private View lostBlock;

  private TextView lostText;

  private View rightBlock;

  private View levelBlock;

  private TextView level;

  private TextView goal;

  private View goalBlock;

  private View highScoreBlock;

  private View currentScoreBlock;

  private TextView highScore;

  private TextView currentScore;

  private TextView scoreBonus;

  private HomeActivity.MoreCreditsViewHolder moreCreditsViewHolder;

  private SmartLinearLayout unveiledLettersBlock;

  private TextView text;

  private View timerBlock;

  /**
   * Eight slots for the word being guessed. They are indexed by the letter positions the Referee
   * reports to onSuccess and onLost.
   */
  private UnveiledLetter[] unveiledLetters;

  private ImageButton sound;

  /**
   * Clickable keyboard views in creation order, one for each letter plus the final joker key.
   * onFulfillDisplayObjects attaches this activity as click listener to each of them.
   */
  private View[] keyboardKeys;

  private Referee referee;

  private ImageView piece;

  private TextView pieceText;

  private ImageButton hintToggle;

  private TextView hint;

  private View additionalAttempt;

  private OptionsHandler optionsHandler;

  private View usedOptionsBlock;

  private View optionsBlock;

  private ImageButton lockOptions;

  private View pieceCenter;

  private View headerBlock;

  /**
   * Maps each upper-cased letter to its key views, so that the Referee's onLetter callback can
   * disable the key that was just played.
   */
  private HashMap<String, UnveiledLetter> keyboardLetters;

  /**
   * Lock state of the options bar. While it is locked, tapping an option icon toggles its
   * explanation instead of using the option.
   */
  private boolean optionsLocked = true;

  // the data

  private Animation zoomInAndOutAnimation;

  /**
   * Assigned only for daily-word games. It is posted on the handler in onStart and its callbacks
   * are removed on game over and in onDestroy.
   */
  private TimerRunnable dailyWordTimer;

  private Player player;

  private Player.PlayerAnalytics playerAnalytics;

  private Player.CreditAnalytics creditAnalytics;

  /**
   * Zero-based index of the level inside levelsPackage. Displays and event names add one to it,
   * for example the GameStart event suffix.
   */
  private int playerLevel;

  private String playerLanguage;

  private HangmanLevel.LevelsPackage levelsPackage;

  private List<HangmanLevel> hangmanLevels;

  /**
   * Candidate words. In daily-word mode it holds zero or one entry built from the online
   * DailyWord, and it is not assigned when no Firebase user is signed in.
   */
  private List<HangmanWord> words;

  private DailyWord dailyWord;

  /**
   * Read from the IS_DAILY_WORD extra at display retrieval. Almost every callback checks it to
   * split the two modes.
   */
  private boolean isDailyWord;

  /**
   * Outcome of the daily word, set in onWon and onLost. The game-over dialog and the result sent
   * online both read it.
   */
  private boolean isDailyWordWon;

  /**
   * Dialog style resource id, resolved by name from the theme. It is 0 when no style has that
   * name.
   */
  private int theme;

  /**
   * The activity itself, used for dialogs because they need an activity context.
   * smartContextWrapper holds the application context, which is used for resources, assets and
   * theme lookups.
   */
  private Context smartDialogContextWrapper;

  private Context smartContextWrapper;

  /**
   * Limits the video resurrection offer. It is set when the offer is shown, so the next loss goes
   * to the credits dialog, and it is cleared when that dialog is declined.
   */
  private boolean hasAttemptedResurrectionViaVideo;

  /**
   * Set once the resurrection video returns RESULT_OK. While it is true, the video offer is not
   * made again.
   */
  private boolean hasResurrectedViaVideo;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Routes the results of the two rewarded-video launches. Any other request code goes to the
    // superclass.
    switch (requestCode)
    {
      case (RESURRECT_REQUEST_CODE):
        // Only a completed video resurrects. The null checks skip the work when business objects
        // were never retrieved.
        if (RESULT_OK == resultCode)
        {
          hasResurrectedViaVideo = true;
          if (referee != null && player != null && playerAnalytics != null)
          {
            // resurrect returns the runnable that restarts play. It runs last, after the restored
            // score has been stored, broadcast and shown and the word has been recorded as lost.
            final Runnable onStartRunnable = referee.resurrect();
            player.setScore(levelsPackage, playerLanguage, playerLevel, referee.getScore());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BaseHangmanApplication.SCORE_CHANGED_ACTION));
            player.addLostWord(levelsPackage, playerLevel, playerLanguage, words, referee.getWord().word);
            currentScore.setText(Long.toString(referee.getScore()));
            onStartRunnable.run();

            logAnalyticsEvent(Player.AnalyticsEvent.GameResurrection);
            // Saves the player and the analytics off the UI thread through a guarded command.
            savePlayerAndAnalytics(true);
          }
        }
        break;
      case (DAILY_CREDITS_REQUEST_CODE):
        if (RESULT_OK == resultCode)
        {
          // Credits granted by the rewarded activity, or 0 when the extra is absent. The dialog
          // only reports the amount.
          int bonus = data.getIntExtra(RewardedActivity.REWARDED_CREDITS, 0);
          final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
          alertDialog.setMessage(getString(R.string.Game_dialogMessage_videoObtainedCredits, bonus));
          alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
          alertDialog.show();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // A new listener is built on each call. It subscribes to credit tokens, the unlimited-hints
    // action and CLOSE_GAME_ACTIVITY_ACTION.
    return new AppPublics.BroadcastListener()
    {
      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        // Adds the credit token actions kept by the token keeper, so credit changes made elsewhere
        // reach this screen.
        HangmanApplication.getTokenKeeper().appendTo(intentFilter, new BaseHangmanApplication.TokenKind[] { new MoreCreditsActivity.CreditsTokenKind() });
        intentFilter.addAction("unlimitedHintsAction");
        intentFilter.addAction(CLOSE_GAME_ACTIVITY_ACTION);
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        // A credit token redraws the credit counter, animated with the bonus the token carries.
        if (HangmanApplication.getTokenKeeper().belongsTo(intent, new BaseHangmanApplication.TokenKind[] { new MoreCreditsActivity.CreditsTokenKind() }) == true)
        {
          final HomeActivity.CreditsBonusHandler bonusHandler = new HomeActivity.CreditsBonusHandler();
          bonusHandler.set(intent);
          moreCreditsViewHolder.onSynchronizeDisplayObjects(player.getCredits(), bonusHandler.get());
        }
        else if ("unlimitedHintsAction".equals(intent.getAction()))
        {
          // Switches to unlimited hints unless the word already had a free hint with a definition.
          // It then rebuilds the options so that the hint option reflects the change.
          if (referee != null && referee.isHintFreelyAvailableAndWordHasDefinition() == false)
          {
            hintToggle.setImageResource(R.drawable.bt_unlimited_hints);
            hintToggle.setTag(Boolean.TRUE);
            referee.updateHintFreelyAvailable();
            optionsHandler.update(computeOptionCallables());
          }
        }
        else if (CLOSE_GAME_ACTIVITY_ACTION.equals(intent.getAction()))
        {
          // Stores the play time before finishing, as the other daily-word exits do.
          if (isDailyWord)
          {
            getPreferences().edit().putLong(DAILY_WORD_LAST_PLAY_PREFERENCE_KEY, System.currentTimeMillis()).apply();
          }
          finish();
        }
      }
    };
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    // Views are built before any business object exists, so mode, levels package and theme are
    // read straight from the intent.
    isDailyWord = getIntent().getBooleanExtra(IS_DAILY_WORD, false);
    smartDialogContextWrapper = this;
    smartContextWrapper = getApplicationContext();

    setContentView(R.layout.game);

    // A missing LEVELS_PACKAGE extra means the Default package.
    levelsPackage = !getIntent().hasExtra(BaseHangmanApplication.LEVELS_PACKAGE) ? HangmanLevel.LevelsPackage.Default
        : (HangmanLevel.LevelsPackage) getIntent().getSerializableExtra(BaseHangmanApplication.LEVELS_PACKAGE);
    final String themeId = getIntent().getStringExtra(THEME_ID) == null ? "businessman" : getIntent().getStringExtra(THEME_ID);
    // Daily-word games take a random default theme of the package, and other games load the theme
    // by id.
    hangmanTheme = isDailyWord ? HangmanApplication.getRandomDefaultTheme(smartContextWrapper, levelsPackage) : HangmanApplication.getTheme(smartContextWrapper, levelsPackage, themeId);
    // Resolves the dialog style by name. getIdentifier returns 0 when the name is unknown.
    theme = smartContextWrapper.getResources().getIdentifier(hangmanTheme.getDialogThemeResourceId(), "style", getPackageName());
    themeManager = new ThemeManager(smartContextWrapper, hangmanTheme);
    themeManager.setSceneBackground(findViewById(R.id.rootView));

    // Preloads the six tracks played most often during a word, each under the theme's sound
    // prefix.
    getAggregate().getSoundPlayer().initializeIfNecessary(getApplicationContext(), BaseHangmanApplication.SoundTrack.GoodLetter, hangmanTheme.getSoundPrefix());
    getAggregate().getSoundPlayer().initializeIfNecessary(getApplicationContext(), BaseHangmanApplication.SoundTrack.WrongLetter, hangmanTheme.getSoundPrefix());
    getAggregate().getSoundPlayer().initializeIfNecessary(getApplicationContext(), BaseHangmanApplication.SoundTrack.LastBeforeDeathLetter, hangmanTheme.getSoundPrefix());
    getAggregate().getSoundPlayer().initializeIfNecessary(getApplicationContext(), BaseHangmanApplication.SoundTrack.ThatWasCloseCongratulations, hangmanTheme.getSoundPrefix());
    getAggregate().getSoundPlayer().initializeIfNecessary(getApplicationContext(), BaseHangmanApplication.SoundTrack.Won, hangmanTheme.getSoundPrefix());
    getAggregate().getSoundPlayer().initializeIfNecessary(getApplicationContext(), BaseHangmanApplication.SoundTrack.Lost, hangmanTheme.getSoundPrefix());

    headerBlock = findViewById(R.id.headerBlock);
    lockOptions = (ImageButton) findViewById(R.id.lockOptions);
    sound = (ImageButton) findViewById(R.id.sound);
    // setScore applies the theme's score color and the bold font. The assignments nested in these
    // calls keep the views for later updates.
    themeManager.setScore(language = (TextView) findViewById(R.id.language));
    themeManager.setScore((TextView) findViewById(R.id.levelLabel));
    levelBlock = findViewById(R.id.levelBlock);
    themeManager.setScore(level = (TextView) findViewById(R.id.level));
    themeManager.setScore((TextView) findViewById(R.id.goalLabel));
    goalBlock = findViewById(R.id.goalBlock);
    themeManager.setScore(goal = (TextView) findViewById(R.id.goal));
    themeManager.setScore((TextView) findViewById(R.id.highScoreLabel));
    highScoreBlock = findViewById(R.id.highScoreBlock);
    themeManager.setScore(highScore = (TextView) findViewById(R.id.highScore));
    themeManager.setScore((TextView) findViewById(R.id.currentScoreLabel));
    currentScoreBlock = findViewById(R.id.currentScoreBlock);
    themeManager.setScore(currentScore = (TextView) findViewById(R.id.currentScore));
    (scoreBonus = (TextView) findViewById(R.id.scoreBonus)).setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.BoldTypeface));

    moreCreditsViewHolder = new HomeActivity.MoreCreditsViewHolder(this, findViewById(R.id.moreCreditsBlock));

    rightBlock = findViewById(R.id.rightBlock);
    lettersWrapperBlock = findViewById(R.id.lettersWrapperBlock);
    final SmartLinearLayout lettersBlock = (SmartLinearLayout) findViewById(R.id.lettersBlock);
    lettersBlock.setRatio(1.2f);
    lostBlock = findViewById(R.id.lostBlock);
    final TextView lostTitle = (TextView) findViewById(R.id.lostTitle);
    lostTitle.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.BoldTypeface));
    themeManager.setPaneTextColor(lostTitle);
    (lostText = (TextView) findViewById(R.id.lostText)).setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.LightTypeface));
    themeManager.setPaneTextColor(lostText);
    next = (Button) findViewById(R.id.next);
    themeManager.setLettersBlock(lettersWrapperBlock);
    themeManager.setLettersBlock(lostBlock);
    themeManager.setHeaderBackground(headerBlock);

    themeManager.setMoreCreditsImage(moreCreditsViewHolder.moreCredits);

    // Builds the key list: every letter of Referee.ALPHABETICAL_LETTERS, followed by HINT_LETTER
    // as the last key.
    final String[] possibleLetters;
    {
      possibleLetters = new String[Referee.ALPHABETICAL_LETTERS.length + 1];
      int possibleLettersOffset = 0;
      for (String letter : Referee.ALPHABETICAL_LETTERS)
      {
        possibleLetters[possibleLettersOffset] = letter;
        possibleLettersOffset++;
      }
      possibleLetters[possibleLetters.length - 1] = HINT_LETTER;
    }
    keyboardLetters = new HashMap<String, UnveiledLetter>();
    keyboardKeys = new View[possibleLetters.length];
    // the rows alternate between 4 and 5 keys
    boolean color = false;
    int lettersPerLine = 0;
    int lettersOffset = 0;
    ViewGroup row = null;
    for (int i = 0; i < possibleLetters.length; i++)
    {
      final String letter = possibleLetters[i];
      // Both counters start at 0, so the first key opens a row, color becomes true and
      // lettersPerLine becomes 4. At offset 4 a row of 5 opens, raising the limit to 9, then 13,
      // 18 and so on.
      if (lettersOffset == lettersPerLine)
      {
        // Inflating into lettersBlock appends the new row, and its last child becomes the target
        // for the keys that follow.
        getLayoutInflater().inflate(R.layout.game_letters_row, lettersBlock);
        row = (ViewGroup) lettersBlock.getChildAt(lettersBlock.getChildCount() - 1);
        color = !color;
        lettersPerLine += color == false ? 5 : 4;
      }
      // The joker key uses its own layout, and its view is set invisible. A letter key uses its
      // wrapper as the click target and its inner text view for display.
      final boolean isJoker = HINT_LETTER.equals(letter);
      getLayoutInflater().inflate(isJoker ? R.layout.game_letters_joker : R.layout.game_letters_letter, row);
      final View view = row.getChildAt(row.getChildCount() - 1);
      View clickable, toSet;
      if (isJoker == true)
      {
        clickable = view.findViewById(R.id.letter);
        toSet = clickable;
      }
      else
      {
        clickable = view.findViewById(R.id.letterWrapper);
        ((SmartRelativeLayout) clickable).setRatio(-1);
        toSet = view.findViewById(R.id.letter);
      }
      // lettersOffset equals i here, so keyboardKeys keeps the order of possibleLetters.
      keyboardKeys[lettersOffset] = clickable;
      lettersOffset++;
      clickable.setTag(letter);

      if (isJoker == false)
      {
        // The map is keyed by the upper-cased letter, while the tag keeps the original string that
        // is later passed to Referee.onLetter.
        keyboardLetters.put(letter.toUpperCase(Locale.getDefault()), new UnveiledLetter(clickable, (TextView) toSet));
        ((TextView) toSet).setText(themeManager.getLetter(letter));
        themeManager.setLetterMarginPaddingAndBackground(clickable, true);
        themeManager.setLetterTypefaceColorSize((TextView) toSet, true);
      }
      else
      {
        toSet.setVisibility(View.INVISIBLE);
        themeManager.setLetterMarginPaddingAndBackground(toSet, true);
      }
    }

    next.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.RegularTypeface));
    themeManager.setButton(next, true);

    (unveiledLettersBlock = (SmartLinearLayout) findViewById(R.id.unveiledLettersBlock)).setRatio(0.11111111f);
    piece = (ImageView) findViewById(R.id.piece);
    pieceCenter = findViewById(R.id.pieceCenter);
    (pieceText = (TextView) findViewById(R.id.pieceText)).setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.ExpressionTypeface));
    optionsBlock = findViewById(R.id.optionsBlock);
    usedOptionsBlock = findViewById(R.id.usedOptionsBlock);
    hintToggle = (ImageButton) findViewById(R.id.hintToggle);
    (hint = (TextView) findViewById(R.id.hint)).setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.RegularTypeface));
    additionalAttempt = findViewById(R.id.additionalAttempt);

    optionsHandler = new OptionsHandler((LinearLayout) findViewById(R.id.optionsBlock));

    // Eight slot ids, so the word display has eight positions.
    final int[] unveiledLetterIds = new int[] { R.id.letter0, R.id.letter1, R.id.letter2, R.id.letter3, R.id.letter4, R.id.letter5, R.id.letter6, R.id.letter7 };
    unveiledLetters = new UnveiledLetter[8];
    for (int i = 0; i < unveiledLetterIds.length; i++)
    {
      final SmartRelativeLayout wrapper = (SmartRelativeLayout) findViewById(unveiledLetterIds[i]);
      wrapper.setRatio(-1);
      final TextView textView = (TextView) wrapper.findViewById(R.id.letter);
      themeManager.setLetterMarginPaddingAndBackground(textView, false);
      themeManager.setLetterTypefaceColorSize(textView, false);
      // Slots start hidden. onStart makes visible as many slots as the word needs and sets the
      // rest to GONE.
      wrapper.setVisibility(View.INVISIBLE);
      unveiledLetters[i] = new UnveiledLetter(wrapper, textView);
    }

    (text = (TextView) findViewById(R.id.text)).setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.ExpressionTypeface));

    timerBlock = findViewById(R.id.timerBlock);
    (timerText = (TextView) findViewById(R.id.timerText)).setText(R.string.Game_timerStart);

    final Animation slideInRightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
    rightBlock.startAnimation(slideInRightAnimation);

    // The lock button rotation waits Game_startDelayInMilliseconds and is skipped for the daily
    // word, whose lock button finalizeSetup removes.
    if (isDailyWord == false)
    {
      final Animation rotateAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate);
      getHandler().postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          lockOptions.startAnimation(rotateAnimation);
        }
      }, getResources().getInteger(R.integer.Game_startDelayInMilliseconds));
    }
    final Animation slideInLeftAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);
    unveiledLettersBlock.startAnimation(slideInLeftAnimation);

    // One animation instance, shared by key taps, revealed slots and the hint toggle.
    zoomInAndOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_in_unzoom);

    // The timer is created here, but its first tick is posted only in the Referee's onStart
    // callback.
    if (isDailyWord == true)
    {
      timerBlock.setVisibility(View.VISIBLE);
      dailyWordTimer = new TimerRunnable(getHandler(), DAILY_WORD_TIMER_TICK_DELAY);
      dailyWordTimer.listener = this;
    }
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Every cache or asset failure in the steps below is rethrown as
    // BusinessObjectUnavailableException.
    try
    {
      player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
      // A development switch that clears unlimited hints on every load.
      if (Constants.UNLIMITED_HINTS_DEVELOPMENT_MODE == true)
      {
        player.resetUnlimitedHints();
      }
      playerLevel = player.getLevel(levelsPackage);
      playerLanguage = player.getLanguage(levelsPackage);
      playerAnalytics = HangmanServices.getInstance().getPlayerAnalytics(player.id);
      creditAnalytics = HangmanServices.getInstance().getCreditAnalytics(player.id);
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    try
    {
      if (isDailyWord == true)
      {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null)
        {
          // Asks the online service for the day's word in the player's daily-word language, passed
          // as the lower-case short code.
          dailyWord = HangmanOnlineServices.getInstance().getDailyWord(user.getUid(), GameActivity.getShortLanguage(getResources(), player.getDailyWordLanguage(), false));
          final List<HangmanWord> dailyWords = new ArrayList<HangmanWord>();
          // A null answer leaves an empty list. onNewWord then falls through to a URI word or the
          // player's word list.
          if (dailyWord != null)
          {
            dailyWords.add(new HangmanWord(dailyWord.word, dailyWord.definition));
          }
          words = dailyWords;
        }
      }
      else
      {
        // Opens the theme's words file in the assets for this package and language, and reads the
        // candidates for playerLevel.
        words = HangmanServices.getInstance().getWords(playerLevel, smartContextWrapper.getAssets().open(HangmanServices.getInstance().computeWordsFilePath(levelsPackage, hangmanTheme, playerLanguage)));
      }
    }
    catch (IOException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    hangmanLevels = HangmanServices.getInstance().getLevels(levelsPackage);
    optionsLocked = getPreferences().getBoolean(OPTIONS_LOCKED_PREFERENCE_KEY, true);

    // Score stored for this level. It becomes the starting score when no saved Referee is found.
    final long score = player.getScore(levelsPackage, playerLanguage, playerLevel);
    // A Referee already held is kept. Otherwise the one saved by onStop is restored under the
    // level identifier, and a cache failure leaves the field null.
    if (referee == null)
    {
      try
      {
        referee = HangmanServices.getInstance().getReferee(player.getLevelIdentifier(levelsPackage, playerLanguage));
      }
      catch (Values.CacheException exception)
      {
        // the referee won't be restored this time
      }
    }
    // A fresh Referee is built when nothing was restored, while a restored one is logged as a
    // resumed game.
    if (referee == null)
    {
      referee = computeNewReferee(score);
    }
    else
    {
      logEvent("GameResumed");
    }
    // The listener is set on new and restored Referees alike. Its callbacks start firing once
    // finalizeSetup calls start or resume.
    referee.setListener(new Referee.RefereeListener()
    {
      @Override
      public void onStart(Referee referee, final int howMuchLettersToUnveil)
      {
        // The count is committed synchronously before getStartedGamesCount reads it again below.
        // For example, the first such game raises it from 0 to 1, which falls inside the five free
        // displays.
        if (isDailyWord == false && referee.isHintFreelyAvailableAndWordHasDefinition() == false)
        {
          getPreferences().edit().putInt(STARTED_GAMES_WITH_OFFERED_HINT_COUNT_PREFERENCE_KEY, getStartedGamesCount() + 1).commit();
        }
        // we enable all the letter keys
        for (Map.Entry<String, UnveiledLetter> entry : keyboardLetters.entrySet())
        {
          entry.getValue().wrapper.setEnabled(true);
          entry.getValue().letter.setEnabled(true);
        }
        // the word to unveil graphical components are reset
        for (int i = 0; i < unveiledLetters.length; i++)
        {
          // Blanks each slot and restores the theme letter color, undoing the lost color that
          // onLost applies.
          unveiledLetters[i].letter.setText(" ");
          themeManager.setLetterColorSize(unveiledLetters[i].letter, false);
          unveiledLetters[i].wrapper.setVisibility(i < howMuchLettersToUnveil ? View.VISIBLE : View.GONE);
        }
        if (isDailyWord == false)
        {
          piece.setImageDrawable(null);
          highScore.setText(Long.toString(player.getBestScore(levelsPackage, playerLanguage, playerLevel)));
          currentScore.setText(Long.toString(referee == null ? score : referee.getScore()));
          scoreBonus.setVisibility(View.INVISIBLE);
          additionalAttempt.setVisibility(View.INVISIBLE);
        }

        // Three cases follow. A free hint keeps the Referee's remembered shown or hidden state. A
        // paid hint in one of the first five counted games is displayed at no charge. Otherwise
        // the toggle shows locked, and tapping it leads to the unlimited hints offer.
        final boolean hasDefinition = referee.word.hasDefinition();
        final boolean isHintFreelyAvailable = referee.isHintFreelyAvailable();
        if (isHintFreelyAvailable == true)
        {
          hintToggle.setImageResource(player.hasUnlimitedHints() == false ? R.drawable.unlocked_give_hint : R.drawable.bt_unlimited_hints);
          hintToggle.setTag(Boolean.TRUE);
          if (hasDefinition == true)
          {
            hint.setText(referee.getWord().definition);
            // the user wants the hint on, we display it
            hintToggle.setVisibility(View.VISIBLE);
            hint.setVisibility(referee.isHintDisplayed() == true ? View.VISIBLE : View.INVISIBLE);
          }
          else
          {
            hintToggle.setVisibility(View.INVISIBLE);
            hint.setVisibility(View.INVISIBLE);
          }
        }
        else
        {
          final int startedGamesCount = getStartedGamesCount();
          if (hasDefinition == true && startedGamesCount <= 5)
          {
            hintToggle.setImageResource(player.hasUnlimitedHints() == false ? R.drawable.unlocked_give_hint : R.drawable.bt_unlimited_hints);
            hintToggle.setTag(Boolean.TRUE);
            // A negative cost skips the credit check and the GameHintDisplay event, while
            // GameHintBuy is still logged.
            purchaseAndDisplayHint(-1, null);
          }
          else
          {
            if (hasDefinition == true)
            {
              hint.setText(referee.getWord().definition);
              hintToggle.setImageResource(R.drawable.bt_unlimited_hints_locked);
              hintToggle.setTag(Boolean.FALSE);
              hintToggle.setVisibility(View.VISIBLE);
              // Only the sixth counted game shows the explanation. Later games show only the
              // locked toggle.
              if (startedGamesCount == 6)
              {
                final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
                alertDialog.setTitle(R.string.Game_dialogTitle_hintsExplanation);
                alertDialog.setMessage(getString(R.string.Game_dialogMessage_hintsExplanation));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
                alertDialog.show();
              }
            }
            else
            {
              hintToggle.setVisibility(View.INVISIBLE);
            }
            hint.setVisibility(View.INVISIBLE);
          }
        }
        // Rebuilds the option rows for the new word, so their enabled states follow the Referee's
        // fresh state.
        optionsHandler.update(computeOptionCallables());
        lostBlock.setVisibility(View.INVISIBLE);
        lettersWrapperBlock.setVisibility(View.VISIBLE);

        playerAnalytics.onAnalyticsEvent(playerLevel, Player.AnalyticsEvent.GameStart);
        // The event name ends with the upper-cased Firebase language code and the one-based level.
        // For example, playerLevel 0 yields a name ending in "_1".
        logEvent("GameStart" + "Level_" + FirebaseWrapper.getInstance().getFirebaseLanguageCode(playerLanguage).toUpperCase() + "_" + (playerLevel + 1));
        logGameJob(true);
        if (isDailyWord == true)
        {
          // The first tick comes one timer period after the word starts.
          getHandler().postDelayed(dailyWordTimer, DAILY_WORD_TIMER_TICK_DELAY);
        }
      }

      @Override
      public void onStop(Referee referee, boolean userDecided)
      {
        // we save the state of the player and his analytics
        if (player != null)
        {
          // An explicit quit resets a normal game's level score to 0, and any other stop is logged
          // as given up. The player is saved only for explicit quits, while analytics are saved in
          // both cases.
          if (userDecided == true)
          {
            logAnalyticsEvent(Player.AnalyticsEvent.GameQuitted);
            if (isDailyWord == false)
            {
              player.setScore(levelsPackage, playerLanguage, playerLevel, 0);
              LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BaseHangmanApplication.SCORE_CHANGED_ACTION));
            }
          }
          else
          {
            logAnalyticsEvent(Player.AnalyticsEvent.GameGivenUp);
          }

          savePlayerAndAnalytics(userDecided);
          SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
          {
            @Override
            protected void runGuarded()
                throws Exception
            {
              // Clears the saved Referee for this level, so the next visit cannot resume this
              // game.
              HangmanServices.getInstance().saveReferee(player.getLevelIdentifier(levelsPackage, playerLanguage), null);
            }
          });

          logGameJob(false);

          // Sends the level and the best score to the Play Games score receiver as an explicit
          // broadcast.
          sendBroadcast(new Intent(getApplicationContext(), GooglePlayGameServicesScoreReceiver.class).putExtra(GooglePlayGameServicesScoreReceiver.LEVEL,
              HangmanLevel.getLevel(hangmanLevels, playerLevel)).putExtra(GooglePlayGameServicesScoreReceiver.SCORE, player.getBestScore(levelsPackage, playerLanguage, playerLevel)));
        }
      }

      @Override
      public HangmanWord onNewWord(Referee referee)
      {
        // Words come from three sources in order: the daily word when one was loaded, then a word
        // carried by the launch URI, then the player's next word from the list.
        if (isDailyWord == true && !words.isEmpty())
        {
          return words.get(0);
        }
        final HangmanWord word = extractUriWord();
        if (word != null)
        {
          return word;
        }
        return player.getNewWord(levelsPackage, playerLanguage, playerLevel, words);
      }

      @Override
      public boolean isGameOver(Referee referee, int totalPlayedWords)
      {
        final HangmanWord word = extractUriWord();
        // Daily-word and URI games end once one word has been played. A levelled game returns
        // false here.
        return (isDailyWord == true && totalPlayedWords >= 1) || (word != null && totalPlayedWords >= 1);
      }

      @Override
      public boolean canSkip(Referee referee)
      {
        final HangmanWord word = extractUriWord();
        // Skipping is refused in daily-word and URI modes.
        return isDailyWord == false && word == null;
      }

      @Override
      public void onLetter(Referee referee, String letter, boolean good, boolean disableSound, boolean isJoker, boolean onRefereeStart)
      {
        // The letter the Referee reports must match a key of keyboardLetters, which holds
        // upper-cased letters.
        final UnveiledLetter letterContainer = keyboardLetters.get(letter);
        letterContainer.wrapper.setEnabled(false);
        letterContainer.letter.setEnabled(false);
        // Letters replayed while the Referee starts or resumes are disabled without an animation.
        if (onRefereeStart == false)
        {
          letterContainer.letter.startAnimation(zoomInAndOutAnimation);
        }
        optionsHandler.showHideUsedOptionsBlock(isDailyWord == false);
        optionsHandler.update(computeOptionCallables());
        // Joker-driven letters skip both the extra-attempt indicator and the sound.
        if (isJoker == false)
        {
          // the additional attempt is not in place anymore
          additionalAttempt.setVisibility(referee.isUsingJoker() == true ? View.VISIBLE : View.INVISIBLE);

          if (disableSound == false)
          {
            getAggregate().getSoundPlayer().play(GameActivity.this,
                good ? BaseHangmanApplication.SoundTrack.GoodLetter : BaseHangmanApplication.SoundTrack.WrongLetter, hangmanTheme.getSoundPrefix());
          }
        }
      }

      @Override
      public void onSuccess(Referee referee, String letter, List<Integer> letterLocations)
      {
        // Each location indexes unveiledLetters directly, so it has to lie between 0 and 7.
        for (Integer letterLocation : letterLocations)
        {
          unveiledLetters[letterLocation].letter.setText(hangmanTheme.getLetter(letter));
          unveiledLetters[letterLocation].wrapper.setVisibility(View.VISIBLE);
          unveiledLetters[letterLocation].wrapper.startAnimation(zoomInAndOutAnimation);
        }
      }

      @Override
      public void onFailure(Referee referee, String letter, int hangmanStep)
      {
        // ThemeManager picks the gallows image for this step by resource name.
        themeManager.setPiece(piece, hangmanStep);

        // the piece is shaking it's the final attempt
        if (referee.hasOneLastAttempt() == true)
        {
          getAggregate().getSoundPlayer().play(GameActivity.this, BaseHangmanApplication.SoundTrack.LastBeforeDeathLetter, hangmanTheme.getSoundPrefix());
          final Animation shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
          piece.startAnimation(shakeAnimation);

          // The vibration length comes from Game_lastAttemptVibrationInMilliseconds.
          final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
          vibrator.vibrate(getResources().getInteger(R.integer.Game_lastAttemptVibrationInMilliseconds));
        }
      }

      @Override
      public void onWon(Referee referee, boolean forced, final int congratulationsIndex, long previousTotal, final Runnable onStartRunnable)
      {
        // the referee hands the word's points; what remains is the level's score before this word
        final long wordScore = referee.getScore() - previousTotal;

        // Forced wins, logged as GameWordSkipBuy, award no bonus and move straight to the next
        // word.
        final String localLanguage = playerLanguage;

        String[] congratulationsExpressions = getResources().getStringArray(R.array.Game_wonCongratulations);
        // An index past the end of the array gives no expression, and the score text later shows
        // an empty string in its place.
        final String congratulation = congratulationsIndex < congratulationsExpressions.length ? congratulationsExpressions[congratulationsIndex] : null;
        int levelBonus = 0;
        int creditBonus = 0;
        HangmanLevel wonLevel = null;
        boolean unlockedLevel = false;
        // we want to unlock another level just in case all went OK
        if (forced == false && isDailyWord == false)
        {
          // we want to award the user if he found it quickly
          {
            int[] levelBonusExpressions = getResources().getIntArray(R.array.Game_greetingsAdditionalPoints);
            // The bonus arrays are indexed like the expressions, and an index past their end gives
            // 0. For example, index 5 against a four-entry array yields no bonus.
            levelBonus = congratulationsIndex > levelBonusExpressions.length - 1 ? 0 : levelBonusExpressions[congratulationsIndex];
          }
          // we also compute a credits bonus
          {
            int[] creditBonusExpressions = getResources().getIntArray(R.array.Game_greetingsAdditionalCredits);
            creditBonus = congratulationsIndex > creditBonusExpressions.length - 1 ? 0 : creditBonusExpressions[congratulationsIndex];
          }
          // we purchase the bonus of credits, if any
          if (creditBonus > 0)
          {
            // Credits are granted with no listener, and the token broadcast that follows refreshes
            // the credit displays.
            player.purchaseCredits(creditBonus, false, null);
            HangmanApplication.getTokenKeeper().rememberTokenAndBroadcast(new MoreCreditsActivity.CreditsTokenKind(creditBonus));
          }

          // we record the bonus if any, we broadcast that the player just earned points, and we record in the preferences that it has just
          // unlocked something
          player.setScore(levelsPackage, localLanguage, playerLevel, referee.getScore() + levelBonus);
          // The stored score is set first to the Referee's score plus the bonus, and the Referee
          // is then raised by the same bonus, so the two agree.
          referee.addScore(levelBonus);
          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BaseHangmanApplication.SCORE_CHANGED_ACTION));

          // The unlock check uses the score including the bonus. A level that is already unlocked
          // produces no unlock and no dialog.
          wonLevel = HangmanLevel.getUnlockedLevel(hangmanLevels, playerLevel, playerLanguage, referee.getScore());
          unlockedLevel = wonLevel == null ? false : player.isUnlocked(levelsPackage, playerLanguage, wonLevel.level) == false;
          if (wonLevel != null && unlockedLevel == true && isDailyWord == false)
          {
            player.unlockLevel(levelsPackage, localLanguage, wonLevel, false, true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BaseHangmanApplication.UNLOCKED_LEVEL_ACTION));
            logEvent("LevelUnlocked");
            logEvent("LevelUnlocked" + "Level" + (wonLevel.level + 1));
          }
          // Flies the congratulation from the gallows center into pieceText.
          animateText(pieceCenter, pieceText, congratulation);
        }

        if (forced == false)
        {
          if (isDailyWord == false)
          {
            player.addWonWord(levelsPackage, localLanguage, playerLevel, words, referee.getWord().word);
          }
          // Indexes 0 to 3 map to graded congratulation sounds. A higher index plays the
          // close-call sound when one attempt remains, and the plain win sound otherwise.
          BaseHangmanApplication.SoundTrack soundFileKey = 
              congratulationsIndex == 0 ? BaseHangmanApplication.SoundTrack.PerfectCongratulation : 
             (congratulationsIndex == 1 ? BaseHangmanApplication.SoundTrack.ExcellentCongratulations : 
             (congratulationsIndex == 2 ? BaseHangmanApplication.SoundTrack.GoodJobCongratulations : 
             (congratulationsIndex == 3 ? BaseHangmanApplication.SoundTrack.GreatCongratulations : 
             (referee.hasOneLastAttempt() ? BaseHangmanApplication.SoundTrack.ThatWasCloseCongratulations : BaseHangmanApplication.SoundTrack.Won))));
          getAggregate().getSoundPlayer().play(GameActivity.this, soundFileKey, hangmanTheme.getSoundPrefix());
          if (isDailyWord == true)
          {
            // The daily word skips the score count and runs onStartRunnable at once. isGameOver
            // returns true after this single word.
            isDailyWordWon = true;
            onStartRunnable.run();
          }
          else
          {
            // Starts the stepped score display. Its last step schedules onStartRunnable after the
            // win pause.
            updateScore(true, wordScore, previousTotal + levelBonus, 0, congratulation, onStartRunnable);
          }
        }
        else
        {
          // the player used the forced mechanism, so no need to display any congratulations, we just skip to the next
          onStartRunnable.run();
        }

        // Persists the player and the analytics after every win, forced or not.
        savePlayerAndAnalytics(true);

        // In the unlock dialog, the positive button leaves the screen and the negative one starts
        // the next word after the pause.
        if (wonLevel != null && unlockedLevel == true)
        {
          // we do display the information
          final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
          // The message receives playerLevel + 2. For example, playing index 0 names level 2: one
          // to move from zero-based to one-based, and one for the next level.
          alertDialog.setMessage(getString(R.string.Game_dialogMessage_unlockedLevel, playerLevel + 2));
          alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Game_dialogMessage_buttonPositive), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              logEvent("GameUnlockedDialogPositiveHit");
              dialog.dismiss();
              finish();
            }
          });
          alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Game_dialogMessage_buttonNegative), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              logEvent("GameUnlockedDialogNegativeHit");
              dialog.cancel();
              startNewGame(onStartRunnable);
            }
          });
          alertDialog.show();
        }

        // we keep track of this in the analytics
        logEvent("GameUnlockLevel");
        logEvent("GameUnlockLevel" + "_" + FirebaseWrapper.getInstance().getFirebaseLanguageCode(playerLanguage).toUpperCase() + "_" + playerLevel);

        logAnalyticsEvent(forced == false ? Player.AnalyticsEvent.GameWordFound : Player.AnalyticsEvent.GameWordSkipBuy);
        logGameJob(false);
      }

      @Override
      public void onLost(Referee referee, Map<String, List<Integer>> positions)
      {
        // A normal game loses the whole level score: the score is set to 0, the change is
        // broadcast and the word is recorded as lost.
        if (isDailyWord == false)
        {
          player.setScore(levelsPackage, playerLanguage, playerLevel, 0);
          LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BaseHangmanApplication.SCORE_CHANGED_ACTION));
          player.addLostWord(levelsPackage, playerLevel, playerLanguage, words, referee.getWord().word);
          currentScore.setText(Long.toString(referee.getScore()));
        }
        updateWhenLost();
        getAggregate().getSoundPlayer().play(GameActivity.this, BaseHangmanApplication.SoundTrack.Lost, hangmanTheme.getSoundPrefix());

        // we make the string appear
        for (Map.Entry<String, List<Integer>> entry : positions.entrySet())
        {
          String letter = entry.getKey();
          for (Integer location : entry.getValue())
          {
            unveiledLetters[location].letter.setTextColor(getResources().getColor(R.color.game_lost_letter));
            unveiledLetters[location].letter.setText(hangmanTheme.getLetter(letter));
            unveiledLetters[location].wrapper.setVisibility(View.VISIBLE);
            unveiledLetters[location].wrapper.startAnimation(zoomInAndOutAnimation);
          }
        }
        logAnalyticsEvent(Player.AnalyticsEvent.GameWordNotFound);
        logGameJob(false);

        // For the daily word, the next button is hidden and replay is called right away, without
        // waiting for a tap.
        if (isDailyWord == true)
        {
          isDailyWordWon = false;
          next.setVisibility(View.INVISIBLE);
          referee.replay();
        }
      }

      @Override
      public void onGameOver(Referee referee)
      {
        if (isDailyWord == true)
        {
          // The callbacks are removed before the elapsed time is read.
          getHandler().removeCallbacks(dailyWordTimer);
          getPreferences().edit().putLong(DAILY_WORD_LAST_PLAY_PREFERENCE_KEY, System.currentTimeMillis()).apply();
          // The network send runs in a guarded background command. UI work is posted back through
          // runOnUiThread.
          SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
          {
            @Override
            protected void runGuarded()
                throws Exception
            {
              final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
              final String token = FirebaseInstanceId.getInstance().getToken();
              // With no signed-in user the result stays null, which skips the reward and shows the
              // send-failed toast.
              final DailyWordResult result = user != null ? HangmanOnlineServices.getInstance().sendUserResult(dailyWord.compositeKey, user.getUid(), user.getDisplayName(), token, dailyWordTimer.getElapsed() / 1000, isDailyWordWon) : null;
              final Intent intent = new Intent(HomeActivity.UPDATE_DAILY_WORD_PLAYABLE_ACTION).putExtra("businessObject", false);
              LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
              runOnUiThread(new Runnable()
              {
                @Override
                public void run()
                {
                  // A credits reward needs a result that reports the word found and a reward of
                  // type CREDITS.
                  if (result != null && result.wordFound == true && result.reward.type == DailyWordResult.DailyWordReward.DailyWordRewardType.CREDITS)
                  {
                    player.purchaseCredits(result.reward.count, false, null);
                    HangmanApplication.getTokenKeeper().rememberTokenAndBroadcast(new MoreCreditsActivity.CreditsTokenKind(result.reward.count));
                  }
                  final SmartAlertDialog smartAlertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
                  smartAlertDialog.setTitle(getString(isDailyWordWon ? R.string.Game_dialogTitle_congratulations : R.string.Game_dialogTitle_wordOfTheDay));
                  // Hours are dropped from the display. For example, 3725 s gives (3725 % 3600) /
                  // 60 = 2 minutes and 3725 % 60 = 5 seconds.
                  final long elapsed = dailyWordTimer.getElapsed() / 1000;
                  smartAlertDialog.setMessage(isDailyWordWon ? getString(R.string.Game_dialogMessage_wordOfTheDayWon, getString(R.string.Game_timerResult, (elapsed % 3600) / 60, elapsed % 60), result != null ? result.reward.count : 0)
                      : getString(R.string.Game_dialogMessage_wordOfTheDayLost));
                  smartAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                      // After a loss, OK also opens the game selection on the Default package.
                      if (isDailyWordWon == false)
                      {
                        // we also displays the selection of games, so that the user can switch and do another standard game
                        startActivity(new Intent(getApplicationContext(), GameSelectionActivity.class).putExtra(BaseHangmanApplication.LEVELS_PACKAGE, HangmanLevel.LevelsPackage.Default));
                      }
                      referee.stop(null);
                      finish();
                    }
                  });
                  // Touches outside the dialog do not cancel it, so the OK path (stop, then
                  // finish) is what closes the game.
                  smartAlertDialog.setCanceledOnTouchOutside(false);
                  smartAlertDialog.show();
                  if (result == null)
                  {
                    Toast.makeText(GameActivity.this, R.string.Game_wotdResultSendFailed, Toast.LENGTH_SHORT).show();
                  }
                }
              });
            }
          });
        }
        else
        {
          // A levelled game stops the Referee and leaves the screen.
          referee.stop(null);
          finish();
        }
      }

      @Override
      public boolean isHintFreelyAvailable()
      {
        // The hint is free for the daily word, on an extra level, or when the player owns
        // unlimited hints.
        return isDailyWord == true || HangmanLevel.getLevel(hangmanLevels, playerLevel) instanceof HangmanLevel.ExtraHangmanLevel || player.hasUnlimitedHints();
      }

      private int getStartedGamesCount()
      {
        return getPreferences().getInt(STARTED_GAMES_WITH_OFFERED_HINT_COUNT_PREFERENCE_KEY, 0);
      }

      private HangmanWord extractUriWord()
      {
        // The URI is parsed again on every call. A "word" parameter, with an optional
        // "definition", takes precedence over a Base64 "data" parameter; for example, ?word=Apple
        // yields "apple".
        if (getIntent().getData() != null)
        {
          final Uri uri = getIntent().getData();
          final String queryParameterWord = uri.getQueryParameter("word");
          if (queryParameterWord != null)
          {
            if (Smartable.log.isInfoEnabled())
            {
              Smartable.log.info("Starting a game via the URI '" + uri.toString() + "'");
            }
            final String queryParameterDefinition = uri.getQueryParameter("definition");
            return new HangmanWord(queryParameterWord.toLowerCase(Locale.getDefault()), queryParameterDefinition);
          }

          final String queryParameterEncodedWord = uri.getQueryParameter("data");
          if (queryParameterEncodedWord != null)
          {
            try
            {
              // Any decoding failure is logged and treated as no URI word, so play falls back to
              // the player's words.
              return HangmanWord.decode(Base64.decode(queryParameterEncodedWord));
            }
            catch (Exception exception)
            {
              if (Smartable.log.isWarnEnabled())
              {
                Smartable.log.warn("Cannot decode the URI with encoded data '" + queryParameterEncodedWord + "'", exception);
              }
              return null;
            }
          }
        }
        return null;
      }

      private void startNewGame(final Runnable onStartRunnable)
      {
        // Delays onStartRunnable by Game_pauseAfterWonInMilliseconds.
        getHandler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            onStartRunnable.run();
          }
        }, getResources().getInteger(R.integer.Game_pauseAfterWonInMilliseconds));
      }

      private void animateText(View source, final TextView destination, String text)
      {
        // we move the end of stage message and fade it then
        final int messageDisplayedDelayInMilliseconds = getResources().getInteger(R.integer.Game_expressionMoveDurationInMilliseconds);
        final int messageCongratulationsDisplayedDelayInMilliseconds = getResources().getInteger(R.integer.Game_expressionDisplayDurationInMilliseconds);
        final int messageVanishDurationInMilliseconds = getResources().getInteger(R.integer.Game_expressionVanishDurationInMilliseconds);

        // we put it at the same position / size than the container
        {
          destination.setText(text);
        }
        final int[] destinationLocation = new int[2], sourceLocation = new int[2];
        {
          destination.getLocationOnScreen(destinationLocation);
          source.getLocationOnScreen(sourceLocation);
        }
        // The starting scale is the size ratio. For example, a 200-pixel-wide source and a
        // 100-pixel-wide destination start at 2 and shrink to 1.
        final float scaleWidth = (float) source.getWidth() / (float) destination.getWidth();
        final float scaleHeight = (float) source.getHeight() / (float) destination.getHeight();
        // The offsets are differences of screen positions, so the text starts over the source and
        // slides back to its own place.
        final TranslateAnimation translateAnimation = new TranslateAnimation(//
            TranslateAnimation.ABSOLUTE, sourceLocation[0] - destinationLocation[0], //
            TranslateAnimation.ABSOLUTE, 0, //
            TranslateAnimation.ABSOLUTE, sourceLocation[1] - destinationLocation[1], //
            TranslateAnimation.ABSOLUTE, 0);
        final ScaleAnimation scaleAnimation = new ScaleAnimation(scaleWidth, 1, scaleHeight, 1);
        final AnimationSet animationSet = new AnimationSet(false);
        {
          animationSet.addAnimation(scaleAnimation);
          animationSet.addAnimation(translateAnimation);
          animationSet.setDuration(messageDisplayedDelayInMilliseconds);
          animationSet.setInterpolator(new DecelerateInterpolator());
        }
        destination.setVisibility(View.VISIBLE);
        // The fade chain hangs on the translation's end. It waits the display duration, fades, and
        // then sets the view invisible.
        translateAnimation.setAnimationListener(new SimpleAnimationListener()
        {
          @Override
          public void onAnimationEnd(Animation playingAnimation)
          {
            final AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
            alphaAnimation.setDuration(messageVanishDurationInMilliseconds);
            alphaAnimation.setAnimationListener(new SimpleAnimationListener()
            {
              @Override
              public void onAnimationEnd(Animation playingAnimation)
              {
                destination.setVisibility(View.INVISIBLE);
              }
            });
            getHandler().postDelayed(new Runnable()
            {
              @Override
              public void run()
              {
                destination.startAnimation(alphaAnimation);
              }
            }, messageCongratulationsDisplayedDelayInMilliseconds);
          }
        });
        destination.startAnimation(animationSet);
      }

      private void updateScore(final boolean firstTime, final long previousTotal, final long grandTotal, final int currentLevelBonus, final String congratulation, final Runnable onStartRunnable)
      {
        // Each step shows previousTotal + currentLevelBonus and reschedules itself with the
        // counter plus one until the counter reaches grandTotal. For example, 10 and 3 show 10,
        // 11, 12 and 13. The first step waits the increase delay, and later steps wait the
        // interval.
        final int scoreIncreaseDelayInMilliseconds = getResources().getInteger(
            firstTime ? R.integer.Game_scoreIncreaseDelayInMilliseconds : R.integer.Game_scoreIncreaseIntervalsInMilliseconds);

        getHandler().postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            if (firstTime == true)
            {
              currentScore.setTextColor(getResources().getColor(R.color.game_score_increase));
              currentScore.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.score_zoom_in));
            }

            currentScore.setText(Long.toString(previousTotal + currentLevelBonus));
            // pieceText shows the congratulation together with the running counter.
            pieceText.setText(getString(R.string.Game_congratulations, congratulation == null ? "" : congratulation, currentLevelBonus));
            if (currentLevelBonus < grandTotal)
            {
              updateScore(false, previousTotal, grandTotal, currentLevelBonus + 1, congratulation, onStartRunnable);
            }
            else
            {
              // Restores the theme score color, zooms the score back out and schedules the next
              // word.
              themeManager.setScore(currentScore);
              currentScore.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.score_zoom_out));
              startNewGame(onStartRunnable);
            }
          }
        }, scoreIncreaseDelayInMilliseconds);
      }
    });
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Runs after both retrievals. It returns at once when the Referee has already been stopped,
    // leaving the keys without listeners.
    if (referee.hasBeenStopped() == true)
    {
      return;
    }

    for (View view : keyboardKeys)
    {
      view.setOnClickListener(this);
    }
    lockOptions.setOnClickListener(this);
    updateLockOptions();
    sound.setOnClickListener(this);
    themeManager.setSound(sound, getAggregate().getSoundPlayer().isOn());
    final String shortLanguage = getShortLanguage(getResources(), playerLanguage, true);
    // An unmatched language leaves the label text from the layout.
    if (shortLanguage != null)
    {
      language.setText(shortLanguage);
    }
    final HangmanLevel theLevel = HangmanLevel.getLevel(hangmanLevels, playerLevel);
    if (theLevel != null)
    {
      // Extra levels show a label instead of a number, and other levels show their one-based
      // number.
      level.setText(theLevel instanceof HangmanLevel.ExtraHangmanLevel ? getString(R.string.GameSelection_extraLevel) : Integer.toString(theLevel.level + 1));
    }

    // The goal is the minimum score of the next level. The block is hidden when the level has no
    // goal.
    if (HangmanLevel.hasGoal(hangmanLevels, playerLevel) == false)
    {
      goalBlock.setVisibility(View.GONE);
    }
    else
    {
      goal.setText(Long.toString(HangmanLevel.getNextLevel(hangmanLevels, playerLevel).minimumScore));
      goalBlock.setVisibility(View.VISIBLE);
    }

    themeManager.setScore(moreCreditsViewHolder.credits);
    moreCreditsViewHolder.onSynchronizeDisplayObjects(player.getCredits());
    moreCreditsViewHolder.setOnClickListener(getResources().getIdentifier(hangmanTheme.getDialogThemeResourceId(), "style", getPackageName()));

    final boolean dailyWordTutorial = getPreferences().getBoolean(DAILY_WORD_TUTORIAL_PREFERENCE_KEY, false);
    // The tutorial dialog holds back finalizeSetup until OK is pressed, and it ignores touches
    // outside.
    if (isDailyWord == true && dailyWordTutorial == false)
    {
      final SmartAlertDialog alertDialog = new HangmanAlertDialog(this, R.style.Theme_Dialog_Hangman);
      alertDialog.setTitle(getString(R.string.Game_dialogTitle_wordOfTheDay));
      alertDialog.setMessage(getString(R.string.Game_dialogMessage_wordOfTheDay));
      alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          getPreferences().edit().putBoolean(DAILY_WORD_TUTORIAL_PREFERENCE_KEY, true).apply();
          finalizeSetup();
        }
      });
      alertDialog.setCanceledOnTouchOutside(false);
      alertDialog.show();
    }
    else
    {
      finalizeSetup();
    }
  }

  @Override
  protected void onStop()
  {
    try
    {
      // Saves the Referee when the screen is left mid-game, so onRetrieveBusinessObjects can
      // restore it. The finally block lets super.onStop run even if scheduling throws.
      if (player != null && referee != null && referee.hasBeenStopped() == false)
      {
        // this means that the user quitted the game without the game being stopped, so we save the state
        SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
        {
          @Override
          protected void runGuarded()
              throws Exception
          {
            logEvent("GameSaved");
            HangmanServices.getInstance().saveReferee(player.getLevelIdentifier(levelsPackage, playerLanguage), referee);
          }
        });
      }
    }
    finally
    {
      super.onStop();
    }
  }

  @Override
  protected void onDestroy()
  {
    // Removes pending ticks so the timer stops posting to the handler, then drops the timer.
    if (dailyWordTimer != null)
    {
      getHandler().removeCallbacks(dailyWordTimer);
      dailyWordTimer = null;
    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    // A levelled game that has no Referee exits directly.
    if (isDailyWord == false && referee == null)
    {
      // we have not managed to recreate the referee, so we just exit
      super.onBackPressed();
      return;
    }
    // A game that has not engaged yet is stopped, and the activity leaves once the stop completes.
    if (isDailyWord == false && referee.isGameEngaged() == false)
    {
      // this means that the game has not started yet, so let's just exit
      referee.stop(new Runnable()
      {
        @Override
        public void run()
        {
          GameActivity.super.onBackPressed();
        }
      });
      return;
    }

    final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
    alertDialog.setTitle(getString(R.string.Game_dialogTitle_leaveGame));
    alertDialog.setMessage(getString(isDailyWord ? R.string.Game_dialogMessage_wordOfTheDay_userExit : R.string.Game_dialogMessage_leaveGame));
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // A confirmed daily-word exit counts as a loss. It is sent online with the elapsed
        // seconds, the play time is stored and the home screen is notified.
        if (isDailyWord == true)
        {
          SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
          {
            @Override
            protected void runGuarded()
                throws Exception
            {
              final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
              final String token = FirebaseInstanceId.getInstance().getToken();
              if (user != null)
              {
                HangmanOnlineServices.getInstance().sendUserResult(dailyWord.compositeKey, user.getUid(), user.getDisplayName(), token, dailyWordTimer.getElapsed() / 1000, false);
              }
              getPreferences().edit().putLong(DAILY_WORD_LAST_PLAY_PREFERENCE_KEY, System.currentTimeMillis()).apply();
              final Intent intent = new Intent(HomeActivity.UPDATE_DAILY_WORD_PLAYABLE_ACTION).putExtra("businessObject", false);
              LocalBroadcastManager.getInstance(GameActivity.this).sendBroadcast(intent);
            }
          });
        }
        // Once the Referee has stopped, the interstitial handler runs with this activity.
        if (referee != null)
        {
          referee.stop(new Runnable()
          {
            @Override
            public void run()
            {
              HangmanAdInterceptor.handleInterstitial(player, GameActivity.this, true);
            }
          });
        }
      }
    });
    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    alertDialog.show();
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    // does nothing
  }

  @Override
  public void onCredits(String cause, int deltaCredits)
  {
    // Negative deltas are spends and play the expense sound. Every change is saved and broadcast
    // as a credit token, so the credit displays update.
    if (deltaCredits < 0)
    {
      getAggregate().getSoundPlayer().play(GameActivity.this, BaseHangmanApplication.SoundTrack.ExpenseCredits, hangmanTheme.getSoundPrefix());
    }
    savePlayerAndAnalytics(true);
    HangmanApplication.getTokenKeeper().rememberTokenAndBroadcast(new MoreCreditsActivity.CreditsTokenKind(deltaCredits));
  }

  @Override
  public void onTimerTick(long delta)
  {
    // delta is in milliseconds and hours wrap. For example, 61500 ms gives 61 s, shown as "01:01",
    // and 3600 s shows "00:00".
    final long elapsed = delta / 1000;
    timerText.setText(String.format("%02d:%02d", (elapsed % 3600L) / 60L, elapsed % 60L));
  }

  @Override
  public void onClick(View view)
  {
    // A single handler serves the lock, sound, hint toggle and next buttons, compared by identity,
    // and the keyboard keys, recognised by their String tag.
    if (view == lockOptions)
    {
      getAggregate().getSoundPlayer().play(GameActivity.this, BaseHangmanApplication.SoundTrack.Lock, hangmanTheme.getSoundPrefix());
      // The new lock state is committed, open use blocks are closed and the icons are refreshed.
      optionsLocked = !optionsLocked;
      getPreferences().edit().putBoolean(OPTIONS_LOCKED_PREFERENCE_KEY, optionsLocked).commit();
      updateLockOptions();
      optionsHandler.closeUseBlocks();
      optionsHandler.updateOptions();
      if (optionsLocked == false)
      {
        final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
        alertDialog.setMessage(getString(HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled()
            ? R.string.Game_dialogMessage_unlockedOptions
            : R.string.Game_dialogMessage_unlockedOptionsWhenCreditsDisabled));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        alertDialog.show();
      }
      logEvent(optionsLocked ? "GameOptionLocked" : "GameOptionUnlocked");
    }
    else if (view == sound)
    {
      final boolean soundNewValue = !getAggregate().getSoundPlayer().isOn();
      // The sound player is switched first, and the flag is then committed to this activity's
      // preferences.
      getAggregate().getSoundPlayer().setOn(this, soundNewValue);
      themeManager.setSound(sound, soundNewValue);
      getPreferences().edit().putBoolean(SOUND_ON_PREFERENCE_KEY, soundNewValue).commit();
      logEvent(soundNewValue ? "SettingsSoundEffectsOn" : "SettingsSoundEffectsOff");
    }
    else if (view == hintToggle)
    {
      // The tag holds Boolean.TRUE while a hint is available and is compared with that instance.
      // Any other tag opens the unlimited hints offer.
      if (hintToggle.getTag() != Boolean.TRUE)
      {
        final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
        alertDialog.setMessage(getString(R.string.Game_dialogMessage_unlimitedHints));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            // we send the user to the additional credits activity
            startActivity(new Intent(getApplicationContext(), MoreCreditsActivity.class).putExtra(BaseHangmanApplication.THEME, theme));
          }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        alertDialog.show();
      }
      else
      {
        // the hint has already been paid, removing the hint does not cancel the payment
        if (hint.getVisibility() == View.VISIBLE)
        {
          final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.inner_slide_out_right);
          animation.setAnimationListener(new SimpleAnimationListener()
          {
            @Override
            public void onAnimationEnd(Animation animation)
            {
              hint.setVisibility(View.INVISIBLE);
            }
          });
          hint.startAnimation(animation);
        }
        else
        {
          // The first display on this word is recorded. On an extra level it also applies
          // Game_extraThemeHintDisplayedMalus once.
          if (referee.isHintDisplayed() == false)
          {
            // we record that the hint has just been used so that the system knows not to propose it for free each time we start a game
            referee.setHintDisplayed();
            // on the extra levels, displaying the hint changes the player's score
            if (HangmanLevel.getLevel(hangmanLevels, playerLevel) instanceof HangmanLevel.ExtraHangmanLevel)
            {
              final int extraPenaltyHint = getResources().getInteger(R.integer.Game_extraThemeHintDisplayedMalus);
              // The value is added to the score as is. The badge shows its negation and picks the
              // bonus or malus animation by its sign.
              referee.addScore(extraPenaltyHint);
              player.setScore(levelsPackage, playerLanguage, playerLevel, referee.getScore());
              currentScore.setText(Long.toString(referee.getScore()));
              savePlayerAndAnalytics(true);
              scoreBonus.setText(getString(R.string.Game_scoreMalus, -extraPenaltyHint));
              final Animation bonusAnimation = AnimationUtils.loadAnimation(getApplicationContext(), extraPenaltyHint > 0 ? R.anim.credits_bonus : R.anim.credits_malus);
              scoreBonus.setBackgroundResource(extraPenaltyHint > 0 ? R.drawable.patch_plus : R.drawable.patch_minus);
              scoreBonus.setText(getString(R.string.Game_scoreMalus, -extraPenaltyHint));

              scoreBonus.setVisibility(View.VISIBLE);
              bonusAnimation.setAnimationListener(new SimpleAnimationListener()
              {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                  scoreBonus.setVisibility(View.INVISIBLE);
                }
              });
              scoreBonus.startAnimation(bonusAnimation);
            }
          }
          hint.setVisibility(View.VISIBLE);
          hint.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.inner_slide_in_right));
        }
      }
      logEvent("GameHintToggled");
    }
    else if (view == next)
    {
      // hasLost writes its answer into the AtomicBoolean, which serves as an output value here.
      final AtomicBoolean hasLost = new AtomicBoolean();
      referee.hasLost(hasLost);
      if (hasLost.get() == false)
      {
        // When the word was not lost, next simply moves on to the following word.
        referee.replay();
        logAnalyticsEvent(Player.AnalyticsEvent.GameReplay);
      }
      else
      {
        // The video resurrection is offered when ads are displayed and no video attempt or video
        // resurrection has happened yet.
        if (hasResurrectedViaVideo == false && hasAttemptedResurrectionViaVideo == false && player.isDisplayAd() == true)
        {
          // the user has lost, he was never offered to watch the video, so we offer him here
          hasAttemptedResurrectionViaVideo = true;
          final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
          alertDialog.setTitle(getString(R.string.Game_dialogTitle_resurrectViaVideo));
          alertDialog.setMessage(getString(R.string.Game_dialogMessage_resurrectViaVideo));
          alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Game_dialogButton_resurrectNo), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              referee.replay();
              getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.GameResurrectVideoNoThanks.toString());
              getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.GameRessurectSpendingLudosNoThanks.toString());
              logAnalyticsEvent(Player.AnalyticsEvent.GameReplay);
              savePlayerAndAnalytics(true);
              dialog.dismiss();
            }
          });
          alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Game_dialogButton_resurrectYes), new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.GameResurrectSeeVideoToResurrect.toString());
              startActivityForResult(new Intent(getApplicationContext(), RewardedActivity.class).putExtra(RewardedActivity.OPENING_CONTEXT, RewardedActivity.OpeningContext.RESURRECT),
                  RESURRECT_REQUEST_CODE);
              getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.GameResurrectSpendingLudoYes.toString());
              dialog.dismiss();
            }
          });
          alertDialog.show();
          getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.ResurectPopupOpened.toString());
        }
        else
        {
          // Without credits, one resurrection is allowed and a second one is refused with this
          // dialog.
          if (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == false && referee.hasResurrected() == true)
          {
            // we display a notification that the user cannot be resurrected this time
            final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
            alertDialog.setMessage(R.string.Game_dialogMessage_impossibleResurrection);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                logAnalyticsEvent(Player.AnalyticsEvent.GameReplay);
                savePlayerAndAnalytics(true);
                referee.replay();
                dialog.dismiss();
              }
            });
            alertDialog.show();
          }
          else
          {
            final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
            final int resurrectionCreditsCount = getResources().getInteger(R.integer.Game_optionResurrectionValue);
            alertDialog.setMessage(HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() ? getString(R.string.Game_dialogMessage_resurrect, resurrectionCreditsCount)
                : getString(R.string.Game_dialogMessage_oneResurrection));
            // When the balance is below the cost, the resurrect button is replaced by a link to
            // buy more credits.
            if (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() && player.getCredits() < resurrectionCreditsCount)
            {
              // the player does not have enough credits, we propose to buy more
              alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.Game_dialogButton_moreCredits), new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  // we send the user to the additional credits activity
                  startActivity(new Intent(getApplicationContext(), MoreCreditsActivity.class).putExtra(BaseHangmanApplication.THEME, theme));
                  dialog.dismiss();
                }
              });
            }
            else
            {
              // the player has at least enough credits to resurrect, we can propose to do it now
              alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Game_dialogButton_resurrectYes), new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  // The button exists only when the balance covers the cost, as checked above, so
                  // the spend comes first and the resurrection follows it.
                  if (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == true)
                  {
                    player.expenseCredits(resurrectionCreditsCount, GameActivity.this);
                  }
                  final Runnable onStartRunnable = referee.resurrect();
                  player.setScore(levelsPackage, playerLanguage, playerLevel, referee.getScore());
                  LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BaseHangmanApplication.SCORE_CHANGED_ACTION));
                  player.addLostWord(levelsPackage, playerLevel, playerLanguage, words, referee.getWord().word);
                  currentScore.setText(Long.toString(referee.getScore()));
                  onStartRunnable.run();

                  getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.GameResurrectSpendingLudoYes.toString());
                  logAnalyticsEvent(Player.AnalyticsEvent.GameResurrection);
                  savePlayerAndAnalytics(true);

                  dialog.dismiss();
                }
              });
            }
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Game_dialogButton_resurrectNo), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                // Declining resets both video flags, so the video is offered again after the next
                // loss.
                hasAttemptedResurrectionViaVideo = false;
                hasResurrectedViaVideo = false;
                getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.GameRessurectSpendingLudosNoThanks.toString());
                logAnalyticsEvent(Player.AnalyticsEvent.GameReplay);
                savePlayerAndAnalytics(true);
                referee.replay();
                dialog.cancel();
              }
            });
            alertDialog.show();
            getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.ResurectPopupOpened.toString());
          }
        }
      }
    }
    else if (view.getTag() instanceof String)
    {
      // Taps made while a win is playing out are ignored.
      if (referee.hasWon() == true)
      {
        // this means there was something like an animation taking place, not a real hit
        return;
      }
      final String letter = (String) view.getTag();
      if (HINT_LETTER.equals(letter) == false)
      {
        referee.onLetter(letter);
      }
      else
      {
        showOptionsDialog();
      }
    }
  }

  /**
   * Creates a fresh Referee that starts from the score stored for the level.
   */
  protected Referee computeNewReferee(long defaultScore)
  {
    return new Referee(defaultScore);
  }

  private void finalizeSetup()
  {
    // Starts a new word when the Referee holds none, and resumes the saved word otherwise. Only
    // after this do the hint toggle and the next button accept clicks.
    if (referee.getWord() == null)
    {
      referee.start();
    }
    else
    {
      // we resume the game where it was interrupted when it was quitted
      referee.resume();
    }

    hintToggle.setOnClickListener(this);
    next.setOnClickListener(this);

    if (referee.isUsingJoker() == true)
    {
      additionalAttempt.setVisibility(View.VISIBLE);
    }

    // A restored Referee that had already lost shows the lost panel again.
    final AtomicBoolean hasLost = new AtomicBoolean();
    if (referee.hasLost(hasLost) == true)
    {
      updateWhenLost();
    }

    if (isDailyWord == true)
    {
      levelBlock.setVisibility(View.INVISIBLE);
      goalBlock.setVisibility(View.INVISIBLE);
      highScoreBlock.setVisibility(View.INVISIBLE);
      currentScoreBlock.setVisibility(View.INVISIBLE);
      optionsBlock.setVisibility(View.INVISIBLE);
      lockOptions.setVisibility(View.GONE);
    }

    // Reads the previous timestamp, then overwrites it with now. On the very first launch the
    // stored value is 0, and no gift is offered.
    final long timeStamp = getPreferences().getLong(LAST_STARTED_GAME_TIMESTAMP_PREFERENCE_KEY, 0);
    final Calendar calendar = new GregorianCalendar();
    calendar.setTimeInMillis(timeStamp);
    final Calendar now = new GregorianCalendar();
    getPreferences().edit().putLong(LAST_STARTED_GAME_TIMESTAMP_PREFERENCE_KEY, now.getTimeInMillis()).commit();

    // The gift needs the credits flavor, an earlier launch, and a different day of year. For
    // example, a last launch on day 30 and a launch today on day 31 qualify.
    if (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == true && timeStamp != 0 && calendar.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR))
    {
      boolean displayAd = player.isDisplayAd();
      if (displayAd == false)
      {
        // Ad-free players get 5 credits at once, with this activity as credits listener. Other
        // players are offered a video.
        player.purchaseCredits(5, false, GameActivity.this);
      }
      final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
      alertDialog.setCancelable(false);
      if (displayAd == true)
      {
        alertDialog.setTitle(getString(R.string.Game_dialogTitle_videoOfferedCredits));
      }
      alertDialog.setMessage(getString(displayAd == true ? R.string.Game_dialogMessage_videoOfferedCredits : R.string.Game_dialogMessage_offeredCredits, 5));
      alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(displayAd == true ? R.string.Game_dialogButton_videoYes : android.R.string.ok),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
              if (displayAd == true)
              {
                getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.DailyVideoYes.toString());
                startActivityForResult(new Intent(getApplicationContext(), RewardedActivity.class).putExtra(RewardedActivity.OPENING_CONTEXT, RewardedActivity.OpeningContext.DAILY),
                    DAILY_CREDITS_REQUEST_CODE);
              }
            }
          });
      if (displayAd == true)
      {
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Game_dialogButton_videoNo), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.cancel();
            getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.DailyVideoNoThanks.toString());
          }
        });
      }
      // The dialog is not shown in daily-word mode, although ad-free players were already credited
      // above.
      if (isDailyWord == false)
      {
        alertDialog.show();
      }
    }
  }

  final void showOptionsDialog()
  {
    // this must be recomputed every time the options list is displayed
    final List<OptionCalllable> possibleOptions = computeOptionCallables();
    final int[] creditsCosts = getResources().getIntArray(R.array.Game_optionsCostValues);

    final SmartAlertDialog alertDialog = new HangmanAlertDialog(smartDialogContextWrapper, theme);
    final ListView listView = alertDialog.setListView(null);
    final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, theme);
    // The option background and text color are read from the dialog theme's attributes, and the
    // TypedArray is then recycled.
    final TypedArray array = contextThemeWrapper.obtainStyledAttributes(R.styleable.DialogStyle);
    // the option background and text color come from the dialog style attributes
    final int backgroundResourceId = array.getResourceId(R.styleable.DialogStyle_optionBackground, R.drawable.bt_long);
    final Integer[] iconResourceIds = new Integer[] { R.drawable.give_hint, R.drawable.ic_additional_attempt, R.drawable.add_letter, R.drawable.remove_letter,
        R.drawable.next_word_without_losing };
    final String[] hintCosts = getResources().getStringArray(R.array.Game_optionsCosts);
    final int textColor = array.getColor(R.styleable.DialogStyle_optionTextColor, getResources().getColor(R.color.letter));
    array.recycle();

    listView.setAdapter(new ArrayAdapter<CharSequence>(contextThemeWrapper, R.layout.game_dialog_option_item, android.R.id.text1,
        getResources().getStringArray(R.array.Game_options))
    {
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        final View view = super.getView(position, convertView, parent);
        final View child = view.findViewById(R.id.container);
        child.setBackgroundResource(backgroundResourceId);
        final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        text1.setTextColor(textColor);
        text1.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.RegularTypeface));
        final TextView text2 = (TextView) view.findViewById(android.R.id.text2);
        text2.setTextColor(textColor);
        text2.setText(hintCosts[position]);
        text2.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.BoldTypeface));
        ((ImageView) view.findViewById(android.R.id.icon)).setImageResource(iconResourceIds[position]);
        child.setEnabled(isEnabled(position));
        return view;
      }

      @Override
      public boolean isEnabled(int position)
      {
        // A row is enabled when its option can run and either credits are disabled or the balance
        // covers the cost at that position.
        return possibleOptions.get(position).isEnabled() == true
            && (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == false || player.getCredits() >= creditsCosts[position]);
      }
    });
    alertDialog.setListViewListener(listView, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        final OptionCalllable option = possibleOptions.get(which);
        // A failed call keeps the dialog open. The credit counter is animated with the negated
        // cost in both cases.
        if (option.call() == true)
        {
          dialog.dismiss();
        }
        moreCreditsViewHolder.onSynchronizeDisplayObjects(player.getCredits(), -option.getCreditsCost());
      }
    });
    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Game_dialogButton_moreCredits), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();

        // we send the user to the additional credits activity
        startActivity(new Intent(getApplicationContext(), MoreCreditsActivity.class).putExtra(BaseHangmanApplication.THEME, theme));
      }
    });
    alertDialog.show();

    logEvent("GameJokerHit");
  }

  private List<OptionCalllable> computeOptionCallables()
  {
    // Options come in a fixed order: hint, extra attempt, add letter, remove letter, next word;
    // option i reads creditsCosts[i]. Each call checks availability again, then charges unless
    // isFree, and a non-null expenseCredits result counts as paid.
    final int[] creditsCosts = getResources().getIntArray(R.array.Game_optionsCostValues);

    List<OptionCalllable> possibleOptions = new ArrayList<OptionCalllable>();
    // display definition
    possibleOptions.add(new OptionCalllable()
    {
      @Override
      public boolean isEnabled()
      {
        // The hint option is disabled while the hint is already free and the word has a
        // definition.
        return referee.canDisplayHint() && referee.isHintFreelyAvailableAndWordHasDefinition() == false;
      }

      @Override
      public int getCreditsCost()
      {
        return creditsCosts[0];
      }

      @Override
      public boolean call()
      {
        hintToggle.setImageResource(R.drawable.unlocked_give_hint);
        hintToggle.setTag(Boolean.TRUE);
        // isFree is not consulted here, since purchaseAndDisplayHint applies its own credits
        // check.
        purchaseAndDisplayHint(getCreditsCost(), null);
        return true;
      }
    });
    // add additional attempt
    possibleOptions.add(new OptionCalllable()
    {
      @Override
      public boolean isEnabled()
      {
        return referee.canUseJoker();
      }

      @Override
      public int getCreditsCost()
      {
        return creditsCosts[1];
      }

      @Override
      public boolean call()
      {
        // we allow the joker
        if (referee.canUseJoker() == true && (isFree() || player.expenseCredits(getCreditsCost(), GameActivity.this) != null))
        {
          // the option is available
          referee.useJoker();
          additionalAttempt.setVisibility(View.VISIBLE);
          additionalAttempt.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.small_scale_in_unzoom));
          logAnalyticsEvent(Player.AnalyticsEvent.GameJokerBuy);
          return true;
        }
        return false;
      }
    });
    // add letter
    possibleOptions.add(new OptionCalllable()
    {
      @Override
      public boolean isEnabled()
      {
        return referee.canUnveilLetter();
      }

      @Override
      public int getCreditsCost()
      {
        return creditsCosts[2];
      }

      @Override
      public boolean call()
      {
        if (referee.canUnveilLetter() && (isFree() || player.expenseCredits(getCreditsCost(), GameActivity.this) != null))
        {
          referee.unveilLetter();
          logAnalyticsEvent(Player.AnalyticsEvent.GameUnveiledLetterBuy);
          return true;
        }
        return false;
      }
    });
    // remove letter
    possibleOptions.add(new OptionCalllable()
    {
      @Override
      public boolean isEnabled()
      {
        return referee.canRemoveLetter();
      }

      @Override
      public int getCreditsCost()
      {
        return creditsCosts[3];
      }

      @Override
      public boolean call()
      {
        if (referee.canRemoveLetter() && (isFree() || player.expenseCredits(getCreditsCost(), GameActivity.this) != null))
        {
          referee.removeLetter();
          logAnalyticsEvent(Player.AnalyticsEvent.GameLetterRemoveBuy);
          return true;
        }
        return false;
      }
    });
    // next word
    possibleOptions.add(new OptionCalllable()
    {
      @Override
      public boolean isEnabled()
      {
        return referee.canSkip();
      }

      @Override
      public int getCreditsCost()
      {
        return creditsCosts[4];
      }

      @Override
      public boolean call()
      {
        if (referee.canSkip() && (isFree() || player.expenseCredits(getCreditsCost(), GameActivity.this) != null))
        {
          referee.skipWord();
          return true;
        }
        return false;
      }
    });
    return possibleOptions;
  }

  private void savePlayerAndAnalytics(final boolean savePlayer)
  {
    // Runs on a guarded background command. Analytics are saved on every call, and the player only
    // when savePlayer is true.
    SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
    {
      @Override
      protected void runGuarded()
          throws Exception
      {
        if (savePlayer == true)
        {
          HangmanServices.getInstance().savePlayer(player);
        }
        HangmanServices.getInstance().savePlayerAnalytics(playerAnalytics);
      }
    });
  }

  private void logAnalyticsEvent(Player.AnalyticsEvent analyticsEvent)
  {
    // Records the event in the player's analytics and also sends it as a platform event.
    playerAnalytics.onAnalyticsEvent(playerLevel, analyticsEvent);
    logEvent(analyticsEvent.toString());
  }

  final void logEvent(String platformEvent)
  {
    // Attaches the level index and the language to every platform event.
    final Bundle bundle = new Bundle();
    bundle.putInt("level", playerLevel);
    bundle.putString("language", playerLanguage);
    getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), platformEvent, bundle);
  }

  private void updateLockOptions()
  {
    lockOptions.setImageResource(optionsLocked == false ? R.drawable.bt_unlocked : R.drawable.bt_locked);
  }

  /**
   * Pairs a container view with its text view, for both the word slots and the keyboard keys.
   */
  private static final class UnveiledLetter
  {

    public final View wrapper;

    public final TextView letter;

    private UnveiledLetter(View wrapper, TextView letter)
    {
      this.wrapper = wrapper;
      this.letter = letter;
    }
  }

  private void logGameJob(boolean isStart)
  {
    final Bundle bundle = new Bundle();
    bundle.putInt("level", playerLevel);
    bundle.putString("language", playerLanguage);
    // The start event carries the level and language bundle, and the end event is sent without
    // one.
    if (isStart == true)
    {
      getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), "Game Start", bundle);
    }
    else
    {
      getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), "Game End");
    }
  }

  private void updateWhenLost()
  {
    // Shows the lost panel with the definition when the word has one, and hides the keyboard.
    if (referee.getWord().hasDefinition() == true)
    {
      lostText.setText(getString(R.string.Game_lostText, referee.getWord().definition));
      lostText.setVisibility(View.VISIBLE);
    }
    else
    {
      lostText.setVisibility(View.GONE);
    }
    lostBlock.setVisibility(View.VISIBLE);
    lettersWrapperBlock.setVisibility(View.INVISIBLE);
  }

  private void purchaseAndDisplayHint(int creditsCost, DialogInterface dialog)
  {
    // The hint shows when the Referee allows it and the hint is free (cost of 0 or less, or
    // credits disabled), or when expenseCredits succeeds. The dialog argument is dismissed on
    // success only, and callers in this class pass null.
    if (referee.canDisplayHint() && (creditsCost <= 0 || HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == false
        || player.expenseCredits(creditsCost, GameActivity.this) != null))
    {
      // we record that the hint has just been used so that the system knows not to propose it for free each time we start a game
      referee.setHintDisplayed();
      hint.setText(referee.getWord().definition);
      hintToggle.setVisibility(View.VISIBLE);
      hint.setVisibility(View.VISIBLE);
      hint.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.inner_slide_in_right));
      hintToggle.startAnimation(zoomInAndOutAnimation);
      logAnalyticsEvent(Player.AnalyticsEvent.GameHintBuy);
      // A cost of -1, the free automatic display, skips GameHintDisplay, and a cost of 0 or more
      // logs it.
      if (creditsCost >= 0)
      {
        logAnalyticsEvent(Player.AnalyticsEvent.GameHintDisplay);
      }
      if (dialog != null)
      {
        dialog.dismiss();
      }
    }
  }

  /**
   * Owns the options bar. Each OptionCalllable gets a row with an icon, a use button, a cost and
   * an explanation, tagged with its index so clicks find their ViewsHolder.
   */
  private final class OptionsHandler
      implements View.OnClickListener
  {

    /**
     * Views of one option, plus whether its explanation is open. While options are locked, an open
     * explanation shows the unlocked icon.
     */
    private final class ViewsHolder
    {

      private final OptionCalllable optionCallable;

      private final ImageView option;

      private final View use;

      private final View useBlock;

      private boolean explanationDisplayed;

      public ViewsHolder(OptionCalllable optionCallable, ImageView option, View useBlock, View use)
      {
        this.optionCallable = optionCallable;
        this.option = option;
        this.useBlock = useBlock;
        this.use = use;
      }
    }

    private final LinearLayout container;

    private final List<ViewsHolder> viewsHolders = new ArrayList<ViewsHolder>();

    public OptionsHandler(LinearLayout container)
    {
      this.container = container;
    }

    public void update(List<OptionCalllable> optionCallables)
    {
      // Discards every row and rebuilds from the list. The string arrays are read by position, so
      // the list must follow their order.
      container.removeAllViews();
      viewsHolders.clear();
      final String[] creditsTickets = container.getResources().getStringArray(R.array.Game_optionsCosts);
      final String[] optionExplications = container.getResources().getStringArray(R.array.Game_options);
      int optionOffset = 0;
      for (OptionCalllable optionCallable : optionCallables)
      {
        LayoutInflater.from(container.getContext()).inflate(R.layout.game_option, container);
        final View view = container.getChildAt(container.getChildCount() - 1);
        final ImageButton option = (ImageButton) view.findViewById(R.id.option);
        final View optionUseBlock = view.findViewById(R.id.useBlock);
        final TextView optionUse = (TextView) view.findViewById(R.id.use);
        optionUse.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.RegularTypeface));

        viewsHolders.add(new ViewsHolder(optionCallable, option, optionUseBlock, optionUse));

        final TextView optionCredits = (TextView) view.findViewById(R.id.credits);
        final TextView optionExplanation = (TextView) view.findViewById(R.id.explanation);
        optionCredits.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.BoldTypeface));
        optionCredits.setText(creditsTickets[optionOffset]);
        optionCredits.setSelected(true);
        // The cost label is hidden when credits are disabled.
        if (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == false)
        {
          optionCredits.setVisibility(View.GONE);
        }
        optionExplanation.setTypeface(getAggregate().getTypeface(BaseHangmanApplication.Typefaces.RegularTypeface));
        optionExplanation.setText(optionExplications[optionOffset]);
        optionExplanation.setSelected(true);

        optionOffset++;

        // The index tag matches the holder's position in viewsHolders.
        option.setTag(viewsHolders.size() - 1);
        optionUse.setTag(viewsHolders.size() - 1);
        optionUse.setOnClickListener(this);
      }
      updateOptions();
    }

    @Override
    public void onClick(View view)
    {
      // Clicks after a loss or a win are ignored.
      if (referee.hasLost(new AtomicBoolean()) == true || referee.hasWon() == true)
      {
        // this means there was something like an animation taking place, not a real hit
        return;
      }
      final Integer optionNumber = (Integer) view.getTag();
      final ViewsHolder viewsHolder = viewsHolders.get(optionNumber);
      boolean used = false;
      // When options are locked, tapping the icon toggles the explanation. When they are unlocked,
      // the tap uses the option directly.
      if (view == viewsHolder.option)
      {
        if (optionsLocked == false)
        {
          // we also used the option
          used = attemptUsingOption(viewsHolder);
        }
        else
        {
          viewsHolder.explanationDisplayed = !viewsHolder.explanationDisplayed;
        }
      }
      else if (view == viewsHolder.use)
      {
        used = attemptUsingOption(viewsHolder);
      }
      // After a use, the used-options block is shown and this row's use block closes. Otherwise an
      // icon tap toggles the use block and hides the used-options block while it is open.
      updateOptions();
      if (used == true)
      {
        showHideUsedOptionsBlock(true);
        showHideUsedBlock(viewsHolder.useBlock, false);
      }
      else if (view == viewsHolder.option)
      {
        boolean show = !(viewsHolder.useBlock.getVisibility() == View.VISIBLE);
        if (show == true)
        {
          getAggregate().getSoundPlayer().play(GameActivity.this, BaseHangmanApplication.SoundTrack.Option, hangmanTheme.getSoundPrefix());
        }
        showHideUsedBlock(viewsHolder.useBlock, show);
        // if the use option block is displayed, we don't want to display the "last options used" block
        showHideUsedOptionsBlock(show == false);
      }
      // Closes the use block and the explanation of every other row.
      for (int i = 0; i < viewsHolders.size(); i++)
      {
        // we don't want to close it if this is the one that we want to display, with a click
        if (i != optionNumber)
        {
          final ViewsHolder otherViewsHolder = viewsHolders.get(i);
          showHideUsedBlock(otherViewsHolder.useBlock, false);
          otherViewsHolder.explanationDisplayed = false;
          updateOption(i);
        }
      }
    }

    private boolean attemptUsingOption(final ViewsHolder viewsHolder)
    {
      boolean used = false;
      // With credits enabled and too small a balance, the credits screen opens instead. A
      // successful call rebuilds all rows.
      if (HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == true && player.getCredits() < viewsHolder.optionCallable.getCreditsCost())
      {
        // the player does not have enough credits, we propose to buy more
        // we send the user to the additional credits activity
        startActivity(new Intent(getApplicationContext(), MoreCreditsActivity.class).putExtra(BaseHangmanApplication.THEME, theme));
      }
      else
      {
        if (viewsHolder.optionCallable.call() == true)
        {
          // NOTE that all the options will have to be re-added to the list as the status of each is quite likely to have been modified
          update(computeOptionCallables());
          used = true;
        }
      }
      return used;
    }

    public void closeUseBlocks()
    {
      // Hides every use block at once, without an animation.
      for (int i = 0; i < viewsHolders.size(); i++)
      {
        final ViewsHolder viewsHolder = viewsHolders.get(i);
        viewsHolder.useBlock.setVisibility(View.INVISIBLE);
        viewsHolder.explanationDisplayed = false;
      }
    }

    public void updateOptions()
    {
      for (int i = 0; i < viewsHolders.size(); i++)
      {
        updateOption(i);
      }
    }

    private void updateOption(int optionNumber)
    {
      // The three icon arrays hold five entries each, matching the option order.
      final int[] lockedResourceIcons = new int[] { R.drawable.locked_give_hint, R.drawable.locked_additional_attempt, R.drawable.locked_add_letter,
          R.drawable.locked_remove_letter, R.drawable.locked_next_word };
      final int[] unlockedResourceIcons = new int[] { R.drawable.unlocked_give_hint, R.drawable.unlocked_additional_attempt, R.drawable.unlocked_add_letter,
          R.drawable.unlocked_remove_letter, R.drawable.unlocked_next_word };
      final int[] disabledResourceIcons = new int[] { R.drawable.disabled_give_hint, R.drawable.disabled_additional_attempt, R.drawable.disabled_add_letter,
          R.drawable.disabled_remove_letter, R.drawable.disabled_next_word };
      final ViewsHolder viewsHolder = viewsHolders.get(optionNumber);
      // An enabled option shows the unlocked icon when options are unlocked or its explanation is
      // open, and the locked icon otherwise. A disabled option loses its click listener.
      if (viewsHolder.optionCallable.isEnabled() == true)
      {
        viewsHolder.option.setImageResource(optionsLocked == false || viewsHolder.explanationDisplayed == true ? unlockedResourceIcons[optionNumber]
            : lockedResourceIcons[optionNumber]);
        viewsHolder.option.setOnClickListener(this);
        viewsHolder.option.setEnabled(true);
      }
      else
      {
        // the option cannot be used
        viewsHolder.option.setImageResource(disabledResourceIcons[optionNumber]);
        viewsHolder.option.setOnClickListener(null);
        viewsHolder.option.setEnabled(false);
      }
    }

    private void showHideUsedOptionsBlock(boolean shouldBeDisplayed)
    {
      if (shouldBeDisplayed == true)
      {
        // The visibility checks keep an animation from restarting. On hide, the view becomes
        // INVISIBLE only when the fade ends.
        if (usedOptionsBlock.getVisibility() != View.VISIBLE)
        {
          final Animation animation = AnimationUtils.loadAnimation(container.getContext(), android.R.anim.fade_in);
          usedOptionsBlock.startAnimation(animation);
          usedOptionsBlock.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (usedOptionsBlock.getVisibility() != View.INVISIBLE)
        {
          final Animation animation = AnimationUtils.loadAnimation(container.getContext(), android.R.anim.fade_out);
          animation.setAnimationListener(new SimpleAnimationListener()
          {
            @Override
            public void onAnimationEnd(Animation animation)
            {
              usedOptionsBlock.setVisibility(View.INVISIBLE);
            }
          });
          usedOptionsBlock.startAnimation(animation);
        }
      }
    }

    private void showHideUsedBlock(final View useBlock, boolean shouldBeDisplayed)
    {
      if (shouldBeDisplayed == true)
      {
        // Same pattern as above, with the use block sliding in and out from the left.
        if (useBlock.getVisibility() != View.VISIBLE)
        {
          final Animation animation = AnimationUtils.loadAnimation(container.getContext(), R.anim.inner_slide_in_left);
          useBlock.startAnimation(animation);
          useBlock.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (useBlock.getVisibility() != View.INVISIBLE)
        {
          final Animation animation = AnimationUtils.loadAnimation(container.getContext(), R.anim.inner_slide_out_left);
          animation.setAnimationListener(new SimpleAnimationListener()
          {
            @Override
            public void onAnimationEnd(Animation animation)
            {
              useBlock.setVisibility(View.INVISIBLE);
            }
          });
          useBlock.startAnimation(animation);
        }
      }
    }
  }

  /**
   * Contract for one option: isEnabled drives the display, call performs the option and reports
   * success, and getCreditsCost reads its price. isFree is true when the credits flavor is
   * disabled.
   */
  private static abstract class OptionCalllable
  {
    public abstract boolean isEnabled();

    public abstract boolean call();

    public abstract int getCreditsCost();

    public final boolean isFree()
    {
      return HangmanServices.getInstance().flavorConfiguration.areCreditsEnabled() == false;
    }
  }

  /**
   * Resolves theme resource names with getIdentifier. A result of 0 means the name is not defined,
   * and the view then keeps its layout styling.
   */
  private static final class ThemeManager
  {

    private final Context context;

    private final HangmanTheme theme;

    public ThemeManager(Context context, HangmanTheme theme)
    {
      this.context = context;
      this.theme = theme;
    }

    public ThemeManager setSceneBackground(View view)
    {
      view.setBackgroundDrawable(context.getResources().getDrawable(theme.sceneBackgroundResource));
      return this;
    }

    public ThemeManager setHeaderBackground(View view)
    {
      final int imageResource = context.getResources().getIdentifier(theme.getHeaderBackgroundImageResourceId(), "drawable", context.getPackageName());
      if (imageResource != 0)
      {
        view.setBackgroundDrawable(context.getResources().getDrawable(imageResource));
      }
      return this;
    }

    public ThemeManager setScore(TextView view)
    {
      // The text color is applied only when the theme defines one, while the bold font is applied
      // on every call.
      final int textColor = context.getResources().getIdentifier(theme.getScoreColorResourceId(), "color", context.getPackageName());
      if (textColor != 0)
      {
        view.setTextColor(context.getResources().getColor(textColor));
      }
      view.setTypeface(ResourcesCompat.getFont(context, R.font.yanonekaffeesatz_bold));
      return this;
    }

    public ThemeManager setMoreCreditsImage(ImageView view)
    {
      final int imageResource = context.getResources().getIdentifier(theme.getMoreCreditsImageResourceId(), "drawable", context.getPackageName());
      if (imageResource != 0)
      {
        view.setImageDrawable(context.getResources().getDrawable(imageResource));
      }
      return this;
    }

    public ThemeManager setLetterTypefaceColorSize(TextView view, boolean keyboard)
    {
      setLetterTypeface(view);
      setLetterColorSize(view, keyboard);
      return this;
    }

    public void setLetterColorSize(TextView view, boolean keyboard)
    {
      final int textColor = context.getResources().getIdentifier(theme.getLetterColorResourceId(), "color", context.getPackageName());
      if (textColor != 0)
      {
        view.setTextColor(context.getResources().getColorStateList(textColor));
      }
    }

    public void setLetterTypeface(TextView view)
    {
      view.setTypeface(theme.letterTypeface);
    }

    public ThemeManager setLetterMarginPaddingAndBackground(View view, boolean keyboard)
    {
      // The background is applied whenever the theme defines one. Margins are set only when
      // keyboard is false, and the view then needs MarginLayoutParams.
      final int imageResource = context.getResources().getIdentifier(theme.getLetterBackgroundImageResourceId(), "drawable", context.getPackageName());
      if (imageResource != 0)
      {
        view.setBackgroundDrawable(context.getResources().getDrawable(imageResource));
      }

      if (keyboard == false)
      {
        final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        final int margin = context.getResources().getIdentifier(theme.getLetterHorizontalMarginResourceId(keyboard), "dimen", context.getPackageName());
        if (margin != 0)
        {
          marginLayoutParams.leftMargin = marginLayoutParams.rightMargin = context.getResources().getDimensionPixelSize(margin);
        }
      }
      return this;
    }

    public void setPiece(ImageView view, int hangmanPiece)
    {
      final int imageResource = context.getResources().getIdentifier(theme.getPieceImageResourceId(hangmanPiece), "drawable", context.getPackageName());
      if (imageResource != 0)
      {
        view.setImageDrawable(context.getResources().getDrawable(imageResource));
      }
    }

    public void setButton(View view, boolean enabled)
    {
      // The text color is applied only when enabled is true, and the view must then be a TextView.
      final int imageResource = context.getResources().getIdentifier(theme.getButtonImageResourceId(enabled), "drawable", context.getPackageName());
      if (imageResource != 0)
      {
        view.setBackgroundDrawable(context.getResources().getDrawable(imageResource));
      }
      if (enabled == true)
      {
        final int textColor = context.getResources().getIdentifier(theme.getButtonTextColorResourceId(), "color", context.getPackageName());
        if (textColor != 0)
        {
          ((TextView) view).setTextColor(context.getResources().getColor(textColor));
        }
      }
    }

    public void setSound(ImageButton soundButton, boolean soundOn)
    {
      // Draws the disabled-button background, then the sound on or sound off icon.
      setButton(soundButton, false);
      final int soundImageResource = context.getResources().getIdentifier(soundOn ? theme.getSoundOnImageResourceId() : theme.getSoundOffImageResourceId(), "drawable",
          context.getPackageName());
      if (soundImageResource != 0)
      {
        soundButton.setImageDrawable(context.getResources().getDrawable(soundImageResource));
      }
    }

    public void setLettersBlock(View view)
    {
      final int lettersBlockImageResource = context.getResources().getIdentifier(theme.getLettersBlockBackgroundImageResourceId(), "drawable",
          context.getPackageName());
      if (lettersBlockImageResource != 0)
      {
        view.setBackgroundDrawable(context.getResources().getDrawable(lettersBlockImageResource));
      }
    }

    public void setPaneTextColor(TextView lostText)
    {
      // Resolves the pane text color by its name in the theme.
      lostText.setTextColor(context.getResources().getColor(context.getResources().getIdentifier(theme.getPaneTextColorResourceId(), "color", context.getPackageName())));
    }

    public void setJoker(ImageButton joker)
    {
      joker.setImageResource(getJokerImageResourceId(false));
    }

    /**
     * Resolves the joker image by name, for the used or unused state.
     */
    public int getJokerImageResourceId(boolean used)
    {
      return context.getResources().getIdentifier(theme.getJokerImageResourceId(used), "drawable", context.getPackageName());
    }

    public String getLetter(String letter)
    {
      // Delegates to the theme's letter rendering.
      return theme.getLetter(letter);
    }

  }

}
