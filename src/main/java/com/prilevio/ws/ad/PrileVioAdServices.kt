/*
 * Sends ad requests and event notifications synchronously through two IPrileVioAdServices proxies,
 * which are built when the object is first used and share one OkHttpClient. getAd picks the proxy
 * for the AdKind, adds a random rand value and the kind's type fields, and returns the decoded Ad.
 * notifyEvent fills the placeholders in a URL, sends it and only logs the outcome. Both block the
 * calling thread until a reply arrives or a 9-second timeout expires.
 */
package com.prilevio.ws.ad

import android.content.Context
import android.util.Log

import com.prilevio.Prilevio
import com.prilevio.Prilevio.AdKind
import com.prilevio.bo.Ad
import com.prilevio.ws.tracking.PrileVioTrackingServices

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

internal object PrileVioAdServices {

    private val TAG = PrileVioTrackingServices::class.java.simpleName

    /**
     * These are the bounds of the rand query value. Both have 18 digits, and the generated value
     * falls between them.
     */
    private const val RANDOM_NUMBER_MIN = 100_000_000_000_000_000
    private const val RANDOM_NUMBER_MAX = 999_999_999_999_999_999

    private val webServiceCaller: IPrileVioAdServices
    private val videoWebServiceCaller: IPrileVioAdServices

    @Throws(IOException::class)
    internal fun getAd(
        adKind: AdKind,
        advuid: String,
        aid: Int,
        akey: String,
        dmodel: String,
        os: String,
        sdkv: Double,
        conn: String,
        mop: String,
        lang: String,
        country: String,
        usragent: String,
        usrid: Long,
        adh: Int,
        adw: Int,
        duid: String,
        moment: Int,
        plcmtidcache: String,
        plcmtidshow: String,
        consent: Int
    ): Ad? {
        Log.d(TAG, "Calling the 'getAd' web-service method")
        // execute() blocks the current thread, and network errors propagate to the caller as
        // IOException. For rand, a Math.random() of 0.5 gives 0.5 × 899,999,999,999,999,999 ≈
        // 450,000,000,000,000,000, and adding the minimum gives about 550,000,000,000,000,000.
        val response = getWebServiceCaller(adKind).getAd(
            advuid,
            aid,
            akey,
            dmodel,
            os,
            sdkv,
            conn,
            mop,
            lang,
            country,
            usragent,
            usrid,
            adh,
            adw,
            duid,
            (Math.random() * (RANDOM_NUMBER_MAX - RANDOM_NUMBER_MIN)).toLong() + RANDOM_NUMBER_MIN,
            moment,
            adKind.ctypeid,
            adKind.adtypes,
            adKind.supportvast,
            adKind.supportedmime,
            plcmtidcache,
            plcmtidshow,
            consent)
            .execute()
        // body() is null for a non-2xx HTTP status, so ad may be null here. The server's own
        // status comes from responseCode inside the body.
        val ad = response?.body()
        // A null ad also fails this check and is logged as a failure. The ad is returned either
        // way, so callers must check responseCode themselves.
        if (ad?.responseCode != HttpURLConnection.HTTP_OK) {
            Log.w(
                TAG, "The call to the 'getAd' web-service method has failed with the code '${ad?.responseCode}' and the message ${ad?.responseMessage}"
            )
        } else {
            Log.d(TAG, "the call to the 'getAd' web-service method has ended successfully")
        }
        return ad
    }

    /**
     * Unlike getAd, this catches and logs any exception from placeholder replacement or from the
     * request, so callers get no signal of failure.
     */
    internal fun notifyEvent(url: String, context: Context) {
        Log.d(TAG, "Calling the 'notifyEvent' web-service method")
        try {
            val finalUrl = Prilevio.replacePlaceHolderInUrl(
                url, context
            )
            // This always goes through the interstitial proxy, whatever kind of ad the event
            // belongs to.
            val response = webServiceCaller.notifyEvent(finalUrl).execute()
            if (response.isSuccessful) {
                Log.d(TAG, "the call to the 'notifyEvent' web-service method has ended successfully")
            } else {
                Log.w(TAG, "The call to the 'notifyEvent' web-service method has failed with the code '${response.code()}' and the message ${response.message()}")
            }

        } catch (e: Exception) {
            Log.w(TAG, "An error occurred while calling the 'notifyEvent' web-service method!", e)
        }

    }

    private fun getWebServiceCaller(adKind: AdKind): IPrileVioAdServices {
        // The when has no else branch, so adding an AdKind value won't compile until it gets a
        // branch here.
        return when (adKind) {
            AdKind.REWARDED_VIDEO -> videoWebServiceCaller
            AdKind.INTERSTITIALS -> webServiceCaller
        }
    }

    init {
        // One client, and so one connection pool, serves both proxies. The 9-second limits apply
        // to connecting and to each read, not to the whole call.
        val httpClient = OkHttpClient.Builder()
            .readTimeout(9, TimeUnit.SECONDS)
            .connectTimeout(9, TimeUnit.SECONDS)
            .build()

        // A system property, when set, replaces the kind's baseUrl. Retrofit rejects a base URL
        // whose path doesn't end in '/', and that rejection would make initialization of this
        // object fail.
        webServiceCaller = Retrofit.Builder()
            .baseUrl(System.getProperty("prilevio.interstitialsUrl", AdKind.INTERSTITIALS.baseUrl))
            .addConverterFactory(JacksonConverterFactory.create())
            .client(httpClient)
            .build()
            .create(IPrileVioAdServices::class.java)

        videoWebServiceCaller = Retrofit.Builder()
            .baseUrl(System.getProperty("prilevio.rewardedVideoUrl", AdKind.REWARDED_VIDEO.baseUrl))
            .addConverterFactory(JacksonConverterFactory.create())
            .client(httpClient)
            .build()
            .create(IPrileVioAdServices::class.java)
    }
}
