package com.prilevio.activity

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.prilevio.Prilevio
import com.prilevio.R
import com.prilevio.bo.Ad
import com.prilevio.glide.GlideApp
import com.prilevio.network.ConnectivityReceiver
import com.prilevio.utils.modifyLayoutParams
import com.prilevio.xml.parseMediaFile
import com.prilevio.view.AbstractAdImpressionView
import com.prilevio.ws.ad.PrileVioAdServices
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.io.File
import java.io.Serializable

import kotlinx.android.synthetic.main.activity_video.*

import org.jetbrains.anko.browse
import org.jetbrains.anko.doAsync

class AdRewardedVideoActivity : AppCompatActivity(), View.OnClickListener,
        MediaPlayer.OnInfoListener, ConnectivityReceiver.ConnectivityReceiverListener {

    companion object {
        private val TAG = AdRewardedVideoActivity::class.java.simpleName
    }

    class AdWrapper(val ad: Ad,
                    val orientation: Prilevio.Orientation,
                    val placementId: String) : Serializable
    private val adWrapper: AdWrapper? by lazy { intent.getSerializableExtra(AbstractAdImpressionView.AD_EXTRA) as AdWrapper? }
    private var vastContainer: VastContainer? = null

    private val handler: Handler by lazy { Handler() }
    /**
     * Playback position in ms saved by pausePlayer; 0 means playback has never been paused.
     */
    private var currentPosition = 0
    /**
     * Remaining countdown seconds. -1 means beginVideo has not run yet, which is the condition
     * handleLoadingError checks.
     */
    private var duration = -1
    /**
     * Player position seen at the previous countdown tick; the runnable compares it to detect a
     * stalled video.
     */
    private var lastTickPosition = -1

    private val connectivityReceiver: ConnectivityReceiver by lazy { ConnectivityReceiver() }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        // Sent before validation, so the show broadcast goes out even when the activity closes
        // immediately.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AbstractAdImpressionView.AD_VIDEO_SHOW_ACTION))

        // init of the loading bar
        loader.visibility = View.VISIBLE
        Glide.with(this).load(R.drawable.loader).into(loader)

        // check if the ad wrapper is not null
        if (adWrapper != null) {
            val data = adWrapper?.ad?.offers?.get(0)
            if (data != null) {
                val orientation = adWrapper?.orientation

                // Schedules the 10-second playback check before anything else can change duration.
                handleLoadingError(data)

                // init the rotation of the redirect button
                redirect.rotation = if (adWrapper?.ad?.offers?.get(0)?.producttypeid == 2) 0f else 90f

                /**
                 * Set listeners on the RewardedVideoPlayer object :
                 * - on prepared
                 * - on completed
                 */
                rewardedVideoPlayer.setOnPreparedListener {
                    // currentPosition is only non-zero after pausePlayer, so this starts the
                    // countdown and impression only on the first prepare.
                    if (currentPosition == 0) {
                        beginVideo()
                    }
                }
                rewardedVideoPlayer.addVideoCompletedListener {
                    endVideo()
                }

                // if the vast xml is not empty, trigger the parsing
                if (data.VAST.isNullOrEmpty()) {
                    finishActivities()
                } else {
                    data.VAST?.let { vast ->
                        // get the media file url from the VAST xml
                        vastContainer = parseMediaFile(vast)

                        // start the video or quit the activity
                        if (vastContainer != null) {
                            // Sizes come from the parsed VAST, so this needs vastContainer set
                            // first.
                            resizeViews()

                            if (orientation != null && adWrapper?.ad != null) {
                                setVideoSource(adWrapper?.ad as Ad, orientation)
                            }
                        } else {
                            finishActivities()
                        }
                    }
                }

                displayCloseButton(data)
            }
        } else {
            Log.w(TAG, "The 'adImpression' parameter cannot be null")
            finishActivities()
        }

        // add onClick listener to a the different ad's elements
        close.setOnClickListener(this)
        endingPicture.setOnClickListener(this)
        redirect.setOnClickListener(this)

        // setup the on info listener
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // setOnInfoListener on the player requires API 17.
            rewardedVideoPlayer?.setOnInfoListener(this)
        }

        // Registered here and unregistered in onDestroy; both must stay paired.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        connectivityReceiver.connectivityReceiverListener = this

        // Depends on vastContainer from the parse above; when parsing failed the URL is null.
        preloadEndingPicture()
    }

    override fun onStart() {
        super.onStart()
        enterFullScreen()
    }

    /**
     * Resumes the video player
     */
    override fun onResume() {
        super.onResume()
        resumePlayer()
    }

    /**
     * Pauses the video player
     */
    override fun onPause() {
        // Must run before super.onPause so the position is read before playback stops.
        pausePlayer()

        super.onPause()
    }

    /**
     * Sends the dismiss broadcast, releases the receiver and deletes the cached video
     */
    override fun onDestroy() {
        // The close button already sends this broadcast, so receivers may get it twice after a
        // close tap.
        sendAdVideoDismissBroadcast()
        unregisterReceiver(connectivityReceiver)

        // The cached file for this orientation is removed on every destroy, so a later show falls
        // back to the VAST content URL.
        adWrapper?.orientation?.let { deleteCachedVideo(this, it) }

        super.onDestroy()
    }

    /**
     * Do nothing on the back button
     */
    override fun onBackPressed() {
        // Disable the back button
    }

    /**
     * Handle clicks on the 'redirect' & 'endingPicture' & 'close' button
     */
    override fun onClick(view: View) {
        if (view == close) {
            // sends the "ad-video-dismiss" broadcast to the Prilevio instance
            sendAdVideoDismissBroadcast()
            finishActivities()
        } else if (view == redirect) {
            // Without a click-through URL the tap does nothing and the activity stays open.
            vastContainer?.clickThrough?.let {
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AbstractAdImpressionView.AD_VIDEO_CLICK_ACTION))

                Log.d(TAG, "Displaying the adWrapper to the url '$it'")

                // Prilevio placeholders are replaced first, then %placementid% is replaced with the
                // placement id, or removed when there is none.
                browse(
                        Prilevio
                        .replacePlaceHolderInUrl(it, this)
                        .replace("%placementid%", adWrapper?.placementId ?: ""),
                        false
                )

                finishActivities()
            }
        } else if (view == endingPicture) {
            vastContainer?.companionClickThrough?.let {
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AbstractAdImpressionView.AD_VIDEO_CLICK_ACTION))

                Log.d(TAG, "Displaying the adWrapper to the url '$it'")

                browse(
                        Prilevio
                                .replacePlaceHolderInUrl(it, this)
                                .replace("%placementid%", adWrapper?.placementId ?: ""),
                        false
                )

                finishActivities()
            }
        }
    }

    /**
     * Reajust the screen for the screen's orientation
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        resizeViews()
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        // Only buffering start and end are reported as handled.
        var returnedValue = true

        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                // when the buffering start, pause the video, display the loading bar
                //  and stop the thread responsible of the timer
                rewardedVideoPlayer.pause()
                loader.visibility = View.VISIBLE

                // Stops the countdown so seconds are not consumed while buffering.
                handler.removeCallbacks(runnable)

                Log.d(TAG, "MEDIA_INFO_BUFFERING_START")
            }
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                // when the buffering end, start the video, display the ad
                //  and restart the thread responsible of the timer
                rewardedVideoPlayer.start()
                loader.visibility = View.GONE

                // The countdown restarts only when time remains. lastTickPosition is reset so the next tick
                // compares against the position at buffering end.
                if (duration > 0) {
                    handler.removeCallbacks(runnable)
                    handler.postDelayed(runnable, 1000)

                    Log.d(TAG, "MEDIA_INFO_BUFFERING_END : ${rewardedVideoPlayer.currentPosition}")
                    lastTickPosition = rewardedVideoPlayer.currentPosition
                }
            }
            else -> {
                returnedValue = false
            }
        }

        return returnedValue
    }

    /**
     * When the connection is back while the video is not playing,
     * display the loading bar and resume the video.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        // Reopens the video only when nothing is already loading or playing, so repeated
        // connectivity events don't stack resumes.
        if (isConnected && loader.visibility == View.GONE && !rewardedVideoPlayer.isPlaying) {
            loader.visibility = View.VISIBLE
            rewardedVideoPlayer.resume()
        }
    }

    /**
     * Ticks once a second while the player advances. It counts down only if the position moved
     * since the last tick. An unchanged position is treated as a stall: it shows the loader and
     * stops ticking until BUFFERING_END or RENDERING_START posts it again. With a 30 s VAST
     * duration, the first run comes right after beginVideo (lastTickPosition starts at -1), so the counter
     * shows 29 at once and stops after showing 0.
     */
    private val runnable = object : Runnable {
        override fun run() {
            Log.d(TAG, "RUNNABLE : ${rewardedVideoPlayer.currentPosition}")
            if (rewardedVideoPlayer.currentPosition != lastTickPosition) {
                //The video is playing
                lastTickPosition = rewardedVideoPlayer.currentPosition
                duration--
                if (duration < 0) {
                    // The countdown is over: back to 0, as -1 would read as a video that never began
                    duration = 0
                    handler.removeCallbacks(this)
                } else {
                    counter.setValues(duration)
                    handler.postDelayed(this, 1000)
                }
            } else {
                //The video has stopped
                loader.visibility = View.VISIBLE
                handler.removeCallbacks(this)
            }
        }
    }

    private fun resumePlayer() {

        loader.visibility = View.VISIBLE
        // On the first resume there is nothing to restore; the onCreate prepared listener starts
        // playback.
        if (currentPosition > 0) {
            rewardedVideoPlayer.seekTo(currentPosition)
            rewardedVideoPlayer.start()

            // Replaces the onCreate listener so beginVideo is not run again after a resume. The
            // temporary info listener waits for the first rendered frame, then hands info events
            // back to this activity.
            rewardedVideoPlayer.setOnPreparedListener {
                it.setOnInfoListener(MediaPlayer.OnInfoListener { _, what, _ ->
                    when (what) {
                        MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                            loader.visibility = View.GONE

                            if (duration > 0) {
                                handler.post(runnable)
                            }

                            it.setOnInfoListener(this)
                            return@OnInfoListener true
                        }
                    }
                    return@OnInfoListener false
                })
            }
        }

    }

    /**
     * Stops the video player
     */
    private fun pausePlayer() {

        // Recomputes the remaining seconds from the VAST duration rather than keeping the ticked
        // value. For example, 30 s with a pause at 12 400 ms gives 30 - 12 = 18, since integer
        // division truncates. Without a VAST duration it becomes 0, so the countdown is not
        // restarted on resume.
        currentPosition = rewardedVideoPlayer.currentPosition
        vastContainer?.duration?.let {
            duration = it - rewardedVideoPlayer.currentPosition / 1000
        } ?: run {
            duration = 0
        }

        // stopPlayback drops the loaded video, which is why resumePlayer has to seek, restart and
        // wait for a new prepare.
        rewardedVideoPlayer.stopPlayback()

        handler.removeCallbacks(runnable)
    }

    /**
     * Sends the "ad-video-dismiss" broadcast to the Prilevio instance
     */
    private fun sendAdVideoDismissBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AbstractAdImpressionView.AD_VIDEO_DISMISS_ACTION))
    }

    /**
     * Calculate the sizes of the different parts of the ad depending on the screen's orientation.
     */
    private fun resizeViews() {
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()

        val display = windowManager.defaultDisplay
        display.getSize(size)

        // rewarded video player's size
        vastContainer?.videoSize?.width?.let { videoWidth ->
            vastContainer?.videoSize?.height?.let { videoHeight ->
                videoContainer.modifyLayoutParams(
                        videoHeight,
                        videoWidth)
            }
        }
        // ending picture's size
        vastContainer?.endingPictureSize?.width?.let { containerWidth ->
            vastContainer?.endingPictureSize?.height?.let { containerHeight ->
                endingPicture.modifyLayoutParams(
                        containerHeight,
                        containerWidth)
            }
        }
    }

    /**
     * Begin the video when the video player is ready :
     * - removes the loading bar
     * - displays the counter and the redirect button
     * - sets the normal background to the video player
     * - start the video player
     */
    private fun beginVideo() {
        // hide the loading bar
        loader.visibility = View.GONE

        // remove the colored background of the player (we want to see the underlying ending page)
        rewardedVideoPlayer.setBackgroundColor(
                ContextCompat.getColor(this, android.R.color.transparent))

        // the countdown length comes from the VAST duration, 0 without one
        duration = vastContainer?.duration ?: 0

        // display the counter
        counter.visibility = View.VISIBLE
        // display the redirect button
        redirect.visibility = View.VISIBLE

        // initialize the first counter settings
        counter.setRange(duration )
        if(duration > 0) {
            handler.post(runnable)
        }

        // start the video in the player
        rewardedVideoPlayer.start()

        //Call trackingImpressionfunction
        vastContainer?.impression?.let { impressionTrackingUrl ->
            doAsync {
                // The impression request runs off the main thread, with the same %placementid%
                // substitution.
                PrileVioAdServices.notifyEvent(impressionTrackingUrl
                        .replace("%placementid%", adWrapper?.placementId ?: ""), this@AdRewardedVideoActivity)
            }
        }
    }

    /**
     * At the end of the video :
     * - displays the ending picture
     * - hides the video player
     * - hides the counter
     */
    private fun endVideo() {
        // displays the ending picture
        endingPicture.visibility = View.VISIBLE
        prilevioLogo.visibility = View.VISIBLE

        // hides the video player
        rewardedVideoPlayer.visibility = View.GONE

        // hides the counter
        counter.visibility = View.GONE

        // sends the "ad-video-complete" broadcast to the Prilevio instance
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AbstractAdImpressionView.AD_VIDEO_COMPLETE_ACTION))
        //call trackcomplete function
        vastContainer?.trackingComplete?.let { trackingCompleteUrl ->
            doAsync {
                PrileVioAdServices.notifyEvent(trackingCompleteUrl
                        .replace("%placementid%", adWrapper?.placementId ?: ""), this@AdRewardedVideoActivity)
            }
        }

        // Loaded from the same URL that preloadEndingPicture fetched in onCreate.
        val url = vastContainer?.endingPicture

        // load the ending picture
        GlideApp.with(this)
                .load(url)
                .into(endingPicture)

        endingPicture.adjustViewBounds = true
    }

    /**
     * Enter FullScreen mode
     */
    private fun enterFullScreen() {
        // Exceptions are swallowed, and the flags are reapplied on every onStart.
        try {
            // Keep the Activity in fullScreen (notifications bar & navigation bar are hidden)
            val decorView = this.window.decorView
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Load the video to the player depending on the screen's orientation
     *
     * @param orientation orientation of the current screen
     */
    private fun setVideoSource(ad: Ad, orientation: Prilevio.Orientation) {
        // Prefers the cached file named after the orientation in filesDir. Otherwise it parses the
        // VAST again and streams contentUrl; with no offer, VAST or URL, no source is set.
        val file = File(filesDir, "${orientation.name}.mp4")

        if (file.exists()) {
            rewardedVideoPlayer?.setVideoPath("$filesDir/${orientation.name}.mp4")
        } else {
            val offer = ad.offers?.get(0) ?: return
            val vastContainer = offer.VAST ?.let { parseMediaFile(it) } ?: return

            vastContainer.contentUrl ?.let { rewardedVideoPlayer?.setVideoPath(it) }
        }
    }

    /**
     * A missing file is a no-op; the delete result is ignored.
     */
    private fun deleteCachedVideo(context: Context, orientation : Prilevio.Orientation) {
        val filesDir = context.filesDir
        val file = File(filesDir, "${orientation.name}.mp4")
        file.delete()
    }

    /**
     * Remove all Activities linked to the rewarded video
     */
    private fun finishActivities() {
        // destroyMaskAction lets the other activities tied to this ad close along with this one.
        finish()
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AbstractAdImpressionView.DESTROY_MASK_ACTION))
    }

    private fun handleLoadingError(data: Ad.AdImpression) {
        // After 10 000 ms, shows the error text if duration is still -1. This runs whether or not
        // the activity is still showing.
        Handler().postDelayed( Runnable {
            // if video playing didn't start :
            //  hide the loading bar
            //  display the error message
            if (duration == -1) {
                // hides the spinner's progress bar
                loader.visibility = View.GONE
                val videoCannotPlayMessage: String = data.videocannotplaymsg
                        ?: "This video could not be loaded, please check your internet connection and try again."

                errorCause.text = videoCannotPlayMessage
                errorCause.visibility = View.VISIBLE

                // stops the playback
                rewardedVideoPlayer?.stopPlayback()
                try {
                    // Clearing the source may throw, and that is ignored because the error message
                    // is already shown.
                    rewardedVideoPlayer?.setVideoPath("")
                } catch (ignored: Exception) {
                }

            }
        }, 10000)
    }

    private fun displayCloseButton(data: Ad.AdImpression) : Any {
        // set the close button image
        return if (data.closeButtonUrl.isNullOrEmpty()) {
            // Display the default cross if the close button can't be loaded
            close.setImageResource(R.drawable.default_close_btn)
        } else {
            GlideApp.with(this)
                    .load(data.closeButtonUrl)
                    .listener((object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?,
                                                  target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            // Display the default cross if the close button can't be loaded
                            close.setImageResource(R.drawable.default_close_btn)
                            // Returning false lets Glide continue its own failure handling after
                            // the default cross is set.
                            return false
                        }

                        override fun onResourceReady(resource: Drawable?, model: Any?,
                                                     target: Target<Drawable>?,
                                                     dataSource: DataSource?,
                                                     isFirstResource: Boolean): Boolean {
                            return false
                        }
                    }))
                    .into(close)
        }
    }

    /**
     * Pre-load of the ending picture with Glide.
     * The ending picture is visible at the end of the video.
     */
    private fun preloadEndingPicture() {
        val url = vastContainer?.endingPicture
        // preload the ending picture
        GlideApp.with(this)
                .load(url)
                .preload()
    }

    /**
     * Either dimension may be null, in which case resizeViews leaves that view's layout unchanged.
     */
    class Size(val height: Int?,
               val width: Int?)

    /**
     * Result of parsing the VAST. Each null field disables its feature: redirect, ending picture
     * click, tracking or countdown. duration is in seconds, while player positions are in ms.
     */
    class VastContainer(val contentUrl: String?,
                        val clickThrough: String?,
                        val companionClickThrough: String?,
                        val impression: String?,
                        val trackingComplete: String?,
                        val endingPicture: String?,
                        val videoSize: Size,
                        val endingPictureSize: Size,
                        val duration: Int?)
}
