/*
 * Decides when to show interstitial ads. The static handleInterstitial shows one to players with
 * ads enabled. Its listener counts shown ads in shared preferences, sends analytics, and
 * broadcasts a close request to the game screen. An instance sends onStart and onStop to a
 * background detector; when the app comes back to the foreground it calls handleInterstitial at
 * most once per five minutes. It skips this when the last paused activity was not a
 * SmartAppCompatActivity or the returning screen is a RewardedActivity. The player is read once,
 * in the constructor.
 */
package com.jaldario.hangman.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.prilevio.Prilevio;
import com.prilevio.listener.PrilevioInterstitialListener;
import com.jaldario.hangman.BaseHangmanApplication;
import com.jaldario.hangman.GameActivity;
import com.jaldario.hangman.HangmanSplashScreenActivity;
import com.jaldario.hangman.MigrationActivity;
import com.jaldario.hangman.R;
import com.jaldario.hangman.RewardedActivity;
import com.jaldario.hangman.bo.Player;
import com.jaldario.hangman.ws.HangmanServices;
import com.talvovel.backgrounddetector.BackgroundDetectorCallback;
import com.talvovel.backgrounddetector.BackgroundDetectorHandler;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager;
import com.talvovel.droid4me.support.v7.app.SmartAppCompatActivity;

public class HangmanAdInterceptor implements ActivityController.Interceptor, BackgroundDetectorHandler.OnVisibilityChangedListener, Application.ActivityLifecycleCallbacks {

    public static final String TAG = "HangmanAdInterceptor";
    private static final String AD_INTERSTITIAL_DISPLAYED_COUNT = "adInterstitialDisplayedCount";
    /**
     * Five minutes, that is 300000 ms between foreground interstitials.
     */
    private static final long AD_INTERSTITIAL_INTERVAL_IN_MS = DateUtils.MINUTE_IN_MILLIS * 5;
    private BackgroundDetectorHandler backgroundDetectorHandler;
    /**
     * Set by onActivityPaused and set back to true after each return to the foreground, so only
     * one foreground event can be suppressed.
     */
    private boolean shouldDisplayAd = true;

    /**
     * Zero means the first return to the foreground always passes the interval check.
     */
    private long lastInterstitial = 0;

    /**
     * shouldCheckPrevious is true when the player is leaving the game screen. In that case every
     * path that shows no ad, and every close or click of the ad, broadcasts
     * CLOSE_GAME_ACTIVITY_ACTION so the game screen does not stay open.
     */
    public static void handleInterstitial(Player player, final Activity activity, final boolean shouldCheckPrevious) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // The ad is shown to players with ads enabled, once the app has been launched more than once or from the game screen
        if (player != null && player.isDisplayAd()
                && (sharedPreferences.getInt(HangmanSplashScreenActivity.LAUNCHED_COUNT_PREFERENCE_KEY, 0) > 1 || activity instanceof GameActivity && shouldCheckPrevious)) {
            // The listener is set again on every call, so the callbacks always refer to this
            // call's activity and flag.
            Prilevio.Interstitial.setPrilevioInterstitialListener(new PrilevioInterstitialListener() {
                @Override
                public void cacheInterstitialAdSuccess(Prilevio.Orientation adsOrientation) {
                    if (log.isDebugEnabled()) {
                        log.debug("PrileVio : cacheInterstitialAdSuccess");
                    }
                }

                @Override
                public void showInterstitialAdSuccess() {
                    if (log.isDebugEnabled()) {
                        log.debug("PrileVio : showInterstitialAdSuccess");
                    }
                    sendAnalytics(activity, BaseHangmanApplication.AnalyticsEventKind.InterstitialShown);
                    // Read-modify-write of the shown-ad counter; apply writes to disk
                    // asynchronously.
                    sharedPreferences.edit().putInt(AD_INTERSTITIAL_DISPLAYED_COUNT,
                            sharedPreferences.getInt(AD_INTERSTITIAL_DISPLAYED_COUNT, 0) + 1).apply();
                    Log.d(HangmanAdInterceptor.TAG, "Showing PrileVio interstitial");
                }

                @Override
                public void showInterstitialAdFailed(String error) {
                    if (log.isDebugEnabled()) {
                        log.debug("PrileVio : " + "showInterstitialAdFailed" + " : " + error);
                    }
                    Log.d(HangmanAdInterceptor.TAG, "Failed to display PrileVio interstitial, trying to display AdinCube interstitial");
                    if (activity instanceof GameActivity && shouldCheckPrevious) {
                        // no interstitial comes after the player left the game: the game screen closes now
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(GameActivity.CLOSE_GAME_ACTIVITY_ACTION));
                    }
                }

                @Override
                public void cacheInterstitialAdFailed(String error) {
                    if (log.isDebugEnabled()) {
                        log.debug("PrileVio : " + "cacheInterstitialAdFailed" + " : " + error);
                    }
                }

                @Override
                public void interstitialAdClosed() {
                    if (log.isDebugEnabled()) {
                        log.debug("PrileVio : interstitialAdClosed");
                    }
                    // Unlike the failure callbacks, closing and clicking close the game screen
                    // whether or not shouldCheckPrevious is set.
                    if (activity instanceof GameActivity) {
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(GameActivity.CLOSE_GAME_ACTIVITY_ACTION));
                    }
                }

                @Override
                public void interstitialAdClicked() {
                    if (log.isDebugEnabled()) {
                        log.debug("PrileVio : interstitialAdClicked");
                    }
                    sendAnalytics(activity, BaseHangmanApplication.AnalyticsEventKind.InterstialClicked);
                    if (activity instanceof GameActivity) {
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(GameActivity.CLOSE_GAME_ACTIVITY_ACTION));
                    }
                }

