package com.prilevio.listener

/**
 * Callbacks reporting the SDK initialization and consent update results; each failure method
 * carries an error string.
 */
interface PrilevioInitListener {
    fun initSDKSuccess()
    fun initSDKFail(error: String)
    fun notInitializedSDK(error: String)
    fun updateConsentSuccess()
    fun updateConsentFail(error: String)
}
