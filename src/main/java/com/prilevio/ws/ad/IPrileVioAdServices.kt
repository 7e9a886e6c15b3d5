/*
 * Declares the Retrofit endpoints for ads. getAd sends a GET to campaigns/, relative to the
 * caller's base URL, with every argument as a query parameter, and decodes the reply into Ad.
 * notifyEvent fetches any given URL and discards the body.
 */
package com.prilevio.ws.ad

import com.prilevio.bo.Ad

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

internal interface IPrileVioAdServices {

    /**
     * Retrofit leaves a null supportvast or supportedmime out of the query string. Kotlin callers
     * that omit the trailing parameters get the defaults filled in, so those parameters still
     * reach the request.
     */
    @GET("campaigns/")
    fun getAd(
        @Query("advuid")
        advuid: String,

        @Query("aid")
        aid: Int,

        @Query("akey")
        akey: String,

        @Query("dmodel")
        dmodel: String,

        @Query("os")
        os: String,

        @Query("sdkv")
        sdkv: Double,

        @Query("conn")
        conn: String,

        @Query("mop")
        mop: String,

        @Query("lang")
        lang: String,

        @Query("country")
        country: String,

        @Query("usragent")
        usragent: String,

        @Query("usrid")
        usrid: Long,

        @Query("adh")
        adh: Int,

        @Query("adw")
        adw: Int,

        @Query("duid")
        duid: String,

        @Query("rand")
        rand: Long,

        @Query("moment")
        moment: Int,

        @Query("ctypeid")
        ctypeid: Int,

        @Query("adtypes")
        adtypes: String,

        @Query("supportvast")
        supportvast: Int?,

        @Query("supportedmime")
        supportedmime: String?,

        @Query("plcmtidcache")
        plcmtidcache: String,

        @Query("plcmtidshow")
        plcmtidshow: String,

        @Query("consent")
        consent: Int,

        @Query("prefetch")
        prefetch: Int = 1,

        @Query("strictsize")
        strictsize: Int = 0,

        @Query("format")
        format: String = "json",

        @Query("sexe")
        sexe: String = "",

        @Query("age")
        age: String = ""

    ): Call<Ad>

    @GET
    fun notifyEvent(@Url url: String): Call<Void>

}
