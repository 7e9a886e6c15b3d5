/*
 * Fetches ad media ahead of display and then tells the caller's listeners whether the ad is ready.
 * For a video ad, the old file for the orientation is removed and the VAST of the first offer is
 * parsed. The video is then written to app storage under the orientation's name, and the ending
 * picture is warmed in Glide's cache. For an interstitial, only Glide preloads are made. In both
 * paths readiness comes from a Glide request listener, which calls the ad-specific success
 * callback and then OnAdListener.onCachedAdRetrieved, while the delete helpers undo this caching.
 */
package com.prilevio.cache

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import com.prilevio.Prilevio
import com.prilevio.activity.AdRewardedVideoActivity
import com.prilevio.bo.Ad
import com.prilevio.glide.GlideApp
import com.prilevio.listener.PrilevioInterstitialListener
import com.prilevio.listener.PrilevioRewardedVideoListener
import com.prilevio.listener.OnAdListener
import com.prilevio.xml.parseMediaFile
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.io.File

/**
 * Holds no state beyond the log tag, so calls for the same orientation act on one shared file in
 * filesDir.
 */
object Cache {
    // //////////////////////////// //
    // CONSTANTS
    // //////////////////////////// //
    private val TAG = Cache::class.java.simpleName

    // //////////////////////////// //
    // FUNCTIONS
    // //////////////////////////// //

    /**
     * Cache Video
     */
    internal fun cacheVideo(
        ad: Ad,
        context: Context,
        orientation: Prilevio.Orientation,
        prilevioRewardedVideoListener: PrilevioRewardedVideoListener?,
        adListener: OnAdListener,
        adKind: Prilevio.AdKind
    ) {
        // Runs on a background thread because the video download below is a blocking network call.
        // A failure there is told to the video listener.
        doAsync({ exception ->
            Log.w(TAG, "Cannot download Video", exception)
            // Also reached when offers is an empty list, since get(0) throws inside the block, and
            // when download throws on an error status or a timeout; posting keeps this callback on
            // the UI thread like the success one.
            context.runOnUiThread { prilevioRewardedVideoListener?.cacheVideoAdFailed("Cannot download Video") }
        }) {
            // Deleting previous cached video
            deleteCachedVideo(context, orientation)

            // Download new video
            val vast = ad.offers?.get(0)?.VAST
            // With no offers or no VAST, nothing is downloaded and no callback fires, although the
            // old video was already deleted above.
            if (vast != null) {
                val vastContainer: AdRewardedVideoActivity.VastContainer? = parseMediaFile(vast)
                val contentUrl = vastContainer?.contentUrl
                if (contentUrl != null)
                    // The download is synchronous here, so the picture step below starts only
                    // after the file is complete. The name must match the one deleteCachedVideo
                    // builds: orientation.name plus ".mp4".
                    download(context, contentUrl, "${orientation.name}.mp4")
                // Switches to the UI thread because a Glide preload starts its request through a
                // target, which Glide requires on the main thread.
                context.runOnUiThread {
                    // Download ending image
                    val endingPicture = vastContainer?.endingPicture
                    // With no ending picture, neither the success nor the failure callback is
                    // called.
                    if (endingPicture != null) {
                        GlideApp
                                .with(context.applicationContext)
                                .load(endingPicture)
                                .listener(object : RequestListener<Drawable> {
                                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                        prilevioRewardedVideoListener?.cacheVideoAdSuccess(orientation)
                                        adListener.onCachedAdRetrieved(context, ad, orientation, adKind)
                                        // Returning true marks the event as handled, so Glide does
                                        // not pass it on to the preload target.
                                        return true
                                    }

                                    override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                        // The video file already written stays on disk even though
                                        // failure is reported.
                                        prilevioRewardedVideoListener?.cacheVideoAdFailed("Cannot download Video ending picture")
                                        Log.w(TAG, "Cannot download Video ending picture", exception)
                                        return true
                                    }
                                }).preload()
                    }
                }
            }
        }
    }

    /**
     * Readiness depends only on the main image. The custom frame, if the offer has one, is preloaded
     * with no listener.
     */
    internal fun cacheInterstitial(context: Context, ad: Ad, prilevioRewardedVideoListener: PrilevioRewardedVideoListener?, prilevioInterstitialListener: PrilevioInterstitialListener?, orientation: Prilevio.Orientation, adListener: OnAdListener, adKind: Prilevio.AdKind) {
        // Preload custom frame image
        GlideApp
                .with(context.applicationContext)
                .load(ad.offers?.get(0)?.customframeurl?.let { Uri.parse(it) })
                .preload()
        GlideApp
                .with(context.applicationContext)
                .load(Uri.parse(ad.offers?.get(0)?.imageUrl))
                .listener(object : RequestListener<Drawable> {
                    // Success notifies the interstitial listener first, then the OnAdListener with
                    // the orientation and kind passed in.
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        prilevioInterstitialListener?.cacheInterstitialAdSuccess(orientation)
                        adListener.onCachedAdRetrieved(context, ad, orientation, adKind)
                        return true
                    }

                    override fun onLoadFailed(exception: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        prilevioInterstitialListener?.cacheInterstitialAdFailed("Cannot download Interstitial picture")
                        Log.w(TAG, "Cannot download Interstitial picture", exception)
                        return true
                    }
                }).preload()
    }

    /**
     * Delete last cached Video
     */
    internal fun deleteCachedVideo(context: Context, orientation: Prilevio.Orientation) {
        // The same private directory that download writes into.
        val dir = context.filesDir
        val file = File(dir, "${orientation.name}.mp4")
        // The Boolean result is ignored, so a missing file is not treated as an error.
        file.delete()
    }

    /**
     * Delete cached image&video thumbnail
     */
    internal fun deleteGlideCache(context: Context) {
        // This method must be called on a background thread.
        Glide.get(context).clearDiskCache()

        // This method must be called on the main thread.
        context.runOnUiThread {
            // Posted rather than run inline, so the memory cache may still hold entries when this
            // method returns, while the disk clear above blocks until it is done.
            Glide.get(context).clearMemory()
        }

    }
}
