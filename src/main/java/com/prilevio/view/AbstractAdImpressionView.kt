/*
 * Requests, caches and shows interstitial and rewarded-video ads, then passes what the ad screen
 * reports to the listeners held in the companion object. A request starts in showAd or cacheAd,
 * which call getAd. getAd runs on a background thread and either serves a fresh cached ad for a
 * show or fetches one from PrileVioAdServices, then returns to the UI thread to call
 * triggerFailListener or triggerSuccessListener. A successful cache request is handed to Cache,
 * while a successful show goes through onAdRetrieved to the subclass's startActivity; a local
 * broadcast receiver registered just before then turns the screen's broadcasts into listener
 * calls. The busy flag, four throttle timestamps and four cached-ad slots live in the companion
 * object, so every instance and both ad kinds share them.
 */
package com.prilevio.view

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Point
import android.util.Log
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.prilevio.Prilevio
import com.prilevio.activity.AdRewardedVideoActivity
import com.prilevio.bo.Ad
import com.prilevio.cache.Cache
import com.prilevio.exception.NotInitializedSDKException
import com.prilevio.listener.PrilevioInterstitialListener
import com.prilevio.listener.PrilevioRewardedVideoListener
import com.prilevio.listener.OnAdListener
import com.prilevio.ws.ad.PrileVioAdServices
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

/**
 * Subclasses supply adKind and startActivity. The subclass instance is also the OnAdListener
 * passed to each request it makes, so retrieved ads come back to its own onAdRetrieved and
 * onCachedAdRetrieved.
 */
abstract class AbstractAdImpressionView : OnAdListener {

    /**
     * Decides which kind every request asks for and which show timestamp and listener showAd uses.
     * Any value other than INTERSTITIALS is throttled with the video timestamps in showAd.
     */
    protected abstract val adKind: Prilevio.AdKind

    /**
     * Does nothing while a request is running, whichever ad kind or instance started it, because
     * isWorking is shared. Otherwise it requires a 10 s gap between accepted show calls of the
     * same kind, measured from the last accepted call and not from when the ad was displayed.
     * Example: an interstitial show accepted at 20 000 ms makes a call at 27 000 ms report
     * minDelayBtwInterstitialAdsNotReached, while a call at 30 000 ms passes.
     */
    fun showAd(context: Context, placementId: String = "", orientation: Prilevio.Orientation) {
        // Another ad can only be requested once the current one is finished
        if (!isWorking) {
            val timestampInMillis = System.currentTimeMillis()
            if (adKind == Prilevio.AdKind.INTERSTITIALS) {
                if (timestampInMillis - lastInterstitialShowAdTimestampMillis >= MINIMUM_DELAY_BETWEEN_TWO_ADS_MILLIS) {
                    // Set before the asynchronous request so that a second call made in the
                    // meantime is ignored. triggerFailListener, triggerSuccessListener and the
                    // delay refusal in getAd clear it.
                    isWorking = true
                    lastInterstitialShowAdTimestampMillis = timestampInMillis
                    getAd(adKind, Prilevio.EventKind.SHOW, orientation, context, this, placementId)
                } else {
                    // A refused call leaves isWorking and the timestamp untouched, so the delay
                    // still counts from the last accepted call.
                    prilevioInterstitialListener?.minDelayBtwInterstitialAdsNotReached()
                }
            } else {
                if (timestampInMillis - lastVideoShowAdTimestampMillis >= MINIMUM_DELAY_BETWEEN_TWO_ADS_MILLIS) {
                    isWorking = true
                    lastVideoShowAdTimestampMillis = timestampInMillis
                    getAd(adKind, Prilevio.EventKind.SHOW, orientation, context, this, placementId)
                } else {
                    prilevioRewardedVideoListener?.minDelayBtwVideoAdsNotReached()
                }
            }
        }
    }

    /**
     * Prefetches an ad. Unlike showAd, it neither checks nor sets isWorking and applies no show
     * delay. getAd never refuses it for the request delay, and does nothing for it when a fresh
     * cached ad already exists for this kind and orientation.
     */
    fun cacheAd(context: Context, placementId: String = "", orientation: Prilevio.Orientation) {
        getAd(adKind, Prilevio.EventKind.CACHE, orientation, context, this, placementId)
    }

