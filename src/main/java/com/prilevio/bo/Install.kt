/*
 * Install response model. It adds a download id and a user id to the shared fields, both declared
 * with -1 as their default, and here respcode is a non-null Int.
 */
package com.prilevio.bo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class Install(
        @param:JsonProperty("respcode") respcode: Int, @param:JsonProperty("respmsg") respmsg: String?,
        @JsonProperty("dlid") val downloadId: Int = -1,
        @JsonProperty("usrid") val userId: Long = -1) : AbstractResponse(respcode, respmsg)
