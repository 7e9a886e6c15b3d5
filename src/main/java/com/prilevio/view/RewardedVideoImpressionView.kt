/*
 * Launches a rewarded video ad through MaskActivity, first caching its custom close button when
 * the first offer defines one. startActivity works on the main thread. Without a button URL it
 * launches at once; otherwise it preloads the button with Glide and launches from either callback,
 * so a failed button download never blocks the ad. No video or image is fetched here, and
 * startActivityInternal only builds and fires the intent.
 */
package com.prilevio.view

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log

import com.prilevio.Prilevio
import com.prilevio.activity.AdRewardedVideoActivity
import com.prilevio.activity.MaskActivity
import com.prilevio.glide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import org.jetbrains.anko.intentFor
import org.jetbrains.anko.runOnUiThread

/**
 * Shows rewarded video ads once their custom close button, if any, has been cached.
 */
internal object RewardedVideoImpressionView : AbstractAdImpressionView() {
    /**
     * Log tag taken from the object's simple class name.
     */
    private val TAG: String = RewardedVideoImpressionView::class.java.simpleName

    override val adKind: Prilevio.AdKind get() {
        return Prilevio.AdKind.REWARDED_VIDEO
    }

    override fun startActivity(context: Context, adWrapper: AdRewardedVideoActivity.AdWrapper) {
        val offers = adWrapper.ad.offers
        // Only the first offer is used; null or empty offers launch nothing and fire no callback.
        if (offers != null && !offers.isEmpty()) {
            val impression = offers[0]
            context.runOnUiThread {

                //1. Download the custom close button
                if (impression.closeButtonUrl.isNullOrEmpty()) {
                    startActivityInternal(context, adWrapper)
                } else {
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
                                // Even when the button download fails, the ad still starts, unlike
                                // the interstitial path.
                                startActivityInternal(context, adWrapper)
                                // Returning true marks the failure as handled, so Glide skips
                                // notifying the preload target.
                                return true
                            }

                            override fun onResourceReady(
                                resource: Drawable,
                                model: Any,
                                target: Target<Drawable>,
                                dataSource: DataSource,
                                isFirstResource: Boolean
                            ): Boolean {
                                //The button was downloaded. Now we can start the activity
                                startActivityInternal(context, adWrapper)
                                return true
                            }
                        }).preload()
                }

            }
        }
    }

    /**
     * Starts MaskActivity with the wrapper under AD_EXTRA; the no-button case and both
     * close-button outcomes all end here.
     */
    private fun startActivityInternal(
        context: Context,
        adWrapper: AdRewardedVideoActivity.AdWrapper
    ) {
        // Launch Ad Activity
        val intent = context.intentFor<MaskActivity>(AD_EXTRA to adWrapper)
        // With SINGLE_TOP, a MaskActivity already on top receives the intent through onNewIntent,
        // and no second one opens.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivity(intent)
    }
}
