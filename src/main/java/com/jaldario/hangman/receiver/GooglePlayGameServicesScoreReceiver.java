/*
 * Pushes Hangman leaderboard scores and level achievements to Google Play Game Services when a
 * broadcast arrives, and does nothing when Play Services are unavailable. onReceive chooses the
 * work from the intent: either every stored score and achievement for the submit-all action, or
 * the single level and score carried as extras. It wraps that work in a guarded command kept in
 * the runnable field, then builds and connects a new GoogleApiClient. The command is executed only
 * once the client reports onConnected, so the field must be set before connect is called. Each
 * branch disconnects the client after its last asynchronous result has been handled.
 */
package com.jaldario.hangman.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jaldario.hangman.R;
import com.jaldario.hangman.bo.HangmanLevel;
import com.jaldario.hangman.bo.HangmanLevel.LevelsPackage;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.example.games.basegameutils.SmartBaseGameActivity;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.content.SmartBroadcastReceiver;

/**
 * An Android {@link BroadcastReceiver} which pushes the scores and achievements to the Google Play Game Services.
 */
public final class GooglePlayGameServicesScoreReceiver
    extends SmartBroadcastReceiver
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

  /**
   * The parameter containing the serialized {@link HangmanLevel} instance.
   */
  public final static String LEVEL = "level";

  /**
   * The parameter containing the score.
   */
  public final static String SCORE = "score";

  /**
   * The intent action used in order to notify that all the scores and achievements should be submitted.
   */
  public final static String SUBMIT_ALL_ACTION = "submitAllAction";

  /**
   * Rebuilt on every broadcast; the commands read this field when they run, which is after the
   * connection has succeeded.
   */
  private GoogleApiClient googleApiClient;

  /**
   * Work prepared by onReceive and executed by onConnected.
   */
  private SmartCommands.GuardedCommand<Context> runnable;

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    super.onReceive(context, intent);
    // Returns before any client is built, so no connection or submission is attempted.
    if (SmartBaseGameActivity.isGooglePlayServicesAvailable(context) == false)
    {
      return;
    }
    if (SUBMIT_ALL_ACTION.equals(intent.getAction()) == true)
    {
      if (log.isInfoEnabled())
      {
        log.info("Submitting all scores and achievements to the Google Play Game Services");
      }
      // The loops below need a connected client, so they are deferred into a command rather than
      // run here.
      runnable = new SmartCommands.GuardedCommand<Context>(context)
      {
        @Override
        protected void runGuarded() throws Exception
        {
          // Every combination of levels package, level and configured language is visited, and
          // only positive best scores are sent to the leaderboard, so zero and negative values
          // never are.
          final String[] languages = context.getResources().getStringArray(R.array.Home_languagesValues);
          final Player player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
          final LevelsPackage[] levelPackages = LevelsPackage.values();
          for (LevelsPackage levelsPackage : levelPackages)
          {
            for (HangmanLevel level : HangmanServices.getInstance().getLevels(levelsPackage))
            {
              for (String language : languages)
              {
                // Leaderboards get the best score, while the achievements below use getScore, so
                // the two may receive different values.
                final long score = player.getBestScore(levelsPackage, language, level.level);
                if (score > 0)
                {
                  Games.Leaderboards.submitScore(googleApiClient, level.googlePlayGameServicesLeaderboardId, score);
                }
              }
            }
          }

          // We load the achievements
          Games.Achievements.load(googleApiClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
          {
            // Runs after the achievement list arrives; if the load fails nothing is incremented,
            // but the client is still disconnected.
            public void onResult(final Achievements.LoadAchievementsResult possibleAchievements)
            {
              if (possibleAchievements.getStatus().isSuccess() == true)
              {
                for (LevelsPackage levelsPackage : levelPackages)
                {
                  for (HangmanLevel level : HangmanServices.getInstance().getLevels(levelsPackage))
                  {
                    final String achievementId = level.googlePlayGameServicesAchievementId;
                    // The loaded steps are not updated by the increments below, so the languages of
                    // one level bring its achievement to their best score, not to their sum.
                    long incrementedScore = 0;
                    for (String language : languages)
                    {
                      final long score = player.getScore(levelsPackage, language, level.level);
                      // Levels without a positive next-level minimum score have no achievement to
                      // advance, and within one level only a language score higher than those
                      // already applied is considered.
                      if (score > incrementedScore && level.nextLevelMinimumScore > 0)
                      {
                        boolean found = false;
                        for (int currentAchievementNumber = 0; currentAchievementNumber < possibleAchievements.getAchievements().getCount(); currentAchievementNumber++)
                        {
                          final Achievement possibleAchievement = possibleAchievements.getAchievements().get(currentAchievementNumber);
                          if (achievementId.equals(possibleAchievement.getAchievementId()) == true)
                          {
                            // Worked example: loaded steps are 40 and the languages score 30 then
                            // 50. For 30, max(40, 0) is 40, so the increment is negative and
                            // skipped, and incrementedScore becomes 30. For 50, max(40, 30) is 40,
                            // so 10 steps are added and the achievement reaches 50.
                            final long alreadyScoredValue = Math.max(possibleAchievement.getCurrentSteps(), incrementedScore);
                            final long increment = score - alreadyScoredValue;
                            if (increment > 0)
                            {
                              Games.Achievements.increment(googleApiClient, achievementId, (int) increment);
                            }
                            found = true;
                            break;
                          }
                        }
                        // With no loaded entry the steps count as zero, so scores of 30 then 50
                        // add 30 and then 20.
                        if (found == false)
                        {
                          Games.Achievements.increment(googleApiClient, achievementId, (int) (score - incrementedScore));
                        }
                        incrementedScore = score;
                      }
                    }
                  }
                }
              }
              // Reached whether or not the load succeeded, and ends the connection opened in
              // onReceive.
              googleApiClient.disconnect();
            }

          });
        }
      };
    }
    else
    {
      // Single-level update: the level and score come from extras, and a missing score reads as 0.
      final HangmanLevel level = (HangmanLevel) intent.getSerializableExtra(LEVEL);
      final long score = intent.getLongExtra(SCORE, 0);
      if (log.isInfoEnabled())
      {
        log.info("Updating the score for the level '" + level.level + "' with value " + score);
      }
      runnable = new SmartCommands.GuardedCommand<Context>(context)
      {
        @Override
        protected void runGuarded()
            throws Exception
        {
          // We submit the score to the level leaderboard
          Games.Leaderboards.submitScore(googleApiClient, level.googlePlayGameServicesLeaderboardId, score);
          // The leaderboard submission above always happens; the achievement is advanced only for
          // levels with a positive next-level minimum score, and otherwise the client is
          // disconnected at once.
          if (level.nextLevelMinimumScore > 0)
          {
            final String achievementId = level.googlePlayGameServicesAchievementId;
            Games.Achievements.load(googleApiClient, false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
            {

              public void onResult(final Achievements.LoadAchievementsResult possibleAchievements)
              {
                if (possibleAchievements.getStatus().isSuccess() == true)
                {
                  boolean found = false;
                  for (int currentAchievementNumber = 0; currentAchievementNumber < possibleAchievements.getAchievements().getCount(); currentAchievementNumber++)
                  {
                    final Achievement possibleAchievement = possibleAchievements.getAchievements().get(currentAchievementNumber);
                    if (achievementId.equals(possibleAchievement.getAchievementId()) == true)
                    {
                      // Steps are raised to the score and never lowered: with 40 current steps, a
                      // score of 55 adds 15, while a score of 30 adds nothing.
                      final long alreadyScoredValue = possibleAchievement.getCurrentSteps();
                      final long increment = score - alreadyScoredValue;
                      if (increment > 0)
                      {
                        Games.Achievements.increment(googleApiClient, achievementId, (int) increment);
                      }
                      found = true;
                      break;
                    }
                  }
                  if (found == false)
                  {
                    // An achievement absent from the loaded list receives the whole score as its
                    // increment.
                    Games.Achievements.increment(googleApiClient, achievementId, (int) score);
                  }
                }
                googleApiClient.disconnect();
              }

            });
          }
          else
          {
            googleApiClient.disconnect();
          }
        }
      };
    }
    // We connect to the Google Play Game Services
    googleApiClient = new GoogleApiClient.Builder(context, this, this).addApi(Games.API).addScope(Games.SCOPE_GAMES).build();
    // Asynchronous; the outcome arrives through onConnected or onConnectionFailed, because the
    // builder registered this instance as both listeners.
    googleApiClient.connect();
  }

  public void onConnected(Bundle connectionHint)
  {
    // Runs the command that onReceive prepared, through SmartCommands.
    SmartCommands.execute(runnable);
  }

  public void onConnectionSuspended(int cause)
  {
  }

  /**
   * A failed connection leaves the prepared command unexecuted, so nothing is submitted.
   */
  public void onConnectionFailed(ConnectionResult result)
  {
  }

}
