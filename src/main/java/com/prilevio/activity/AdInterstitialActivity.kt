/*
 * Runs a full-screen interstitial for the first offer of the ad passed in the launching intent.
 * onCreate sets the ad's aspect ratio on the image view and starts Glide loads for the image and
 * its frame. When the image arrives, an impression pixel is sent in the background. A scale factor
 * is then worked out from 90% of the screen and the ad size, and the frame and close button are
 * sized around the image. Rotations repeat that sizing, and show, click and dismiss events go out
 * as local broadcasts.
 */
package com.prilevio.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.prilevio.Prilevio
import com.prilevio.R
import com.prilevio.activity.AdRewardedVideoActivity.AdWrapper
import com.prilevio.bo.Ad.AdImpression
import com.prilevio.glide.GlideApp
import com.prilevio.view.AbstractAdImpressionView
import com.prilevio.ws.ad.PrileVioAdServices
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import kotlinx.android.synthetic.main.activity_interstitial.*

import org.jetbrains.anko.browse
import org.jetbrains.anko.doAsync

/**
 *
 * Shows interstitial ad and report impression and manage clicks
 */
class AdInterstitialActivity : AppCompatActivity(), View.OnClickListener {

    companion object {
        private val TAG = AdInterstitialActivity::class.java.simpleName
    }


    /**
     * Read lazily from the intent extra on first access, so it is only valid once the activity has
     * its intent; null when the extra is absent.
     */
    val adWrapper: AdWrapper? by lazy {
        intent.getSerializableExtra(AbstractAdImpressionView.AD_EXTRA) as AdWrapper?
    }

    /**
     * Click target of the first offer; null leaves the image click without navigation.
     */
    private val url: String? by lazy { adWrapper?.ad?.offers?.get(0)?.adClickUrl }

    /**
     * Last scale factor from getRatio, shared between the image-load callback and
     * onConfigurationChanged so a change without rotation can reuse it.
     */
    private var ratio: Float = 0.toFloat()

