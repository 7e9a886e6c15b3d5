/*
 * Shows an interstitial by warming Glide's cache before launching AdInterstitialActivity.
 * startActivity takes the first offer and, on the main thread, preloads its custom close button
 * and then the ad image, or preloads the image at once when no button URL is set. The image is
 * fetched only after a successful button load. cacheInterstialImage ends the chain: a loaded image
 * starts the activity with the wrapper under AD_EXTRA, and a failed load reports a SHOW failure
 * through triggerFailListener.
 */
package com.prilevio.view

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log

import com.prilevio.Prilevio
import com.prilevio.activity.AdInterstitialActivity
import com.prilevio.activity.AdRewardedVideoActivity
import com.prilevio.glide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.runOnUiThread

/**
 * Shows interstitial ads once their images have been cached.
 */
internal object InterstitialImpressionView : AbstractAdImpressionView() {
    /**
     * Log tag taken from the object's simple class name.
     */
    private val TAG: String = InterstitialImpressionView::class.java.simpleName

    /**
     * Passed to triggerFailListener so that a failed image load is reported as an interstitial
     * failure.
     */
    override val adKind: Prilevio.AdKind get() {
        return Prilevio.AdKind.INTERSTITIALS
    }

    override fun startActivity(context: Context, adWrapper: AdRewardedVideoActivity.AdWrapper) {
        val offers = adWrapper.ad.offers
        // Only the first offer is shown; with null or empty offers nothing is loaded and no
        // callback fires.
        if (offers != null && !offers.isEmpty()) {
            val impression = offers[0]
            // Glide requests are issued on the main thread, and Glide delivers their listener
            // callbacks there too.
            context.runOnUiThread {

                //Without a custom close button, the image can be downloaded right away
                //1. Download the custom close button
                if (impression.closeButtonUrl.isNullOrEmpty()) {
                    cacheInterstialImage(context, adWrapper)
                } else {
                    // preload() fetches the button into Glide's cache without a view to draw it
                    // in.
                    GlideApp.with(context)
                        .load(Uri.parse(impression.closeButtonUrl))
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any,
                                target: Target<Drawable>,
                                isFirstResource: Boolean
                            ): Boolean {
                                Log.w(TAG, "Cannot download the custom close button", e)
                                // Returning true marks the failure as handled, so Glide does not
                                // also notify the preload target.
                                return true
                            }

                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                //The button was downloaded. Now we can download the image
                                cacheInterstialImage(context, adWrapper)
                                return true
                            }
                        }).preload()
                }

            }
        }
    }

    /**
     * Preloads the first offer's image URL and launches the ad activity once it has loaded; runs
     * after any close button has loaded.
     */
    private fun cacheInterstialImage(context: Context, adWrapper: AdRewardedVideoActivity.AdWrapper) {
        val requestBuilder = GlideApp.with(context)
        val imageUrl = adWrapper.ad.offers?.get(0)?.imageUrl
        requestBuilder
            .load(imageUrl) //cache images
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    Log.w(TAG, "Cannot download the Interstitial", e)

                    // A failed image load starts no activity: the show fails.
                    triggerFailListener("Cannot download the Interstitial", adKind, Prilevio.EventKind.SHOW, context)
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    // Launch Ad Activity
                    val intent =
                        context.intentFor<AdInterstitialActivity>(AD_EXTRA to adWrapper)
                    // With SINGLE_TOP, an AdInterstitialActivity already at the top of the task
                    // gets the intent through onNewIntent, and no second ad screen is stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    context.startActivity(intent)
                    // Unlike the other handlers, false lets Glide also pass the drawable on to the
                    // preload target.
                    return false
                }
            }).preload()
    }
}
