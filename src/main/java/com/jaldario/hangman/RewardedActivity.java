/*
 * Plays a rewarded video ad and reports the credits it earned back to the activity that started
 * it. onCreate reads which screen opened it into openingContext and builds a handler on this
 * activity. The lifecycle then shows a loading dialog, registers this activity as the ad listener,
 * loads the player and calls displayAd, which either shows a cached landscape video or finishes at
 * once with zero credits. Ad callbacks post delayed handler messages, and handleMessage either
 * grants the reward and finishes or just finishes. openingContext picks the analytics events and
 * whether any credits are granted.
 */
package com.jaldario.hangman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.prilevio.Prilevio;
import com.prilevio.listener.PrilevioRewardedVideoListener;
import com.jaldario.hangman.app.HangmanActivityAggregate;
import com.jaldario.hangman.app.HangmanProgressDialog;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.talvovel.droid4me.LifeCycle;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.SmartCommands;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

import java.io.Serializable;

/**
 * The activity dedicated to display a rewarded video.
 *
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
@ActivityController.EscapeToRedirectorAnnotation
public final class RewardedActivity
    extends SmartAppCompatActivity<HangmanActivityAggregate>
    implements Handler.Callback, PrilevioRewardedVideoListener
{

  private static final int AD_COMPLETED_MESSAGE = 1;

  private static final int AD_HIDDEN_MESSAGE = 2;

  /**
   * Delay for both handler messages, so a reward reported up to 300 ms after the close can still
   * cancel the close-only path.
   */
  private static final int AD_MESSAGE_IN_MS = 300;

  /**
   * The key to provide an {@link OpeningContext} to the intent starting this activity.
   */
  public static final String OPENING_CONTEXT = "openingContext";

  /**
   * The key which provide the result to the calling activity, as an {@link Integer}.
   */
  public static final String REWARDED_CREDITS = "rewardedCredits";

  /**
   * The number of credits granted by an ad.
   */
  public static final int REWARDED_CREDITS_AMOUNT = 5;

  private HangmanProgressDialog progressDialog;

  private Handler rewardHandler;

  private Player player;

  /**
   * Kept when the intent carries no OpeningContext extra.
   */
  private OpeningContext openingContext = OpeningContext.MORE_LUDOS;

  /**
   * Identifies the context which started the activity.
   */
  public enum OpeningContext
  {
    DAILY, MORE_LUDOS, RESURRECT
  }

  @Override
  protected void onCreate(Bundle aSavedInstanceState)
  {
    super.onCreate(aSavedInstanceState);
    if (getIntent() != null)
    {
      final Serializable serializableExtra = getIntent().getSerializableExtra(OPENING_CONTEXT);
      // A missing extra or one of another type leaves the MORE_LUDOS default, since instanceof is
      // false for null.
      if (serializableExtra != null && serializableExtra instanceof OpeningContext)
      {
        openingContext = (OpeningContext) serializableExtra;
      }
    }

    // The handler runs on the looper of the thread calling onCreate and delivers its messages to
    // handleMessage.
    rewardHandler = new Handler(this);
  }

  public void onRetrieveDisplayObjects()
  {
    // The dialog is created here and dismissed in displayAd, so this method must run before
    // onFulfillDisplayObjects.
    progressDialog = new HangmanProgressDialog(this, R.style.Theme_Dialog_Hangman);
    progressDialog.setMessage(getString(R.string.Notification_dialogMessage_loadingVideo));
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);
    progressDialog.show();

    // The listener is set on the library's static RewardedVideo entry point, so the callbacks
    // below come back to this activity.
    Prilevio.RewardedVideo.setPrilevioRewardedVideoListener(this);
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // The loaded player is what rewardPlayer later credits and saves.
      player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
    } catch (Values.CacheException exception)
    {
      // A cache failure is rethrown as the lifecycle's unavailable exception.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    if (this.log.isInfoEnabled())
    {
      this.log.info("Handling the rewarded video");
    }
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  public void onFulfillDisplayObjects()
  {
    displayAd();
  }

  public boolean handleMessage(Message msg)
  {

    // This path finishes without calling setResult, so unless a result was already set the caller
    // gets Android's default RESULT_CANCELED with no data.
    if (msg.what == AD_HIDDEN_MESSAGE)
    {
      finishActivity();
    } else if (msg.what == AD_COMPLETED_MESSAGE)
    {
      handleReward();
      finishActivity();
    }
    // Returning true tells the Handler that the message was consumed.
    return true;
  }

  /**
   * Handles the results.
   */
  private void handleReward()
  {
    final int creditsWon;
    // For example, DAILY yields 5 credits and a DailyVideoEnd event, while RESURRECT yields 0
    // credits, so rewardPlayer neither buys credits nor saves.
    if (openingContext == OpeningContext.RESURRECT)
    {
      // If the player resurrected, no credits are gained
      creditsWon = 0;
    } else
    {
      creditsWon = REWARDED_CREDITS_AMOUNT;
    }
    // The result is set before finish so the caller receives it under REWARDED_CREDITS.
    setResult(Activity.RESULT_OK, new Intent().putExtra(REWARDED_CREDITS, creditsWon));
    if (this.log.isInfoEnabled())
    {
      this.log.info("Received from AdinCube " + creditsWon + " credit(s)");
    }
    rewardPlayer(creditsWon);

    BaseHangmanApplication.AnalyticsEventKind event = BaseHangmanApplication.AnalyticsEventKind.VideoMoreLudosEnd;
    switch (openingContext)
    {
      case DAILY:
        event = BaseHangmanApplication.AnalyticsEventKind.DailyVideoEnd;
        break;
      case RESURRECT:
        event = BaseHangmanApplication.AnalyticsEventKind.GameResurrectVideoFullyPlayed;
        break;
      case MORE_LUDOS:
      default:
        event = BaseHangmanApplication.AnalyticsEventKind.VideoMoreLudosEnd;
        break;
    }
    this.getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), event.toString());
  }

  /**
   * Shows the ad if one is cached; otherwise, logs the missing video and closes the activity without granting any credit.
   */
  private void displayAd()
  {
    // Relies on progressDialog having been created in onRetrieveDisplayObjects.
    progressDialog.dismiss();

    // Only a video already cached for landscape is shown; there is no wait for one to load.
    if (Prilevio.RewardedVideo.isCacheAdAvailable(Prilevio.Orientation.LANDSCAPE))
    {
      Prilevio.RewardedVideo.showAd(this, Prilevio.Orientation.LANDSCAPE);
    } else
    {
      BaseHangmanApplication.AnalyticsEventKind event = BaseHangmanApplication.AnalyticsEventKind.NoVideoMoreLudos;
      switch (openingContext)
      {
        case DAILY:
          event = BaseHangmanApplication.AnalyticsEventKind.NoDailyVideo;
          break;
        case RESURRECT:
          event = BaseHangmanApplication.AnalyticsEventKind.GameResurrectNoVideo;
          break;
        case MORE_LUDOS:
        default:
          event = BaseHangmanApplication.AnalyticsEventKind.NoVideoMoreLudos;
          break;
      }
      this.getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), event.toString());

      // Still RESULT_OK, but with 0 credits, so the caller can tell that no video played.
      setResult(Activity.RESULT_OK, new Intent().putExtra(REWARDED_CREDITS, 0));
      finishActivity();
    }
  }

  /**
   * Closes the activity.
   */
  private void finishActivity()
  {
    finish();
  }

  private void rewardPlayer(int creditsWon)
  {
    // Skips the purchase and the save when nothing was won, as in the RESURRECT case.
    if (creditsWon > 0)
    {
      player.purchaseCredits(creditsWon, false, new Player.OnCreditsListener()
      {
        public void onCredits(String transactionId, int allCredits)
        {
          // Broadcasts the new credit total passed to the listener, wrapped in a credits token.
          HangmanApplication.getTokenKeeper().rememberTokenAndBroadcast(new MoreCreditsActivity.CreditsTokenKind(allCredits));
        }
      });
      // Saves the player, whose credits were just changed, through a SmartCommands guarded command
      // bound to the application context.
      SmartCommands.execute(new SmartCommands.GuardedCommand<Context>(getApplicationContext())
      {
        @Override
        protected void runGuarded()
            throws Exception
        {
          HangmanServices.getInstance().savePlayer(player);
        }
      });
    }
  }

  @Override
  public void showVideoAdSuccess() {
    // Caches video now
    Prilevio.RewardedVideo.cacheAd(this, Prilevio.Orientation.LANDSCAPE);

    adShown();
  }

  @Override
  public void showVideoAdFailed(String errorMessage) {
    // Caches video now
    Prilevio.RewardedVideo.cacheAd(this, Prilevio.Orientation.LANDSCAPE);

    showAdinCubeAd();
  }

  @Override
  public void minDelayBtwVideoAdsNotReached() {
    showAdinCubeAd();
  }

  @Override
  public void videoAdClicked() {
  }

  @Override
  public void videoAdClosed() {
    // Closing only schedules the finish, so a reward reported just after it can still take over.
    adHidden();
  }

  @Override
  public void videoRewardGranted() {
    // Granting schedules the reward handling and cancels a pending close-only finish.
    adCompleted();
  }

  @Override
  public void cacheVideoAdSuccess(Prilevio.Orientation orientation) {
    // Nothing
  }

  @Override
  public void cacheVideoAdFailed(String errorMessage) {
    // Nothing
  }

  private void adShown()
  {
    if (this.log.isDebugEnabled())
    {
      this.log.debug("AdincubeRewardedActivity: onAdShown");
    }
    BaseHangmanApplication.AnalyticsEventKind event = BaseHangmanApplication.AnalyticsEventKind.VideoMoreLudosStart;
    switch (openingContext)
    {
      case DAILY:
        event = BaseHangmanApplication.AnalyticsEventKind.DailyVideoStart;
        break;
      case RESURRECT:
        event = BaseHangmanApplication.AnalyticsEventKind.GameResurrectVideoLaunched;
        break;
      case MORE_LUDOS:
      default:
        event = BaseHangmanApplication.AnalyticsEventKind.VideoMoreLudosStart;
        break;
    }
    this.getAggregate().getAnalyticsSender().logEvent(getApplicationContext(), event.toString());
  }

  private void adCompleted()
  {
    if (this.log.isDebugEnabled())
    {
      this.log.debug("AdincubeRewardedActivity: onAdCompleted");
    }
    // Drops a pending hidden message so that finishing cannot happen before the reward is
    // recorded.
    rewardHandler.removeMessages(AD_HIDDEN_MESSAGE);
    rewardHandler.sendEmptyMessageDelayed(AD_COMPLETED_MESSAGE, AD_MESSAGE_IN_MS);
  }

  private void adHidden()
  {
    if (this.log.isDebugEnabled())
    {
      this.log.debug("AdincubeRewardedActivity: onAdHidden");
    }
    // Delayed rather than finishing directly, giving a later videoRewardGranted a 300 ms window to
    // remove this message.
    rewardHandler.sendEmptyMessageDelayed(AD_HIDDEN_MESSAGE, AD_MESSAGE_IN_MS);
  }

  private void showAdinCubeAd() {
    // Nothing
  }

}
