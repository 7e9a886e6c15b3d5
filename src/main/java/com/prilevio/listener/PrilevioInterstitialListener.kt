/*
 * Interstitial ad lifecycle callbacks for caching, showing, closing and clicking, plus a notice
 * when the minimum delay between ads isn't reached.
 */
package com.prilevio.listener

import com.prilevio.Prilevio

interface PrilevioInterstitialListener {
    fun cacheInterstitialAdSuccess(orientation: Prilevio.Orientation)
    fun cacheInterstitialAdFailed(error: String)
    fun showInterstitialAdSuccess()
    fun showInterstitialAdFailed(error: String)
    fun minDelayBtwInterstitialAdsNotReached()
    fun interstitialAdClosed()
    fun interstitialAdClicked()
}
