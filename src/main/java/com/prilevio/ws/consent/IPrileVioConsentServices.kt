/*
 * Declares the Retrofit GET to consent, relative to the caller's base URL. It sends the consent
 * value and identifiers as query parameters and decodes the reply into Session, with format
 * defaulting to json.
 */
package com.prilevio.ws.consent

import com.prilevio.bo.Session

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

internal interface IPrileVioConsentServices {

    @GET("consent")
    fun setConsent(
        @Query("advuid")
        advuid: String,

        @Query("aid")
        aid: Int,

        @Query("akey")
        akey: String,

        @Query("usrid")
        usrid: Long,

        @Query("sdkv")
        sdkv: Double,

        @Query("consent")
        consent: Int,

        @Query("country")
        country: String,

        @Query("format")
        format: String = "json"
    ): Call<Session>

}