    /**
     * Last orientation seen, compared in onConfigurationChanged to detect a rotation.
     */
    private var orientation: Int = Configuration.ORIENTATION_PORTRAIT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_interstitial)
        adWrapper?.ad?.offers?.get(0)?.let { ad ->

            orientation = resources.configuration.orientation
            val params = interstitial.layoutParams as ConstraintLayout.LayoutParams
            // Builds a ConstraintLayout ratio string such as "320:480" from the ad width and
            // height, so the image view keeps the ad's proportions before any explicit resize.
            params.dimensionRatio = (ad.adw.toString() + ":" + ad.adh)
            interstitial.layoutParams = params

            displayImage(ad)
            displayFrame(ad)
        } ?: run {
            Log.w(TAG, "The 'adImpression' parameter cannot be null")
            finish()
        }
        close.setOnClickListener(this)
        interstitial.setOnClickListener(this)
        // Sent only on first creation of an activity that shows its ad, so recreating the activity
        // after rotation does not report a second show.
        if (savedInstanceState == null && !isFinishing) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AbstractAdImpressionView.AD_INTERSTITIAL_SHOW_ACTION))
        }
    }

    /**
     * Not calling super means the back key never closes the activity; it ends only through the
     * close button, an ad click with a URL, or a failed image load.
     */
    override fun onBackPressed() {
        // disable back button pressed
    }

    override fun onClick(view: View) {
        when (view) {
            // Close button click
            close -> {
                sendOnAdDismissBroadcast()
                finish()
            }
            // Interstitial image click
            interstitial -> {
                // The click broadcast goes out even when url is null, and in that case the
                // activity stays open.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AbstractAdImpressionView.AD_INTERSTITIAL_CLICK_ACTION))
                url?.let { clickUrl ->
                    val resolvedUrl = Prilevio.replacePlaceHolderInUrl(clickUrl, this)
                    Log.d(TAG, "Displaying the ad to the url '$resolvedUrl'")
                    // After the shared placeholder replacement, %placementid% is swapped for the
                    // wrapper's placement id or for nothing. The false argument is passed to
                    // Anko's browse as its new-task flag.
                    browse(resolvedUrl.replace("%placementid%", adWrapper?.placementId ?: ""), false)
                    finish()
                }
            }
        }
    }

    private fun sendOnAdDismissBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AbstractAdImpressionView.AD_INTERSTITIAL_DISMISS_ACTION))
    }

    /**
     * Only runs when the ad has custom frame margins. The margins are expected as at least four
     * comma-separated integers (left, top, right, bottom), each scaled by ratio. For example,
     * "10,20,10,20" with ratio 0.5 gives 5,10,5,10.
     */
    fun resizeViews(ad: AdImpression, ratio: Float) {
        ad.customframemargins?.let { margins ->
            val (marginL, marginT, marginR, marginB) = margins.split(",").map {
                (it.toInt() * ratio).toInt()
            }
            val paramsInterstitial = interstitial.layoutParams as ConstraintLayout.LayoutParams

            // Clamps the image to its current laid-out size when the ad is larger, and otherwise
            // uses the ad size plus one pixel. For example, adh 250 in a 400 px view gives 251.
            paramsInterstitial.height = if (ad.adh > interstitial.height) interstitial.height else ad.adh + 1
            paramsInterstitial.width = if (ad.adw > interstitial.width) interstitial.width else ad.adw + 1
            interstitial.layoutParams = paramsInterstitial
            val paramsFrame = frame.layoutParams as ConstraintLayout.LayoutParams
            // The frame is the image size grown by the scaled margins, so it surrounds the image
            // on every side.
            paramsFrame.height = interstitial.layoutParams.height + marginT + marginB
            paramsFrame.width = interstitial.layoutParams.width + marginL + marginR
            frame.layoutParams = paramsFrame
            adWrapper?.ad?.offers?.get(0)?.let { ad ->
                displayCloseButton(ad)
            }
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newConfig.let { c ->
            adWrapper?.ad?.offers?.get(0)?.let { ad ->
                if (c.orientation != orientation) {
                    orientation = c.orientation
                    // After a rotation, this waits for the next layout pass so the interstitial
                    // width and height reflect the new screen. The listener removes itself so it
                    // runs once. The new ratio is stored for the later changes without rotation.
                    interstitial.viewTreeObserver.addOnGlobalLayoutListener(
                        object : ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                ratio = getRatio(ad, getMaxDimensions())
                                resizeViews(ad, ratio)
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    interstitial.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                } else {
                                    interstitial.viewTreeObserver.removeGlobalOnLayoutListener(this)
                                }
                            }
                        }
                    )
                } else {
                    // Same orientation, for example after a size change, so the ratio stored at
                    // the last load or rotation is reused without measuring the screen again.
                    resizeViews(ad, ratio)
                }
            }
        }
    }

    fun getMaxDimensions(): Pair<Double, Double> {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Gives 90% of the default display's width and height in pixels. For example, a 1080x1920
        // screen gives (972.0, 1728.0).
        return Pair(size.x * 0.9, size.y * 0.9)
    }

    /**
     * Displays ad frame in place of corresponding [ImageView].
     *
     * @param ad Represents ad impression.
     */
    private fun displayFrame(ad: AdImpression) {
        GlideApp
                .with(this)
                .load(ad.customframeurl)
                .into(frame)
    }

    /**
     * Displays cover image in place of corresponding [ImageView].
     *
     * @param ad Represents ad impression.
     */
    private fun displayImage(ad: AdImpression) {
        GlideApp
                .with(this)
                .load(ad.imageUrl)
                .listener(object : RequestListener<Drawable> {
                    // A missing ad image closes the interstitial, as its close button does. Returning
                    // true stops Glide from applying its own failure handling.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        sendOnAdDismissBroadcast()
                        finish()
                        return true
                    }

                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {

                        // Sizing is tied to having a pixel URL. Without one, the views are only
                        // made visible at their layout size.
                        if (!ad.impressionPixelUrl.isNullOrEmpty()) {
                            doAsync {
                                // Notifies the ad impression
                                val pixelUrl = ad.impressionPixelUrl + "&fromwebview=0"
                                val id = adWrapper?.placementId ?: ""
                                PrileVioAdServices.notifyEvent(pixelUrl.replace("%placementid%", id), this@AdInterstitialActivity)
                            }
                            ratio = getRatio(ad, getMaxDimensions())
                            resizeViews(ad, ratio)
                        }

                        frame.visibility = View.VISIBLE
                        interstitial.visibility = View.VISIBLE
                        close.visibility = View.VISIBLE
                        // Returning false lets Glide place the drawable into the interstitial view
                        // itself.
                        return false
                    }
                })
                .into(interstitial)
    }


    /**
     * Picks the smaller of the width and height scale factors, capped at 1 so ads that fit are
     * never enlarged. For example, a max area of 972x1728 and a 1200x600 ad give 0.81 against
     * 2.88, so 0.81. Equal factors return the width one.
     */
    fun getRatio(ad: AdImpression, maxDimensions: Pair<Double, Double>): Float {
        val ratioWidth = (maxDimensions.first / ad.adw).toFloat()
        val ratioHeight = (maxDimensions.second / ad.adh).toFloat()

        return if (ratioWidth > 1 && ratioHeight > 1)
            1f
        else if (ratioWidth < ratioHeight)
            ratioWidth
        else if (ratioHeight < ratioWidth)
            ratioHeight
        else
            ratioWidth
    }

    /**
     * Displays close button in place of corresponding [ImageButton].
     *
     * @param ad Represents ad impression.
     */
    private fun displayCloseButton(ad: AdImpression) {
        // Only reached through resizeViews, so a custom close image is loaded only for ads with
        // frame margins.
        if (!ad.closeButtonUrl.isNullOrEmpty()) {
            GlideApp
                    .with(this)
                    .load(ad.closeButtonUrl)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            // The bundled close icon replaces a failed download. Returning false
                            // still lets Glide run its own failure handling on the target.
                            close.setImageResource(R.drawable.default_close_btn)
                            return false
                        }

                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean) = false
                    })
                    .into(close)
        } else {
            close.setImageResource(R.drawable.default_close_btn)
        }
    }
}
