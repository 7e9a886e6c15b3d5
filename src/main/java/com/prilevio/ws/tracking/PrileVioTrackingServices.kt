/*
 * Wraps the Retrofit interface in a singleton that builds one HTTP client on first access and
 * exposes blocking calls for install and session notifications. Each call runs its request
 * synchronously and logs success or failure from the responseCode carried inside the returned
 * body. Any exception thrown during the call becomes a null result.
 */
package com.prilevio.ws.tracking

import android.util.Log
import com.prilevio.bo.Install
import com.prilevio.bo.Session
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * Client of the tracking web-service.
 */
internal object PrileVioTrackingServices
{
	/** Name of the class. */
	private val TAG = PrileVioTrackingServices::class.java.getSimpleName()

	// Created once in init and shared by both notify methods.
	private val webServiceCaller: IPrileVioTrackingServices

	init
	{
		val httpClient = OkHttpClient.Builder()
		// Both timeouts are 9 seconds; exceeding either throws an exception, which the catch
		// blocks turn into a null return.
		httpClient.readTimeout(9, TimeUnit.SECONDS)
		httpClient.connectTimeout(9, TimeUnit.SECONDS)
		val builder = Retrofit.Builder()
		// The base URL comes from the "prilevio.trackingUrl" system property and falls back to the
		// built-in default. Retrofit requires it to end with "/" so that the relative paths "add"
		// and "session" are appended to it.
		builder.baseUrl(System.getProperty("prilevio.trackingUrl", "https://trk-int.adnetwork.example/ads/tracking/"))
		builder.addConverterFactory(JacksonConverterFactory.create())
		builder.client(httpClient.build())
		this.webServiceCaller = builder.build().create(IPrileVioTrackingServices::class.java)
	}

	internal fun notifyNewInstall(advuid: String, aid: Int, akey: String, dmodel: String, os: String, sdkv: Double, conn: String, mop: String, lang: String, country: String, usragent: String): Install?
	{
		Log.d(TAG, "Calling the 'notifyNewInstall' web-service method")

		// execute() blocks until the response arrives, so callers must run this off the main
		// thread.
		try
		{
			// Call the 'notifyNewInstall' method of the PrileVio's Tracking service.
			val webServiceResponse = webServiceCaller.notifyNewInstall(advuid, aid, akey, dmodel, os, sdkv, conn, mop, lang, country, usragent).execute()

			// Retrieve the Install instance.
			val install = webServiceResponse.body()

			// responseCode is a field of the parsed body, not the HTTP status. Retrofit gives a
			// null body for a non-2xx HTTP status, so such a reply is logged with code null and
			// the method returns null.
			val responseCode = if (install != null) install.responseCode else null
			if (responseCode == null || responseCode != HttpURLConnection.HTTP_OK)
			{
				Log.w(TAG, "The call to the 'notifyNewInstall' web-service method has failed with the code '" + install?.responseCode + "' and the message " + install?.responseMessage)
			}
			else
			{
				Log.d(TAG, "The call to the 'notifyNewInstall' web-service method has ended successfully")
			}
			// The body is returned even when its responseCode is not 200, so callers must check
			// that code themselves.
			return install
		}
		catch (e: Exception)
		{
			Log.w(TAG, "An error occured while calling the 'notifyNewInstall' web-service method!", e)
			return null
		}

	}

	internal fun notifyNewSession(advuid: String, aid: Int, akey: String, dmodel: String, os: String, sdkv: Double, conn: String, mop: String, lang: String, country: String, usragent: String, firstsession: Int, usrid: Long, usrdlid: Int): Session?
	{
		Log.d(TAG, "Calling the 'notifyNewSession' web-service method")

		try
		{
			// Call the 'notifyNewSession' method of the PrileVio's Tracking service.
			val webServiceResponse = webServiceCaller.notifyNewSession(advuid, aid, akey, dmodel, os, sdkv, conn, mop, lang, country, usragent, firstsession, usrid, usrdlid).execute()

			// Retrieve the Session instance.
			val ssession = webServiceResponse.body()

			val responseCode = if (ssession != null) ssession.responseCode else null
			if (responseCode == null || responseCode != HttpURLConnection.HTTP_OK)
			{
				Log.w(TAG, "The call to the 'notifyNewSession' web-service method has failed with the code '" + ssession?.responseCode + "' and the message " + ssession?.responseMessage)
			}
			else
			{
				Log.d(TAG, "the call to the 'notifyNewSession' web-service method has ended successfully")
			}
			return ssession
		}
		catch (e: Exception)
		{
			Log.w(TAG, "An error occured while calling the 'notifyNewSession' web-service method!", e)
			return null
		}

	}

}
