/*
 * Shows the mask layout and right away launches AdRewardedVideoActivity with the ad wrapper it was
 * given. It then stays beneath it until a local DESTROY_MASK_ACTION broadcast finishes it. The
 * receiver is registered before the launch, and it is released either on that broadcast or in
 * onDestroy.
 */
package com.prilevio.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.prilevio.R
import com.prilevio.view.AbstractAdImpressionView

import org.jetbrains.anko.internals.AnkoInternals

class MaskActivity : AppCompatActivity() {
    /**
     * Read from the launching intent on first use. A missing extra gives null, and that null is
     * forwarded to the ad activity as is.
     */
    private val adWrapper : AdRewardedVideoActivity.AdWrapper? by lazy { intent.getSerializableExtra(AbstractAdImpressionView.AD_EXTRA) as AdRewardedVideoActivity.AdWrapper? }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mask)
        // Registered before the ad activity starts, so a destroy broadcast that it sends is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastListener, intentFilter)
        val tempIntent = AnkoInternals.createIntent(this, AdRewardedVideoActivity::class.java, arrayOf(AbstractAdImpressionView.AD_EXTRA to adWrapper))
        // If the ad activity is already at the top of the task, it receives this intent instead of
        // a new instance being created.
        tempIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(tempIntent)
    }

    override fun onDestroy() {
        // Also released when the activity ends before a destroyMaskAction arrives.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastListener)
        super.onDestroy()
    }

    private val broadcastListener = maskBroadcastListener()
    private inner class maskBroadcastListener : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                AbstractAdImpressionView.DESTROY_MASK_ACTION -> {
                    // Unregistered before finish so that no later broadcast reaches this instance
                    // while it closes.
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastListener)
                    finish()
                }
            }
        }
    }

    /**
     * Builds a fresh filter on each read, and it matches only the destroy action.
     */
    private val intentFilter : IntentFilter
        get() {
            val filter = IntentFilter()
            filter.addAction(AbstractAdImpressionView.DESTROY_MASK_ACTION)
            return filter
        }
}
