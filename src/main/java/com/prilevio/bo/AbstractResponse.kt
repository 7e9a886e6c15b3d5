/*
 * Base for server responses. It binds the shared respcode and respmsg JSON fields, both nullable,
 * ignores unknown fields and is Serializable.
 */
package com.prilevio.bo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

@JsonIgnoreProperties(ignoreUnknown = true)
abstract class AbstractResponse(
        @param:JsonProperty("respcode") val responseCode: Int?, @param:JsonProperty("respmsg") val responseMessage: String?) : Serializable
