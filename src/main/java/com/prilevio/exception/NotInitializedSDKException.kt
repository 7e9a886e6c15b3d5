package com.prilevio.exception

/**
 * Raised when the Prilevio SDK is used before it has been initialized
 */
class NotInitializedSDKException : Exception {
    /**
     * Both one-argument constructors delegate to the two-argument one, leaving the other value
     * null.
     */
    constructor(message: String) : this(message, null)
    constructor(cause: Throwable?) : this(null, cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
