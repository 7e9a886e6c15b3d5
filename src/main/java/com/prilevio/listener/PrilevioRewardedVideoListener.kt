/*
 * Rewarded video lifecycle callbacks for caching, showing, closing and clicking, plus granting the
 * reward and the minimum-delay notice.
 */
package com.prilevio.listener

import com.prilevio.Prilevio

interface PrilevioRewardedVideoListener {
    fun cacheVideoAdSuccess(orientation: Prilevio.Orientation)
    fun cacheVideoAdFailed(error: String)
    fun showVideoAdSuccess()
    fun showVideoAdFailed(error: String)
    fun minDelayBtwVideoAdsNotReached()
    fun videoAdClosed()
    fun videoAdClicked()
    fun videoRewardGranted()
}
