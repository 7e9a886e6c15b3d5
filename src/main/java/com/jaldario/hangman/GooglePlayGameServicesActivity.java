/*
 * Drives a Google Play Games session and then opens the achievements or a leaderboard screen, or
 * confirms the connection or disconnection with a toast. On display-object retrieval the activity
 * registers itself as the GameHelper listener, then signs in, signs out or reconnects depending on
 * the current state and the intent extras. The listener callbacks record the sign-in state in the
 * preferences and finish the activity.
 */
package com.jaldario.hangman;

import android.util.Log;
import android.widget.Toast;

import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.GameHelper;
import com.google.example.games.basegameutils.SmartBaseGameActivity;
import com.talvovel.droid4me.LifeCycle;

@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
public final class GooglePlayGameServicesActivity extends SmartBaseGameActivity<HangmanActivityAggregate>
{

  /**
   * The intent's extra key used to pass the achievement ID, which leads to the "achievement view".
   */
  public static final String ACHIEVEMENT_ID = "achievementId";

  /**
   * The intent's extra key used to pass the leaderboard ID, which leads to the "leaderboard view".
   */
  public static final String LEADERBOARD_ID = "leaderboardId";

  /**
   * Intent extra key that, when the user is already signed in, makes the activity sign out instead
   * of reconnecting; only its presence is checked, never its value.
   */
  public static final String SIGN_OUT = "signOut";

  @Override
  public void onRetrieveDisplayObjects()
  {
    // Registered before any sign-in, sign-out or reconnection call so the resulting callbacks
    // below reach this activity.
    GameHelper.getInstance().setListener(this);
    if (isGooglePlayServicesAvailable(getApplicationContext()) == false)
    {
      finish();
    }
    // When not signed in, sign-in is started whatever extras the intent holds.
    if (isSignedIn() == false)
    {
      Log.w("toto", "onRetrieveDisplayObjects: sign in"); // TODO trace
      beginUserInitiatedSignIn();
    }
    else if (getIntent() != null && getIntent().getStringExtra(SIGN_OUT) != null)
    {
      Log.w("toto", "onRetrieveDisplayObjects: sign out"); // TODO trace
      signOut();
    }
    else
    {
      Log.w("toto", "onRetrieveDisplayObjects: reconnect"); // TODO trace
      reconnectClient();
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
  }

  @Override
  public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Cleared so the shared GameHelper singleton no longer refers to this activity once stopped.
    GameHelper.getInstance().setListener(null);
  }

  @Override
  public void onSignInFailed()
  {
    finish();
  }

  @Override
  public void onSignInSucceeded()
  {
    SettingsActivity.setSignedInToGooglePlayGameServices(getPreferences(), true);
    final String achievementId = getIntent().getStringExtra(ACHIEVEMENT_ID);
    final String leaderboardId = getIntent().getStringExtra(LEADERBOARD_ID);
    // The achievement extra wins when both extras are set; only its presence matters, while the
    // leaderboard ID is passed on to the leaderboard intent.
    if (achievementId != null)
    {
      getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.AchievementsOpened.toString());
      startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), 0);
    }
    else if (leaderboardId != null)
    {
      getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), BaseHangmanApplication.AnalyticsEventKind.LeaderboardOpened.toString());
      startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardId), 0);
    }
    else
    {
      Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.Settings_playGames_connected), Toast.LENGTH_LONG).show();
    }
    // Reached in every branch, right after launching the achievements or leaderboard screen.
    finish();
  }

  @Override
  public void onDisconnect()
  {
    // Records the signed-out state, which the splash screen's score submission check reads.
    SettingsActivity.setSignedInToGooglePlayGameServices(getPreferences(), false);
    Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.Settings_playGames_disconnected), Toast.LENGTH_LONG).show();
    finish();
  }

}