                @Override
                public void minDelayBtwInterstitialAdsNotReached() {
                    if (log.isDebugEnabled()) {
                        log.debug("PrileVio : minDelayBtwInterstitialAdsNotReached");
                    }
                    if (activity instanceof GameActivity && shouldCheckPrevious) {
                        // no interstitial comes after the player left the game: the game screen closes now
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(GameActivity.CLOSE_GAME_ACTIVITY_ACTION));
                    }
                }
            });
            // The outcome arrives only through the listener set above.
            Prilevio.Interstitial.showAd(activity);
        } else if (activity instanceof GameActivity && shouldCheckPrevious) {
            // the player left the game and sees no interstitial: the game screen closes now
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(GameActivity.CLOSE_GAME_ACTIVITY_ACTION));
        }
    }

    /**
     * Does nothing unless the activity is a SmartAppCompatActivity whose aggregate is a
     * HangmanActivityAggregate.
     */
    private static void sendAnalytics(Activity activity, BaseHangmanApplication.AnalyticsEventKind eventKind) {
        if (activity instanceof SmartAppCompatActivity) {
            Object aggregate = ((SmartAppCompatActivity) activity).getAggregate();
            if (aggregate instanceof HangmanActivityAggregate) {
                ((HangmanActivityAggregate) aggregate).getAnalyticsSender().logEvent(activity.getApplicationContext(), eventKind.toString());
            }
        }
    }

    /**
     * Null when a migration is pending or the lookup failed; handleInterstitial then shows
     * nothing.
     */
    private Player player;

    public HangmanAdInterceptor(Context context) {
        // Receives the visibility callbacks onAppGoesToBackground and onAppGoesToForeground below.
        backgroundDetectorHandler = new BackgroundDetectorHandler(new BackgroundDetectorCallback(0, this));
        if (!MigrationActivity.isMigrationRequired(context)) {
            try {
                // Any failure to load the player leaves it null instead of stopping construction.
                player = HangmanServices.getInstance().getPlayer(Player.PLAYER_ID);
            } catch (Exception exception) {
                player = null;
            }
        }
    }

    @Override
    public void onLifeCycleEvent(Activity activity, Object androidObject, InterceptorEvent event) {
        if (event == InterceptorEvent.onStart) {
            // Start and stop, not resume and pause, tell the detector whether an activity is
            // visible.
            backgroundDetectorHandler.onActivityResumed(activity);
        }
        if (event == InterceptorEvent.onStop) {
            backgroundDetectorHandler.onActivityPaused(activity);
        }
        if (event == InterceptorEvent.onResume) {
            // Caches a landscape rewarded video only on screens whose layout has the more-credits
            // block.
            if (activity.findViewById(R.id.moreCreditsBlock) != null) {
                Prilevio.RewardedVideo.cacheAd(activity, Prilevio.Orientation.LANDSCAPE);
            }
        }
    }

    @Override
    public void onAppGoesToBackground(Context context) {
        Log.d(TAG, "onAppGoesToBackground + " + context);
    }

    @Override
    public void onAppGoesToForeground(Context context) {
        Log.d(TAG, "onAppGoesToForeground + " + context);
        // Example: with the last interstitial four minutes ago, the 300000 ms check fails and no
        // ad is requested.
        if (shouldDisplayAd && System.currentTimeMillis() - lastInterstitial > AD_INTERSTITIAL_INTERVAL_IN_MS && context instanceof SmartAppCompatActivity) {
            if (!(context instanceof RewardedActivity)) {
                handleInterstitial(player, (SmartAppCompatActivity) context, false);
                // The timer restarts on each call, whether or not an ad is actually shown.
                lastInterstitial = System.currentTimeMillis();
            }
        }
        shouldDisplayAd = true;
    }

    /**
     * Of these activity lifecycle callbacks, only onActivityPaused has a body.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pausing for an activity that is not a SmartAppCompatActivity makes the next return to
        // the foreground show no ad.
        shouldDisplayAd = activity instanceof SmartAppCompatActivity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
