/*
 * Prilevio is the SDK's single shared state holder and public entry point. initSDK deletes cached
 * videos and reads the stored consent on the caller thread. It then switches to a background
 * thread to check the app id and key and collect device parameters. After that it registers an
 * activity lifecycle callback, marks the SDK initialized, and restores or reports the install; the
 * first resumed activity afterwards triggers one session report. Consent updates need
 * isInitialized, save the value locally, and record a failed server update so the next initSDK
 * resends it. The nested RewardedVideo and Interstitial objects pass ad requests to impression
 * views, taking orientation from the current configuration.
 */
package com.prilevio

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import com.prilevio.bo.Ad
import com.prilevio.bo.Install
import com.prilevio.bo.Session
import com.prilevio.cache.Cache
import com.prilevio.exception.InitializationFailedException
import com.prilevio.listener.PrilevioInitListener
import com.prilevio.listener.PrilevioInterstitialListener
import com.prilevio.listener.PrilevioRewardedVideoListener
import com.prilevio.view.AbstractAdImpressionView
import com.prilevio.view.InterstitialImpressionView
import com.prilevio.view.RewardedVideoImpressionView
import com.prilevio.ws.consent.PrileVioConsentServices
import com.prilevio.ws.tracking.PrileVioTrackingServices
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Locale
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

object Prilevio {

    /**
     * Tag for every Log call in this object, taken from the object's simple class name.
     */
    private val TAG = Prilevio::class.java.simpleName

    /**
     * =========================================================
     *      P R I V A T E  &  I N T E R N A L   C O N S T A N T S
     * =========================================================
     */
    private const val FIRST_SESSION_PREFERENCES_KEY = "firstSessionPreferencesKey"
    /**
     * Keys in the private "com.prilevio_preferences" file. The first-session key is instead kept
     * in the default shared preferences read by session.
     */
    private const val USER_ID_PREFERENCES_KEY = "userIdPreferencesKey"
    /**
     * The stored app id and app key together decide whether the install is restored locally.
     * Changing either one makes the next initSDK report a new install.
     */
    private const val APP_ID_PREFERENCES_KEY = "appIdPreferencesKey"
    private const val APP_KEY_PREFERENCES_KEY = "appKeyPreferencesKey"
    /**
     * Holds the enum name, not its int value, because initSDK converts it back with valueOf.
     */
    private const val CONSENT_PREFERENCES_KEY = "consentPreferencesKey"
    /**
     * Written true when the server rejects a consent update and false when it accepts one. initSDK
     * resends the stored consent while it is true.
     */
    private const val CONSENT_UPDATE_HAS_FAILED_PREFERENCES_KEY = "consentUpdateHasFailedPreferencesKey"
    private const val DOWNLOAD_ID_PREFERENCES_KEY = "downloadIdPreferencesKey"

    /**
     * Sent to the tracking and consent services and written into ad urls through toString, giving
     * "4.6".
     */
    const val SDK_VERSION = 4.6


    /**
     * =========================================================
     *      P R I V A T E  &  I N T E R N A L   V A R I A B L E
     * =========================================================
     */

    internal var userConsent: PrivacyPolicyConsent = PrivacyPolicyConsent.NOT_SET
    /**
     * Set during initSDK and compared by getMoment. While it is still 0, the elapsed time is the
     * full epoch time, so getMoment returns Default.
     */
    private var startTimestamp: Long = 0
    /**
     * Null until initSDK runs. Every access uses a safe call, so reads and writes made earlier are
     * skipped instead of failing.
     */
    private var preferences: SharedPreferences? = null
    /**
     * Empty until initialization reaches the OS step; it replaces %OS% in ad urls.
     */
    internal var os = ""
    /**
     * Keeps the latest result of notifyNewSession.
     */
    private var session: Session? = null
    /**
     * Null when the install request threw or returned nothing. Consent and session calls then fall
     * back to user id -1 and download id -1.
     */
    internal var install: Install? = null
    /**
     * Receives init, consent and not-initialized callbacks. Every call on it is a safe call, so no
     * listener means no callback.
     */
    private var prilevioInitListener: PrilevioInitListener? = null
    /**
     * Keeps the callback instance registered on the Application.
     */
    private var prilevioLifecycleCallbacks: PrilevioLifecycleCallback? = null

