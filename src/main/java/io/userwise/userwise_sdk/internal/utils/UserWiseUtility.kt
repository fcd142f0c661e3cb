/*
 * Gathers device, locale, network and advertising id details for the SDK. The Activity-taking
 * methods read system services from the caller's Activity, while getIDFA reads the shared
 * UserWise.context and returns a Deferred that callers must await. isKindleFire decides which
 * advertising id source getIDFA queries. Nothing is cached, so each call asks the system again.
 */
package io.userwise.userwise_sdk.internal.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import io.userwise.userwise_sdk.UserWise
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal object UserWiseUtility {
    /**
     * Returns the Android operating system version.
     *
     * @return String
     */
    val osVersion: String
        get() = Build.VERSION.RELEASE

    /**
     * Returns the current device type.
     *
     * @return String
     */
    val deviceType: String
        get() = Build.MODEL

    /**
     * Returns the current device timezone.
     *
     * @return String
     */
    val timeZone: String
        get() = TimeZone.getDefault().id

    /**
     * Returns the current device country.
     *
     * @return String
     */
    @Suppress("DEPRECATION")
    fun getCountry(context: Activity): String {
        // The country comes from the registered cellular network rather than the device locale, so
        // it can be empty when no network is registered.
        val phoneMgr =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return phoneMgr.networkCountryIso
    }

    /**
     * Returns the current device language.
     *
     * @return String
     */
    @Suppress("DEPRECATION")
    fun getLanguage(context: Activity): String {
        // From Android N the configuration holds a locale list and its first entry is the primary
        // locale; language gives a code such as en.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locale: Locale = context.resources.configuration.locales[0]
            locale.language
        } else {
            context.resources.configuration.locale.language
        }
    }

    /**
     * Returns a string to indicate device carrier.
     *
     * Returns the carrier passed by the device's SIM card, if any.
     *
     * @return String
     * @see {@link TelephonyManager#getSimState} and {@link TelephonyManager#getNetworkOperatorName}
     */
    fun getPhoneCarrier(context: Activity): String {
        val manager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Only a SIM in the ready state reports an operator name; an absent, locked or
        // still-loading SIM yields an empty string.
        return if (manager.simState == TelephonyManager.SIM_STATE_READY) {
            manager.networkOperatorName
        } else ""
    }

    /**
     * Returns the current network connection status.
     *
     * Requires android.permission.ACCESS_NETWORK_STATE.
     *
     * @return boolean
     */
    @Suppress(
        "DEPRECATION"
    )
    fun hasNetworkConnection(context: Activity): Boolean {
        var isConnected = false // Initial Value
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Up to API 23 only an active mobile or Wi-Fi network counts as connected, so an Ethernet
        // link returns false on this path.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetworkInfo
            if (activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_MOBILE
            ) isConnected = true else if (activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI) isConnected =
                true
        } else {
            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            // Later levels ask whether the active network offers internet capability; with no
            // active network the capabilities are null and the result stays false.
            if (networkCapabilities != null) {
                isConnected =
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }
        return isConnected
    }

    /**
     * Returns a constant to indicate device connection type.
     *
     * Returns a constant connection type (e.g. wifi, 4g, etc.).
     * Requires android.permission.ACCESS_NETWORK_STATE.
     *
     * @return String
     * @see {@link ConnectivityManager#getActiveNetworkInfo}
     */
    @Suppress(
        "DEPRECATION"
    )
    fun getConnectionType(context: Activity): String {
        val connMgr =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connMgr.activeNetworkInfo
        var hasWifi = false
        var hasMobile = false
        // From API 23 the transport flags of the active network decide Wi-Fi versus cellular;
        // earlier levels compare the legacy network type instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities =
                connMgr.getNetworkCapabilities(connMgr.activeNetwork)
            hasMobile = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ?: false
            hasWifi =
                networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
        } else {
            if (netInfo != null && netInfo.type == ConnectivityManager.TYPE_MOBILE) {
                hasMobile = true
            }
            if (netInfo != null && netInfo.type == ConnectivityManager.TYPE_WIFI) {
                hasWifi = true
            }
        }
        // Wi-Fi wins when both transports are present, and with neither the result is UNKNOWN.
        if (hasWifi) {
            return "WIFI"
        } else if (hasMobile) {
            // On every API level the generation comes from the legacy subtype of
            // activeNetworkInfo, e.g. NETWORK_TYPE_EDGE gives 2G and NETWORK_TYPE_HSPA gives 3G.
            return when (netInfo?.subtype) {
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_IDEN,
                TelephonyManager.NETWORK_TYPE_GSM -> "2G"
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_TD_SCDMA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSPAP -> "3G"
                // LTE and IWLAN map to 4G, and so does every subtype not listed above, including a
                // null netInfo.
                TelephonyManager.NETWORK_TYPE_LTE,
                TelephonyManager.NETWORK_TYPE_IWLAN, 19 -> "4G"
                else -> "4G"
            }
        }
        return "UNKNOWN"
    }

    /**
     * Starts the lookup as a coroutine on GlobalScope's default dispatcher, off the main thread,
     * and returns its Deferred; the awaited value is the id, an empty string or null depending on
     * the branch and failures below.
     */
    @Suppress("PrivatePropertyName")
    fun getIDFA(): Deferred<String?> = GlobalScope.async {
        val LIMIT_AD_TRACKING = "limit_ad_tracking"
        val ADVERTISING_ID = "advertising_id"
        var idfa: String? = ""
        // Amazon Fire devices keep the ad id and the opt-out flag in secure settings rather than
        // in Google Play services.
        if (isKindleFire()) {
            try {
                val contentResolver = UserWise.context?.contentResolver
                val limit_ad_tracking: Int = Settings.Secure.getInt(
                    contentResolver,
                    LIMIT_AD_TRACKING
                )
                // Any nonzero opt-out flag yields an empty string instead of the id.
                if (limit_ad_tracking != 0) {
                    return@async ""
                }
                idfa = Settings.Secure.getString(contentResolver, ADVERTISING_ID)
            } catch (e: Settings.SettingNotFoundException) {
                // a missing setting leaves the id empty
            }
            // If either setting is missing, idfa keeps its initial empty string.
            idfa
        } else {
            var adInfo: AdvertisingIdClient.Info? = null
            try {
                // Without a stored SDK context the lookup ends at once with null.
                val context = UserWise.context ?: return@async null
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            } catch (e: GooglePlayServicesNotAvailableException) {
                e.printStackTrace()
            } catch (e: GooglePlayServicesRepairableException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Play services failures are only printed, leaving adInfo null, so the result is null
            // in those cases as well.
            adInfo?.id
        }
    }

    /**
     * The comparisons are case-sensitive: the manufacturer must be exactly Amazon and the model
     * exactly Kindle Fire or start with KF, e.g. KFTT.
     */
    fun isKindleFire(): Boolean {
        return Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") ||
                Build.MODEL.startsWith("KF"))
    }

    /**
     * A constant string, returned unchanged on every read.
     */
    val sdkVersion: String
        get() = "2.0.3"
}
