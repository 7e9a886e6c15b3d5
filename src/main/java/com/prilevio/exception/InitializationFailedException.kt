/*
 * An exception whose constructors all funnel message and cause into Exception's constructor.
 */
package com.prilevio.exception

class InitializationFailedException : Exception {
    constructor(message: String) : this(message, null)
    constructor(cause: Throwable?) : this(null, cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
