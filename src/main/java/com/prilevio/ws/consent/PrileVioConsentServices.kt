/*
 * Reports a user's privacy-policy consent to the server through one Retrofit proxy, built when the
 * object is first used, and tells the caller whether the server accepted it. setConsent blocks on
 * the request and sends the enum's integer value. Every failure becomes false instead of an
 * exception.
 */
package com.prilevio.ws.consent

import android.util.Log

import com.prilevio.Prilevio
import com.prilevio.bo.Session

import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

internal object PrileVioConsentServices {

    private val TAG = PrileVioConsentServices::class.java.simpleName

    private val webServiceCaller: IPrileVioConsentServices

    internal fun setConsent(
        advuid: String,
        aid: Int,
        akey: String,
        usrid: Long,
        sdkv: Double,
        consent: Prilevio.PrivacyPolicyConsent,
        country: String
    ): Boolean {
        // This stays false unless the reply body exists and its responseCode is 200. A non-2xx
        // HTTP status leaves body() null, so it also yields false.
        var consentSet = false
        Log.d(TAG, "Calling the 'setConsent' web-service method")
        try {
            val session = webServiceCaller
                .setConsent(
                    advuid,
                    aid,
                    akey,
                    usrid,
                    sdkv,
                    consent.value,
                    country
                )
                .execute()
                .body()

            if (session?.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(
                    TAG, "The call to the 'setConsent' web-service method has failed with the code '${session?.responseCode}' and the message ${session?.responseMessage}"
                )
            } else {
                consentSet = true
                Log.d(TAG, "the call to the 'setConsent' web-service method has ended successfully")
            }
        } catch (e: Exception) {
            // Network errors, timeouts and body decoding errors all end up here, so they are not
            // passed on to the caller.
            Log.w(TAG, "An error occured while calling the 'setConsent' web-service method!", e)
        }

        return consentSet
    }

    init {
        val httpClient = OkHttpClient.Builder()
            .readTimeout(9, TimeUnit.SECONDS)
            .connectTimeout(9, TimeUnit.SECONDS)
            .build()

        // The prilevio.consentUrl system property overrides the built-in base URL. The same
        // 9-second connect and read limits apply.
        webServiceCaller = Retrofit.Builder()
            .baseUrl(System.getProperty("prilevio.consentUrl", "https://trk-int.adserver.example/rest/v3/"))
            .addConverterFactory(JacksonConverterFactory.create())
            .client(httpClient)
            .build()
            .create(IPrileVioConsentServices::class.java)
    }
}
