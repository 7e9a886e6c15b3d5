/*
 * Declares the two GET endpoints of the tracking service. Each method maps its parameters one to
 * one onto URL query parameters and returns an unexecuted Call, whose JSON body the converter
 * registered by the client turns into an Install or a Session.
 */
package com.prilevio.ws.tracking

import com.prilevio.bo.Install
import com.prilevio.bo.Session
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit builds the implementation in PrileVioTrackingServices through create().
 */
internal interface IPrileVioTrackingServices
{
	// The relative path "add" resolves against the client's base URL.
	@GET("add")
	fun notifyNewInstall(@Query("advuid") advuid: String,
						 @Query("aid") aid: Int,
						 @Query("akey") akey: String,
						 @Query("dmodel") dmodel: String,
						 @Query("os") os: String,
						 @Query("sdkv") sdkv: Double,
						 @Query("conn") conn: String,
						 @Query("mop") mop: String,
						 @Query("lang") lang: String,
						 @Query("country") country: String,
						 @Query("usragent") usragent: String): Call<Install>

	// Sends the same eleven query parameters as notifyNewInstall, plus firstsession, usrid and
	// usrdlid.
	@GET("session")
	fun notifyNewSession(@Query("advuid") advuid: String,
						 @Query("aid") aid: Int,
						 @Query("akey") akey: String,
						 @Query("dmodel") dmodel: String,
						 @Query("os") os: String,
						 @Query("sdkv") sdkv: Double,
						 @Query("conn") conn: String,
						 @Query("mop") mop: String,
						 @Query("lang") lang: String,
						 @Query("country") country: String,
						 @Query("usragent") usragent: String,
						 @Query("firstsession") firstsession: Int,
						 @Query("usrid") usrid: Long,
						 @Query("usrdlid") usrdlid: Int): Call<Session>
}
