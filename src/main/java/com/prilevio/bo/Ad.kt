/*
 * Jackson model for an ad response. It holds the shared response code and message plus a nullable
 * list of offers, each parsed into an AdImpression.
 */
package com.prilevio.bo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
class Ad(
        @JsonProperty("respcode") respcode: Int?,
        @JsonProperty("respmsg") respmsg: String?,
        @JsonProperty("offers") val offers : List<AdImpression>?
) : AbstractResponse(respcode, respmsg) {

    /**
     * Each offer maps lowercase JSON keys to properties, some of them renamed, and unknown keys
     * are skipped. Being Serializable lets an offer travel inside Intent extras. The placement id
     * array and the three Int fields declare defaults (an empty array or 0), while the string
     * fields have none and accept null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class AdImpression(
            @JsonProperty("VAST") val VAST: String?,
            @JsonProperty("activeforappadplacementids") val activeforappadplacementids: Array<String> = arrayOf(),
            @JsonProperty("adclklink") val adClickUrl: String?,
            @JsonProperty("adimgurl") val imageUrl: String?,
            @JsonProperty("customclosebtnurl") val closeButtonUrl: String?,
            @JsonProperty("customframemargins") val customframemargins: String?,
            @JsonProperty("customframeurl") val customframeurl: String?,
            @JsonProperty("imppixurl") val impressionPixelUrl: String?,
            @JsonProperty("producttypeid") val producttypeid: Int = 0,
            @JsonProperty("videocannotplaymsg") val videocannotplaymsg: String?,
            @JsonProperty("adh") val adh: Int = 0,
            @JsonProperty("adw") val adw: Int = 0
    ) : Serializable
}