    /**
     * Both values start at 0 and are written into %adh% and %adw% as strings, so an unset size
     * gives "0".
     */
    internal var screenHeight = 0
    internal var screenWidth = 0

    /*
     * Application and device parameters collected during the initialization.
     */
    internal var appId = 0
    /**
     * Reading any lateinit field before initSDK has assigned it throws
     * UninitializedPropertyAccessException. replacePlaceHolderInUrl reads most of them, so it
     * needs a completed initialization.
     */
    internal lateinit var appKey: String
    internal lateinit var lang: String
    internal lateinit var countryCode: String
    /**
     * Advertising id string. Failing to read it stops initialization.
     */
    internal lateinit var advertisingIdClient: String
    internal lateinit var userAgent: String
    internal lateinit var mobileOperator: String
    internal lateinit var deviceModel: String
    internal lateinit var deviceId: String

    /**
     * =========================================================
     *     An internal variable indicating that the SDK is properly initialized
     * =========================================================
     */
    internal var isInitialized = false


    /**
     * =========================================================
     *      P U B L I C   S T A T I C   M E T H O D
     * =========================================================
     */

    @JvmStatic
    @Synchronized
    fun initSDK(appId: Int, appKey: String, context: Context) {

        // Runs synchronously on the caller thread on every call, including calls after a
        // successful initialization.
        Cache.deleteCachedVideo(context, Orientation.PORTRAIT)
        Cache.deleteCachedVideo(context, Orientation.LANDSCAPE)

        // Stored so that consent and install code can reach the same file later.
        preferences = context.getSharedPreferences("com.prilevio_preferences", Context.MODE_PRIVATE)

        // Uses the NOT_SET name as the default, so a missing key leaves userConsent at its initial
        // NOT_SET.
        val userConsentString = preferences?.getString(CONSENT_PREFERENCES_KEY, PrivacyPolicyConsent.NOT_SET.name)
        // The elvis is needed because the safe call makes the type Boolean?, even though
        // preferences was just assigned.
        val isConsentUpdateFailed = preferences?.getBoolean(CONSENT_UPDATE_HAS_FAILED_PREFERENCES_KEY, false)
                ?: false

        // Only a stored value other than NOT_SET is applied. valueOf throws
        // IllegalArgumentException if the stored text is not a constant name.
        if (PrivacyPolicyConsent.NOT_SET.name != userConsentString)
            userConsent = PrivacyPolicyConsent.valueOf(userConsentString.toString())

        // The rest runs on a background thread, so initSDK returns before initialization finishes.
        // The result reaches the app only through the init listener.
        doAsync {

            // The Glide cache is cleared on the worker thread each time initSDK is called.
            Cache.deleteGlideCache(context)

            Log.d(TAG, "start the initialization of the PrileVio SDK")

            // A repeat call after success stops here, but only after the cache deletions above
            // have already run.
            if (isInitialized) {
                Log.d(TAG, "The PrileVio SDK has already been initialized!")
                return@doAsync
            }

            // Set before parameter validation, so a call with a bad appId or appKey still resets
            // the launch window.
            startTimestamp = System.currentTimeMillis()

            /**
             *  Check of parameters'appId' and 'appKey'
             */
            if (appId <= 0) {
                // An invalid appId only logs a warning. No listener is called and isInitialized
                // stays false.
                Log.w(TAG, IllegalArgumentException("The 'appId' parameter should be greater than 0!"))
                return@doAsync
            }
            // TextUtils.isEmpty rejects an empty key such as "".
            if (TextUtils.isEmpty(appKey)) {
                Log.w(TAG, IllegalArgumentException("The 'appKey' parameter should not be null or empty!"))
                return@doAsync
            }

            // this@Prilevio is required because the lambda parameters appId and appKey shadow the
            // fields.
            this@Prilevio.appId = appId
            this@Prilevio.appKey = appKey


            /**
             *  Get 'advertisingIdClient' parameter. it is mandatory.
             */
            try {
                // AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main
                // thread, which is one reason it sits inside doAsync.
                advertisingIdClient = AdvertisingIdClient.getAdvertisingIdInfo(context).id
            } catch (t: Exception) {
                /*
                 * If 'advertisingIdClient' is impossible, the SDK initialization must be stopped.
                 */
                internalInitSdkExceptionHandler(context, InitializationFailedException("The 'advertisingIdClient' parameter cannot be retrieved!", t))
                return@doAsync
            }

            try {
                // The R.bool.isSmartphone resource picks the suffix, so the agent becomes the
                // http.agent property followed by " mobile" or " tablet".
                val deviceType = if (context.resources.getBoolean(R.bool.isSmartphone)) "mobile" else "tablet"
                userAgent = "${System.getProperty("http.agent")} $deviceType"
            } catch (t: Exception) {
                /*
                 * If 'userAgent' cannot be retrieved, the SDK initialization must be stopped.
                 */
                internalInitSdkExceptionHandler(context, InitializationFailedException("The 'userAgent' parameter cannot be retrieved!", t))
                return@doAsync
            }

            /*
             * Get the country code and language of the device.
             */
            val locale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N /* 24 */) {
                context.resources.configuration.locales[0]
            } else {
                @Suppress("DEPRECATION")
                context.resources.configuration.locale
            }
            // For Locale("fr", "FR") this gives countryCode "FR" and lang "fr".
            countryCode = locale.country
            lang = locale.language

            /**
             * Get the 'deviceModel' parameter
             */
            deviceModel = "${Build.MANUFACTURER.toUpperCase()}|${Build.MODEL.toUpperCase()}"

            /**
             * Get the 'deviceId' parameter
             */
            deviceId = Settings.Secure.ANDROID_ID

            /**
             * Get the 'OS' parameter
             */
            os = Build.VERSION.RELEASE
            // Measured once here for the install report. Sessions and urls call getConnectionType
            // again when they need it.
            var connectionType = getConnectionType(context)

            /**
             * Get 'mobileOperator' parameter
             */
            try {
                // A null service makes the !! throw. The catch turns that into an init failure,
                // like any other exception here.
                val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                mobileOperator = manager!!.networkOperatorName
            } catch (e: Exception) {
                internalInitSdkExceptionHandler(context, InitializationFailedException("The 'mobile operator' parameter cannot be retrieved!", e))
                return@doAsync
            }

            /**
             * Add LifecycleCallback, once every parameter that a session sends is set
             */
            prilevioLifecycleCallbacks = PrilevioLifecycleCallback()
            (context.applicationContext as Application)
                    .registerActivityLifecycleCallbacks(prilevioLifecycleCallbacks)

            // Runs before the install request. The listener therefore hears success and consent
            // calls become allowed even if the install report then fails.
            initSuccess(context)
            // Any exception from the install request is discarded and leaves install null.
            try {
                // Needs the device fields above, which the new-install request sends.
                install = notifyNewInstallOrRestore(appId, appKey, connectionType)

            } catch (e: Exception) {
            }
            // The flag was read before the worker thread started, so it reflects the previous
            // run's last consent result.
            if (isConsentUpdateFailed) {
                // fromClient is false, so resending a previously failed update never calls
                // updateConsentSuccess. It comes after the install, so it sends the user id.
                setConsentInternal(userConsent, context, false)
            }

        }
    }


    /**
     * Runs on its own background thread. It sends userId -1 and downloadId -1 when install is
     * null, for example when a resume comes before the install request finishes.
     */
    private fun session(context: Context, appId: Int, appKey: String, connectionType: ConnectionTypes) {
        doAsync {
            val downloadId = install?.downloadId ?: -1
            val userId = install?.userId ?: -1L
            // The default preferences, separate from the SDK's own preferences file.
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // Cleared right away, before the request, so only the first session ever gets first =
            // 1, even if that request fails.
            val first = pref.getBoolean(FIRST_SESSION_PREFERENCES_KEY, true)
            pref.edit().putBoolean(FIRST_SESSION_PREFERENCES_KEY, false).apply()
            // The resulting Session replaces the stored one.
            session = PrileVioTrackingServices.notifyNewSession(advertisingIdClient, appId, appKey, deviceModel, os, Prilevio.SDK_VERSION, connectionType.value, mobileOperator, lang, countryCode, userAgent, if(first) 1 else 0, userId, downloadId)
        }
    }


    /**
     * Set this before initSDK so the posted initSDKSuccess or initSDKFail callback can find it.
     */
    @JvmStatic
    fun setPrilevioInitListener(prilevioInitListener: PrilevioInitListener) {
        this.prilevioInitListener = prilevioInitListener
    }

    /**
     * Rebuilds the install from preferences without any network call when both the stored app id
     * and key match the arguments. For example, stored 5 and "k" with a call of (5, "k") restores,
     * while (6, "k") reports a new install. A null preferences makes the comparison false and
     * takes the new-install path.
     */
    private fun notifyNewInstallOrRestore(appId: Int, appKey: String, connectionType: ConnectionTypes): Install? {
        var install: Install?
        if (preferences?.getInt(APP_ID_PREFERENCES_KEY, -1) == appId &&
                preferences?.getString(APP_KEY_PREFERENCES_KEY, "") == appKey) {
            Log.d(TAG, "Restoring the install from the preferences")
            // The restored download id defaults to 0, while the user id defaults to -1.
            install = Install(200,
                    "ok",
                    preferences?.getInt(DOWNLOAD_ID_PREFERENCES_KEY, 0) ?: 0,
                    preferences?.getLong(USER_ID_PREFERENCES_KEY, -1L) ?: -1L)
        } else {
            // Reached on first run or when the stored app id or key differ from the arguments.
            Log.d(TAG, "Detecting a new install")
            install = PrileVioTrackingServices.notifyNewInstall(
                    advertisingIdClient,
                    appId,
                    appKey,
                    deviceModel,
                    os,
                    Prilevio.SDK_VERSION,
                    connectionType.value,
                    mobileOperator,
                    lang,
                    countryCode,
                    userAgent
            )
            // Only a non-null result is saved. A null result leaves the preferences unchanged, so
            // the next initSDK reports a new install again.
            install?.let { newInstall ->
                preferences?.let { preferences ->
                    preferences.edit()?.let {
                        it.putInt(APP_ID_PREFERENCES_KEY, appId)
                        it.putString(APP_KEY_PREFERENCES_KEY, appKey)
                        it.putInt(DOWNLOAD_ID_PREFERENCES_KEY, newInstall.downloadId)
                        it.putLong(USER_ID_PREFERENCES_KEY, newInstall.userId)
                        it.apply()
                    }
                }
            }
        }
        return install
    }

    /**
     * Public path. It passes fromClient true so that updateConsentSuccess is called.
     */
    @JvmStatic
    fun setConsent(privacyPolicyConsent: PrivacyPolicyConsent, context: Context) {
        setConsentInternal(privacyPolicyConsent, context, true)
    }

    /**
     * If the SDK is not initialized, updateConsentFail runs at once on the caller thread.
     * Otherwise the update runs on a background thread.
     */
    private fun setConsentInternal(privacyPolicyConsent: PrivacyPolicyConsent, context: Context, fromClient: Boolean) {
        if (isInitialized) {
            doAsync {
                Log.d(TAG, "Send consent new value to Server")
                // Falls back to -1 when install is null.
                val userId = install?.userId ?: -1L
                /**
                 * update user consent on PrileVio server
                 */

                if (PrileVioConsentServices.setConsent(advertisingIdClient, appId, appKey, userId, SDK_VERSION, privacyPolicyConsent, countryCode)) {
                    preferences?.edit()?.let {
                        it.putBoolean(CONSENT_UPDATE_HAS_FAILED_PREFERENCES_KEY, false)
                        it.apply()
                    }
                } else {
                    Log.d(TAG, "Failed to change user consent value")
                    preferences?.edit()?.let {
                        it.putBoolean(CONSENT_UPDATE_HAS_FAILED_PREFERENCES_KEY, true)
                        it.apply()
                    }
                }
                /**
                 * save user consent in preferences locally
                 */
                Log.d(TAG, "Save the user content locally")
                // The new value is saved locally whether or not the server accepted it. A rejected
                // update is therefore resent from this saved value by the next initSDK.
                userConsent = privacyPolicyConsent
                preferences?.edit()?.let {
                    it.putString(CONSENT_PREFERENCES_KEY, userConsent.name)
                    it.apply()
                }
                // For client calls, updateConsentSuccess is posted after the local save, whatever
                // the server answered.
                if (fromClient) {
                    context.runOnUiThread {
                        prilevioInitListener?.updateConsentSuccess()
                    }
                }
            }
        } else {
            Log.d(TAG, "The PrileVio SDK has not be initialized correctly")
            // Called directly on the caller's thread, not posted to the UI thread.
            prilevioInitListener?.updateConsentFail("The PrileVio SDK has not be initialized correctly")
        }
    }

    /**
     * =========================================================
     *      I N T E R N A L   M E T H O D
     * =========================================================
     */

    /**
     * Marks the SDK as initialized and notifies the PrilevioInitListener on the UI thread.
     */
    private fun initSuccess(context: Context): Int {
        // Set before the callback is posted, so code running inside initSDKSuccess already sees
        // the SDK as initialized.
        isInitialized = true
        context.runOnUiThread {
            prilevioInitListener?.initSDKSuccess()
        }
        // Returns the Int result of Log.d.
        return Log.d(TAG, "The PrileVio SDK has been initialized with success!")
    }

    /**
     * =========================================================
     * Handle the exception that occurs during the initialization of the SDK
     * It runs the Prilevio InitListener Interface if it is defined
     * =========================================================
     */
    private val internalInitSdkExceptionHandler: (context: Context, e: Throwable) -> Int = { context, e ->
        e.message?.let { message ->
            context.runOnUiThread {
                // The listener is called only when the exception has a message. The warning below
                // is logged in every case, and its Int becomes the lambda result.
                prilevioInitListener?.initSDKFail(message)
            }
        }
        Log.w(TAG, e.message, e)
    }


    /**
     * =========================================================
     * Handle the scenario of the missing initialization of the SDK before using the SDK
     * It runs the Prilevio InitListener Interface if it is defined.
     * =========================================================
     */
    internal val internalNotInitializedSDKExceptionHandler: (e: Throwable) -> Int = { e ->
        e.message?.let {
            // Runs on the caller's thread, and only for a throwable that has a message.
            prilevioInitListener?.notInitializedSDK(it)
        }
        Log.w(TAG, e.message, e)
    }

    /**
     * A null ConnectivityManager or a null active network throws inside the try, and the catch
     * returns NONE. ETHERNET is never returned here, because an ethernet network falls into the
     * CELLULAR_UNKNOWN branch.
     */
    internal fun getConnectionType(context: Context): ConnectionTypes {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val activeNetwork = cm!!.activeNetworkInfo
            // This return inside the try expression gives the method's result directly.
            return when (activeNetwork.type) {
                ConnectivityManager.TYPE_WIFI -> ConnectionTypes.WIFI
                ConnectivityManager.TYPE_MOBILE -> when (activeNetwork.subtype) {
                    // 2G-class subtypes are reported as GPRS.
                    TelephonyManager.NETWORK_TYPE_GPRS,
                    TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_IDEN,
                    TelephonyManager.NETWORK_TYPE_CDMA,
                    TelephonyManager.NETWORK_TYPE_1xRTT -> ConnectionTypes.GPRS
                    // UMTS, HSPA-family, EVDO and eHRPD subtypes are reported as 3G.
                    TelephonyManager.NETWORK_TYPE_UMTS,
                    TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA,
                    TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A,
                    TelephonyManager.NETWORK_TYPE_EVDO_B,
                    TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPAP -> ConnectionTypes.THREE_G
                    // Only LTE counts as 4G. Any other mobile subtype becomes CELLULAR_UNKNOWN.
                    TelephonyManager.NETWORK_TYPE_LTE -> ConnectionTypes.FOUR_G
                    else -> ConnectionTypes.CELLULAR_UNKNOWN
                }
                else -> ConnectionTypes.CELLULAR_UNKNOWN
            }
        } catch (e: Exception) {
            // NONE has the value "", so %conn% becomes an empty string.
            ConnectionTypes.NONE
        }
    }

    /**
     * The first 30 seconds after the initialization are considered "at launch".
     */
    internal fun getMoment(): Moment {
        // The comparison is inclusive: 30000 ms after the start counts as AtLaunch, and 30001 ms
        // counts as Default. Only Default and AtLaunch are ever returned.
        if (System.currentTimeMillis() - startTimestamp <= 30000) {
            return Moment.AtLaunch
        }
        return Moment.Default
    }

    /**
     * Replaces the placeholders of an ad url with the collected device and app parameters.
     */
    internal fun replacePlaceHolderInUrl(url: String, context: Context): String {
        // Each replace swaps every literal occurrence. %age%, %sex% and %deviceID% are always
        // blanked. For example, "u?os=%OS%&w=%adw%" with os "11" and screenWidth 0 becomes
        // "u?os=11&w=0". The moment and connection are recalculated on each call.
        return url.replace("%OS%", os)
                .replace("%lang%", lang)
                .replace("%country%", countryCode)
                .replace("%mop%", mobileOperator)
                .replace("%sdkv%", SDK_VERSION.toString())
                .replace("%advertiserUID%", advertisingIdClient)
                .replace("%usragent%", userAgent)
                .replace("%moment%", getMoment().value.toString())
                .replace("%conn%", getConnectionType(context).value)
                .replace("%age%", "")
                .replace("%sex%", "")
                .replace("%deviceModel%", deviceModel)
                .replace("%adw%", screenWidth.toString())
                .replace("%adh%", screenHeight.toString())
                .replace("%deviceID%", "")
    }

    /**
     * =========================================================
     * private class for track the lifecycle
     * A new session is notified when the first activity is resumed after the SDK collected its
     * parameters.
     * =========================================================
     */
    private class PrilevioLifecycleCallback : Application.ActivityLifecycleCallbacks {

        /**
         * Counts every resume and is never reset. A session is therefore reported only on the
         * first resume after registration, once per registered callback.
         */
        var count = 0
        override fun onActivityResumed(activity: Activity) {
            // The resumed activity serves as the Context for preferences and connectivity.
            if (count == 0) session(activity, appId, appKey, getConnectionType(activity))
            count++
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityDestroyed(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    }


    /**
     *
     * Constants for the Prilevio SDK
     */
    enum class ConnectionTypes(val value: String) {
        /**
         * The value strings are what the services and urls receive, such as "3G" for THREE_G and
         * "" for NONE.
         */
        WIFI("WIFI"), ETHERNET("ETHERNET"), GPRS("GPRS"), THREE_G("3G"), FOUR_G("4G"), CELLULAR_UNKNOWN("CELLULAR_UNKNOWN"), NONE("")
    }

    /**
     * The int value is sent to the consent service, while the name is what gets stored in
     * preferences.
     */
    enum class PrivacyPolicyConsent(val value: Int) {
        APPROVE(1),
        DISAGREE(0),
        NOT_ELIGIBLE(-1),
        NOT_SET(-2)
    }

    /**
     * Public entry points for showing and caching rewarded video ads.
     */
    object RewardedVideo {

        /**
         * Landscape configuration selects LANDSCAPE, and every other orientation value selects
         * PORTRAIT. The placement id is empty.
         */
        @JvmStatic
        fun showAd(context: Context) {
            showAd(context, "", if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Prilevio.Orientation.LANDSCAPE else Prilevio.Orientation.PORTRAIT)
        }

        @JvmStatic
        fun showAd(context: Context, placementId: String = "") {
            // Uses the same orientation rule with the given placement id.
            showAd(context, placementId, if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Prilevio.Orientation.LANDSCAPE else Prilevio.Orientation.PORTRAIT)
        }

        @JvmStatic
        fun showAd(context: Context, orientation: Prilevio.Orientation) {
            showAd(context, "", orientation)
        }

        @JvmStatic
        fun showAd(context: Context, placementId: String = "", orientation: Prilevio.Orientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Prilevio.Orientation.LANDSCAPE else Prilevio.Orientation.PORTRAIT) {
            // Every RewardedVideo showAd overload ends here.
            RewardedVideoImpressionView.showAd(context, placementId, orientation)
        }

        /**
         * Uses the configuration orientation rule with an empty placement id.
         */
        @JvmStatic
        fun cacheAd(context: Context) {
            cacheAd(context, "", if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Prilevio.Orientation.LANDSCAPE else Prilevio.Orientation.PORTRAIT)
        }

        @JvmStatic
        fun cacheAd(context: Context, orientation: Prilevio.Orientation) {
            cacheAd(context, "", orientation)
        }

        @JvmStatic
        fun cacheAd(context: Context, placementId: String = "") {
            cacheAd(context, placementId, if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Prilevio.Orientation.LANDSCAPE else Prilevio.Orientation.PORTRAIT)
        }

        @JvmStatic
        fun cacheAd(context: Context, placementId: String = "", orientation: Prilevio.Orientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Prilevio.Orientation.LANDSCAPE else Prilevio.Orientation.PORTRAIT) {
            // A request is made only when no rewarded video is cached for the chosen orientation,
            // so repeated calls do not stack downloads.
            if (orientation == Orientation.PORTRAIT && !isCacheAdAvailable(Orientation.PORTRAIT)
                    || orientation == Orientation.LANDSCAPE && !isCacheAdAvailable(Orientation.LANDSCAPE))
                RewardedVideoImpressionView.cacheAd(context, placementId, orientation)
        }

        @JvmStatic
        fun isCacheAdAvailable(orientation: Orientation): Boolean = AbstractAdImpressionView.hasCache(AdKind.REWARDED_VIDEO, orientation)

        @JvmStatic
        fun setPrilevioRewardedVideoListener(prilevioRewardedVideoListener: PrilevioRewardedVideoListener) {
            // Stored on AbstractAdImpressionView, which the impression views share.
            AbstractAdImpressionView.prilevioRewardedVideoListener = prilevioRewardedVideoListener
        }

    }

    /**
     * Public entry points for showing and caching interstitial ads.
     */
    object Interstitial {
        @JvmStatic
        fun showAd(context: Context) {
            showAd(context, "")
        }

        @JvmStatic
        fun showAd(context: Context, placementId: String = "") {
            // Interstitials always use the current configuration's orientation, with any
            // non-landscape value treated as PORTRAIT.
            val orientation = if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE else Orientation.PORTRAIT
            InterstitialImpressionView.showAd(context, placementId, orientation)
        }

        @JvmStatic
        fun cacheAd(context: Context) {
            cacheAd(context, "")
        }

        @JvmStatic
        fun cacheAd(context: Context, placementId: String = "") {


            // Requests a new interstitial only when the configuration is portrait or landscape and
            // nothing is cached for that orientation. Any other orientation value makes no
            // request.
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && !isCacheAdAvailable(Orientation.PORTRAIT) || context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && !isCacheAdAvailable(Orientation.LANDSCAPE)) {
                InterstitialImpressionView.cacheAd(context, placementId, if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE else Orientation.PORTRAIT)
            }
        }

        /**
         * Checks the cache for the interstitial kind only, for the given orientation.
         */
        @JvmStatic
        fun isCacheAdAvailable(orientation: Orientation): Boolean = AbstractAdImpressionView.hasCache(AdKind.INTERSTITIALS, orientation)

        @JvmStatic
        fun setPrilevioInterstitialListener(prilevioInterstitialListener: PrilevioInterstitialListener) {
            // Stored on AbstractAdImpressionView, like the rewarded-video listener.
            AbstractAdImpressionView.prilevioInterstitialListener = prilevioInterstitialListener
        }
    }

    enum class EventKind {
        CACHE, SHOW
    }

    /**
     * Each ad kind carries its request parameters: a base url, a type id, the allowed ad types,
     * the bracketed list of accepted MIME types, and an optional VAST flag that is null for
     * interstitials.
     */
    enum class AdKind(val baseUrl: String, val ctypeid: Int, val adtypes: String, val supportedmime: String, val supportvast: Int?) {
        INTERSTITIALS("https://ads-inter.example/ads/rest/v3/", 3, "[3]", "[image/jpeg][image/png][image/gif]", null),
        REWARDED_VIDEO("https://ads-video.example/ads/rest/v3/", 12, "[8]", "[video/mp4][image/jpeg][image/png][image/gif]", 1)
    }

    /**
     * The int value stands for the orientation as a number, while the enum constant is what picks
     * between cache entries.
     */
    enum class Orientation(val value: Int) {
        PORTRAIT(1),
        LANDSCAPE(2)
    }

    /**
     * Default and Unspecified share the value 1, so they give the same number in %moment%.
     */
    enum class Moment(val value: Int) {
        Default(1),
        Unspecified(1),
        AtLaunch(2),
        BetweenGamesLevel(3)
    }

    /**
     * The timestamp is a var, so it can be updated without building a new CachedAd.
     */
    class CachedAd(val ad: Ad, var timestamp: Long)

}
