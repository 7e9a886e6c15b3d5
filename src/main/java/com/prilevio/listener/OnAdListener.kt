/*
 * Callback contract for ad retrieval: one method gets a wrapped ad, the other a cached ad with its
 * orientation and kind.
 */
package com.prilevio.listener

import android.content.Context

import com.prilevio.Prilevio
import com.prilevio.activity.AdRewardedVideoActivity
import com.prilevio.bo.Ad

interface OnAdListener {
    fun onAdRetrieved(context: Context, ad: AdRewardedVideoActivity.AdWrapper)
    fun onCachedAdRetrieved(
        context: Context,
        ad: Ad,
        orientation: Prilevio.Orientation,
        adKind: Prilevio.AdKind
    )
}
