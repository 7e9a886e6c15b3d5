/*
 * Response model with only the shared fields. Here respcode is a non-null Int, while the message
 * may be null.
 */
package com.prilevio.bo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class Session(@param:JsonProperty("respcode") respcode: Int,
              @param:JsonProperty("respmsg") respmsg: String?) : AbstractResponse(respcode, respmsg)