    /**
     * Listens for every action of both ad kinds, whichever kind this instance shows; the
     * receiver's when branches decide which listener hears each one.
     */
    private fun getIntentFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.addAction(AD_INTERSTITIAL_CLICK_ACTION)
        intentFilter.addAction(AD_INTERSTITIAL_DISMISS_ACTION)
        intentFilter.addAction(AD_INTERSTITIAL_SHOW_ACTION)
        intentFilter.addAction(AD_VIDEO_CLICK_ACTION)
        intentFilter.addAction(AD_VIDEO_DISMISS_ACTION)
        intentFilter.addAction(AD_VIDEO_SHOW_ACTION)
        intentFilter.addAction(AD_VIDEO_COMPLETE_ACTION)
        intentFilter.addAction(AD_VIDEO_SHOW_FAIL_ACTION)
        return intentFilter
    }

    /**
     * Files the ad into one of four slots by kind and orientation, stamped with the current time
     * so hasCache can judge its 30 min life. A newer ad replaces the older one in the same slot.
     * Any kind other than REWARDED_VIDEO goes to the interstitial slots, and any orientation other
     * than PORTRAIT goes to the landscape slots.
     */
    override fun onCachedAdRetrieved(
        context: Context,
        ad: Ad,
        orientation: Prilevio.Orientation,
        adKind: Prilevio.AdKind
    ) {
        if (ad != null) {
            val timestampInMillis = System.currentTimeMillis()
            if (adKind == Prilevio.AdKind.REWARDED_VIDEO) {
                if (orientation == Prilevio.Orientation.PORTRAIT) {
                    cachedAdPortraitRewardedVideo = Prilevio.CachedAd(ad, timestampInMillis)
                } else {
                    cachedAdLandscapeRewardedVideo = Prilevio.CachedAd(ad, timestampInMillis)
                }
            } else {
                if (orientation == Prilevio.Orientation.PORTRAIT) {
                    cachedAdPortraitInterstitial = Prilevio.CachedAd(ad, timestampInMillis)
                } else {
                    cachedAdLandscapeInterstitial = Prilevio.CachedAd(ad, timestampInMillis)
                }
            }
        }
    }

    /**
     * Reached from triggerSuccessListener for a show request, on the UI thread. The subclass
     * decides which screen displays the wrapped ad.
     */
    override fun onAdRetrieved(context: Context, ad: AdRewardedVideoActivity.AdWrapper) {
        if (ad != null) {
            startActivity(context, ad)
        } else {
            Log.w(
                TAG,
                "The ad cannot be displayed. Perhaps an issue occurred while initializing the SDK or perhaps the device does not have an internet connection?"
            )
        }
    }

    /**
     * Removing a receiver that LocalBroadcastManager does not hold does nothing, so this is called
     * freely on every fail, interstitial click and dismiss, and before each registration.
     */
    private fun unregisterReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(adClickedBroadcastListener)
    }

    /**
     * Does the work shared by showing and caching. Results are reported through
     * triggerFailListener or triggerSuccessListener, with two exceptions: the delay refusal calls
     * the min-delay listener itself, and a cache request that finds a fresh ad reports nothing.
     */
    private fun getAd(
        adKind: Prilevio.AdKind,
        eventKind: Prilevio.EventKind,
        orientation: Prilevio.Orientation,
        context: Context,
        onAdListener: OnAdListener,
        placementId: String = ""
    ) {
        if (Prilevio.isInitialized) {
            doAsync {
                // The lock is on this instance, so requests made through one instance run one
                // after another. The blocks posted with runOnUiThread run on the UI thread after
                // the lock has been released.
                synchronized(this@AbstractAdImpressionView) {
                    // A fresh cached ad skips the network call. For a cache request that finds
                    // one, there is nothing left to do, so no listener hears from it.
                    if (hasCache(adKind, orientation)) {
                        if (eventKind == Prilevio.EventKind.SHOW) {
                            context.runOnUiThread {
                                // Read when the block runs on the UI thread, so it reflects the
                                // slot at that moment rather than when hasCache was checked.
                                val cachedAd = getCachedAd(adKind, orientation)
                                // The placement check looks only at the first offer, and an empty
                                // placementId or a null offers list skips it and counts as a
                                // match. Example: placementId "p2" with the first offer active for
                                // ["p1"] fails, while "" passes.
                                cachedAd?.ad?.let { ad ->
                                    if (!placementId.isEmpty() && ad.offers != null && !ad.offers[0].activeforappadplacementids.contains(
                                            placementId
                                        )
                                    ) {
                                        triggerFailListener(
                                            "The placemendId $placementId is not contained is the ad",
                                            adKind,
                                            eventKind,
                                            context
                                        )
                                    } else {
                                        triggerSuccessListener(
                                            adKind,
                                            Prilevio.EventKind.SHOW,
                                            onAdListener,
                                            context,
                                            ad,
                                            orientation,
                                            placementId
                                        )
                                    }
                                }
                                // Runs whether the ad was shown or rejected, so a cached ad is
                                // served by this path once. The slot keeps the ad, but its
                                // timestamp becomes 0.
                                invalidateCachedAd(adKind, orientation)
                            }
                        }
                    } else {
                        // For the interstitial and rewarded-video kinds, the condition reduces to
                        // two tests: this is a show request, and the last network request of the
                        // same kind, as stamped by resetTimer, was under 10 s ago. Cache requests
                        // are never refused here. Example: a video cache request stamped at 100
                        // 000 ms makes a video show without a fresh cache fail at 105 000 ms (5
                        // 000 < 10 000), while one at 112 000 ms goes on. This gate is separate
                        // from showAd's, which measures show calls instead.
                        if ((eventKind != Prilevio.EventKind.CACHE || adKind != Prilevio.AdKind.INTERSTITIALS) && (eventKind != Prilevio.EventKind.CACHE || adKind != Prilevio.AdKind.REWARDED_VIDEO) &&
                            (System.currentTimeMillis() - lastVideoAdTimestampInMillis < MINIMUM_DELAY_BETWEEN_TWO_ADS_MILLIS || adKind != Prilevio.AdKind.REWARDED_VIDEO) &&
                            (System.currentTimeMillis() - lastInterstitialAdTimestampInMillis < MINIMUM_DELAY_BETWEEN_TWO_ADS_MILLIS || adKind != Prilevio.AdKind.INTERSTITIALS)
                        ) {
                            context.runOnUiThread {
                                if (adKind == Prilevio.AdKind.INTERSTITIALS) {
                                    prilevioInterstitialListener?.minDelayBtwInterstitialAdsNotReached()
                                } else {
                                    prilevioRewardedVideoListener?.minDelayBtwVideoAdsNotReached()
                                }
                            }
                            // Cleared here because neither trigger method runs on this path;
                            // without it, every later showAd would be ignored.
                            isWorking = false
                            Log.d(
                                TAG,
                                "There must be at least 10 seconds between 2 consecutive ad displays"
                            )
                            return@synchronized
                        }

                        // -1 is sent when no install record exists.
                        val userId =
                            if (Prilevio.install != null) Prilevio.install!!.userId else -1L
                        try {
                            val windowManager =
                                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                            val display = windowManager.defaultDisplay
                            val realSize = Point()
                            // Gives the display size in the orientation the device is in now.
                            display.getSize(realSize)

                            // For videos, width and height are swapped when the requested
                            // orientation differs from the current configuration, so the sizes
                            // sent match the ad's orientation. Example: a portrait device
                            // reporting 1080 x 2160 with LANDSCAPE requested sends width 2160 and
                            // height 1080. If the configuration is neither portrait nor landscape,
                            // no branch matches and the values already in Prilevio.screenWidth and
                            // screenHeight are sent unchanged.
                            if (adKind == Prilevio.AdKind.INTERSTITIALS) {
                                // We don't need orientation for interstitials
                                Prilevio.screenWidth = realSize.x
                                Prilevio.screenHeight = realSize.y
                            } else if (orientation == Prilevio.Orientation.LANDSCAPE &&
                                context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                            ) {
                                Prilevio.screenWidth = realSize.x
                                Prilevio.screenHeight = realSize.y
                            } else if (orientation == Prilevio.Orientation.PORTRAIT &&
                                context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                            ) {
                                Prilevio.screenWidth = realSize.x
                                Prilevio.screenHeight = realSize.y
                            } else if (orientation == Prilevio.Orientation.LANDSCAPE &&
                                context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                            ) {
                                Prilevio.screenWidth = realSize.y
                                Prilevio.screenHeight = realSize.x
                            } else if (orientation == Prilevio.Orientation.PORTRAIT &&
                                context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                            ) {
                                Prilevio.screenWidth = realSize.y
                                Prilevio.screenHeight = realSize.x
                            }

                            // The placement goes into the cache parameter or the show parameter
                            // depending on the event kind; the other one is sent empty.
                            val placementIdParam =
                                fillPlacementIdParameters(placementId, eventKind)
                            val cachePlacementId = placementIdParam.first
                            val showPlacementId = placementIdParam.second

                            // Posted before the blocking call, so every attempt is stamped whether
                            // it later succeeds or fails. The time recorded is when the UI thread
                            // runs the block.
                            context.runOnUiThread {
                                resetTimer(adKind)
                            }

                            // A blocking network call, made on this background thread while the
                            // lock is held; anything it throws lands in the catch below.
                            val ad = PrileVioAdServices.getAd(
                                adKind,
                                Prilevio.advertisingIdClient,
                                Prilevio.appId,
                                Prilevio.appKey,
                                Prilevio.deviceModel,
                                Prilevio.os,
                                Prilevio.SDK_VERSION,
                                Prilevio.getConnectionType(context).value,
                                Prilevio.mobileOperator,
                                Prilevio.lang,
                                Prilevio.countryCode,
                                Prilevio.userAgent,
                                userId,
                                Prilevio.screenHeight,
                                Prilevio.screenWidth,
                                Prilevio.deviceId,
                                Prilevio.getMoment().value,
                                cachePlacementId,
                                showPlacementId,
                                Prilevio.userConsent.value
                            )

                            // A null ad, or one without offers, is reported as a failure for this
                            // request's kind and event.
                            if (ad?.offers == null || ad.offers.isEmpty()) {
                                context.runOnUiThread {
                                    triggerFailListener(
                                        "The add is empty!",
                                        adKind,
                                        eventKind,
                                        context
                                    )
                                }
                            } else {
                                // Only show requests are checked against the placement here; a
                                // cache request keeps the ad whatever placement it asked for.
                                if (eventKind == Prilevio.EventKind.SHOW && !placementId.isEmpty()
                                    && !ad.offers[0].activeforappadplacementids.contains(
                                        placementId
                                    )
                                ) {
                                    context.runOnUiThread {
                                        triggerFailListener(
                                            "The placemendId $placementId is not contained is the ad",
                                            adKind,
                                            eventKind,
                                            context
                                        )
                                        // Marks this kind and orientation's slot stale, as the
                                        // cache path does, so hasCache stays false for it.
                                        invalidateCachedAd(adKind, orientation)
                                    }
                                } else {
                                    // On success, a cache request hands the ad to Cache, and a
                                    // show request leads to the subclass's startActivity.
                                    context.runOnUiThread {
                                        triggerSuccessListener(
                                            adKind,
                                            eventKind,
                                            onAdListener,
                                            context,
                                            ad,
                                            orientation,
                                            placementId
                                        )
                                    }
                                }
                            }

                        } catch (e: Exception) {
                            // Any exception from the display lookup or the service call ends the
                            // request as a failure, so isWorking is cleared.
                            Log.w(TAG, "The add cannot be retrieved correctly", e)
                            context.runOnUiThread {
                                triggerFailListener(
                                    "The add cannot be retrieved correctly",
                                    adKind,
                                    eventKind,
                                    context
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // Runs on the calling thread, since no background work is started.
            Prilevio.internalNotInitializedSDKExceptionHandler(
                NotInitializedSDKException("You need to call InitSDK(…) before showing/caching ads them or applying consent.")
            )
            // The request ends here, as a failed one: isWorking, set by showAd, no longer refuses the next requests
            triggerFailListener("notInitializedSDK", adKind, eventKind, context)
        }
    }

    /**
     * Records when the last network request of each kind started; any kind other than
     * REWARDED_VIDEO stamps the interstitial time. Only getAd's delay check reads these values.
     */
    private fun resetTimer(adKind: Prilevio.AdKind) {
        if (adKind == Prilevio.AdKind.REWARDED_VIDEO) lastVideoAdTimestampInMillis =
            System.currentTimeMillis() else lastInterstitialAdTimestampInMillis =
            System.currentTimeMillis()
    }

    /**
     * Show, complete and video click events keep the receiver registered: the video screen sends
     * its dismiss when it closes, after a click too. Interstitial click and dismiss remove it.
     */
    private inner class AdClickedBroadcastListener : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                AD_INTERSTITIAL_SHOW_ACTION -> {
                    prilevioInterstitialListener?.showInterstitialAdSuccess()
                }
                AD_VIDEO_SHOW_ACTION -> {
                    prilevioRewardedVideoListener?.showVideoAdSuccess()
                }
                AD_VIDEO_DISMISS_ACTION -> {
                    // Resets the once-per-video reward flag so the next video can grant its reward
                    // again, and removes the receiver because the video screen has closed.
                    hasBeenCompleted = false
                    prilevioRewardedVideoListener?.videoAdClosed()
                    unregisterReceiver(context)
                }
                AD_VIDEO_CLICK_ACTION -> {
                    prilevioRewardedVideoListener?.videoAdClicked()
                }
                AD_INTERSTITIAL_CLICK_ACTION -> {
                    prilevioInterstitialListener?.interstitialAdClicked()
                    unregisterReceiver(context)
                }
                AD_INTERSTITIAL_DISMISS_ACTION -> {
                    prilevioInterstitialListener?.interstitialAdClosed()
                    unregisterReceiver(context)
                }
                AD_VIDEO_COMPLETE_ACTION -> {
                    // Grant the reward only once until the video is dismissed
                    if (!hasBeenCompleted) {
                        prilevioRewardedVideoListener?.videoRewardGranted()
                        hasBeenCompleted = true
                    }
                }
                // Only a fail broadcast that carries CAUSE_EXTRA reaches the listener. Unlike
                // triggerFailListener, this branch neither clears isWorking nor removes the
                // receiver, so a later dismiss broadcast is still received.
                AD_VIDEO_SHOW_FAIL_ACTION -> {
                    val cause = intent.extras!!.getString(CAUSE_EXTRA)
                    cause?.let {
                        prilevioRewardedVideoListener?.showVideoAdFailed(cause)

                    }
                }
            }
        }
    }

    /**
     * Example: ("p1", CACHE) gives ("p1", ""), and ("p1", SHOW) gives ("", "p1").
     */
    private fun fillPlacementIdParameters(
        placementId: String,
        eventKind: Prilevio.EventKind
    ): Pair<String, String> {
        var cachePlacementId = ""
        var showPlacementId = ""
        when (eventKind) {
            Prilevio.EventKind.CACHE -> cachePlacementId = placementId
            Prilevio.EventKind.SHOW -> showPlacementId = placementId
        }
        return Pair(cachePlacementId, showPlacementId)
    }

    /**
     * Ends a request as failed. It clears isWorking so the next showAd is accepted, removes the
     * receiver because no ad screen will be opened for this request, and calls the cache or show
     * failure callback of the matching listener. Subclasses can call it too, since it is
     * protected.
     */
    protected fun triggerFailListener(
        cause: String,
        adKind: Prilevio.AdKind,
        eventKind: Prilevio.EventKind,
        context: Context
    ) {
        isWorking = false
        unregisterReceiver(context)
        if (adKind == Prilevio.AdKind.REWARDED_VIDEO && eventKind == Prilevio.EventKind.SHOW) {
            prilevioRewardedVideoListener?.showVideoAdFailed(cause)
        } else if (adKind == Prilevio.AdKind.REWARDED_VIDEO && eventKind == Prilevio.EventKind.CACHE) {
            prilevioRewardedVideoListener?.cacheVideoAdFailed(cause)
        } else if (adKind == Prilevio.AdKind.INTERSTITIALS && eventKind == Prilevio.EventKind.SHOW) {
            prilevioInterstitialListener?.showInterstitialAdFailed(cause)
        } else if (adKind == Prilevio.AdKind.INTERSTITIALS && eventKind == Prilevio.EventKind.CACHE) {
            prilevioInterstitialListener?.cacheInterstitialAdFailed(cause)
        }
    }

    /**
     * Ends a request as successful. A cache request passes the ad, both listeners and adListener
     * to Cache. A show request wraps ad, orientation and placement into an AdWrapper for
     * adListener.onAdRetrieved. Because isWorking is cleared before the screen opens, only the 10
     * s delays limit a showAd made while that screen is visible.
     */
    private fun triggerSuccessListener(
        adKind: Prilevio.AdKind,
        eventKind: Prilevio.EventKind,
        adListener: OnAdListener,
        context: Context,
        ad: Ad,
        orientation: Prilevio.Orientation,
        placementId: String = ""
    ) {
        // The receiver is registered before onAdRetrieved starts the ad screen, so broadcasts sent
        // by that screen are not missed, and once only, as a cached ad is shown after its caching.
        isWorking = false
        unregisterReceiver(context)
        LocalBroadcastManager.getInstance(context).registerReceiver(
            adClickedBroadcastListener,
            getIntentFilter()
        )
        if (adKind == Prilevio.AdKind.REWARDED_VIDEO && eventKind == Prilevio.EventKind.CACHE) {
            Cache.cacheVideo(
                ad,
                context,
                orientation,
                prilevioRewardedVideoListener,
                adListener,
                adKind
            )
        } else if (adKind == Prilevio.AdKind.INTERSTITIALS && eventKind == Prilevio.EventKind.CACHE) {
            Cache.cacheInterstitial(
                context,
                ad,
                prilevioRewardedVideoListener,
                prilevioInterstitialListener,
                orientation,
                adListener,
                adKind
            )
        } else if ((adKind == Prilevio.AdKind.REWARDED_VIDEO && eventKind == Prilevio.EventKind.SHOW) || (adKind == Prilevio.AdKind.INTERSTITIALS && eventKind == Prilevio.EventKind.SHOW)) {
            adListener.onAdRetrieved(
                context,
                AdRewardedVideoActivity.AdWrapper(ad, orientation, placementId)
            )
        }
    }

    /**
     * Called from onAdRetrieved for show requests; the subclass opens the screen that displays
     * adWrapper.
     */
    protected abstract fun startActivity(context: Context, adWrapper: AdRewardedVideoActivity.AdWrapper)

    /**
     *  PRIVATE VARIABLE
     */

    private val adClickedBroadcastListener = AdClickedBroadcastListener()

    /**
     * Everything here is shared by every instance and subclass: one busy flag and one reward flag
     * for both ad kinds, separate timers and cache slots per kind, and the listeners that the
     * receiver and trigger methods call.
     */
    companion object {
        // Listeners are read at call time, so replacing one affects requests and broadcasts
        // already under way.
        internal var prilevioRewardedVideoListener: PrilevioRewardedVideoListener? = null
        internal var prilevioInterstitialListener: PrilevioInterstitialListener? = null

        private val TAG = AbstractAdImpressionView::class.java.simpleName

        /**
         * Cache cached ad life: 30 min.
         */
        private const val CACHE_DURATION = 30L * 60L * 1000L

        /**
         * Minimum delay between two ad requests of the same kind: 10 s.
         */
        private const val MINIMUM_DELAY_BETWEEN_TWO_ADS_MILLIS = 10000L

        /**
         * Intent fired when the ad has been clicked.
         */
        const val AD_INTERSTITIAL_CLICK_ACTION = "adInterstitialClickAction"
        /**
         * Intent fired when the interstitial ad has been dismissed.
         */
        const val AD_INTERSTITIAL_DISMISS_ACTION = "adInterstitialDismissAction"
        /**
         * Intent fired when the interstitial ad has been shown.
         */
        const val AD_INTERSTITIAL_SHOW_ACTION = "adInterstitialShowAction"
        /**
         * Intent fired when the ad has been clicked.
         */
        const val AD_VIDEO_CLICK_ACTION = "adVideoClickAction"
        /**
         * Intent fired when the video ad has been dismissed.
         */
        const val AD_VIDEO_DISMISS_ACTION = "adVideoDismissAction"
        /**
         * Intent fired when the video ad has been shown.
         */
        const val AD_VIDEO_SHOW_ACTION = "adVideoShowAction"
        /**
         * Fired when the video has been watched completely.
         */
        const val AD_VIDEO_COMPLETE_ACTION = "adVideoCompleteAction"
        /**
         * Fired when the video has failed.
         */
        const val AD_VIDEO_SHOW_FAIL_ACTION = "adVideoShowFailAction"
        /**
         * Extra key holding the failure cause in the intent
         */
        const val CAUSE_EXTRA = "causeExtra"
        /**
         * Extra key holding the ad in the intent
         */
        const val AD_EXTRA = "adExtra"
        /**
         * Action to destroy the mask
         */
        const val DESTROY_MASK_ACTION = "destroyMaskAction"

        /**
         * An internal flag to know if the last ad has been completed prior we have to fire a reward grant/incentive
         */
        private var hasBeenCompleted = false

        /**
         * Variable to know if an ad is being currently loaded.
         * With this we can deny the user to open a further ad if it hasn't been loaded yet.
         */
        internal var isWorking = false

        /**
         * Timestamp of the last video ad request.
         */
        private var lastVideoAdTimestampInMillis = 0L

        /**
         * Timestamp of the last interstitial ad request.
         */
        private var lastInterstitialAdTimestampInMillis = 0L

        /**
         * Timestamp of the last video ad show call.
         */
        private var lastVideoShowAdTimestampMillis = 0L

        /**
         * Timestamp of the last interstitial ad show call.
         */
        private var lastInterstitialShowAdTimestampMillis = 0L

        /**
         * Caching of last requested and loaded ad. Null at first, it could be initialized if something went wrong in the caching of an ad or if an ad has been shown.
         */
        private var cachedAdPortraitRewardedVideo: Prilevio.CachedAd? = null
        // The remaining three slots, one for each pair of kind and orientation. getCachedAd,
        // hasCache and invalidateCachedAd read them by the same pairing.
        private var cachedAdLandscapeRewardedVideo: Prilevio.CachedAd? = null
        private var cachedAdPortraitInterstitial: Prilevio.CachedAd? = null
        private var cachedAdLandscapeInterstitial: Prilevio.CachedAd? = null

        // A slot is fresh when it holds an ad stamped less than 30 min ago. Example: an ad stamped
        // at 0 gives true when checked at 29 min and false at 30 min. An invalidated slot, stamped
        // 0, stays stale until onCachedAdRetrieved refills it. Without initialization, the handler
        // is called and false is returned.
        internal fun hasCache(adKind: Prilevio.AdKind, orientation: Prilevio.Orientation): Boolean {
            if (Prilevio.isInitialized) return (getCachedAd(
                adKind,
                orientation
            ) != null && System.currentTimeMillis() - getCachedAd(
                adKind,
                orientation
            )!!.timestamp < CACHE_DURATION)
            else
                Prilevio.internalNotInitializedSDKExceptionHandler(
                    NotInitializedSDKException("You need to call InitSDK(…) before showing/caching ads them or applying consent.")
                )

            return false
        }

        private fun getCachedAd(
            adKind: Prilevio.AdKind,
            orientation: Prilevio.Orientation
        ): Prilevio.CachedAd? {
            // Maps each kind and orientation pair to exactly one slot; any other combination gives
            // null, which hasCache treats as no cache.
            if (adKind == Prilevio.AdKind.REWARDED_VIDEO && orientation == Prilevio.Orientation.PORTRAIT) return (cachedAdPortraitRewardedVideo) else if (adKind == Prilevio.AdKind.REWARDED_VIDEO && orientation == Prilevio.Orientation.LANDSCAPE) return (cachedAdLandscapeRewardedVideo) else if (adKind == Prilevio.AdKind.INTERSTITIALS && orientation == Prilevio.Orientation.PORTRAIT) return (cachedAdPortraitInterstitial) else if (adKind == Prilevio.AdKind.INTERSTITIALS && orientation == Prilevio.Orientation.LANDSCAPE) return (cachedAdLandscapeInterstitial) else
                return null
        }

        private fun invalidateCachedAd(
            adKind: Prilevio.AdKind,
            orientation: Prilevio.Orientation
        ) {
            // Zeroing the timestamp keeps the ad object but makes hasCache return false; an empty
            // slot is left as it is.
            getCachedAd(adKind, orientation)?.timestamp = 0
        }
    }
}
