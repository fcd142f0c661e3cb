package io.userwise.userwise_sdk.internal.utils

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/** Reads the advertising id from Google Play services; must be called off the main thread. */
internal object AdvertisingIdClientInfo {
    class AdInfo(val id: String?)

    fun getAdvertisingIdInfo(context: Context): AdInfo {
        return AdInfo(AdvertisingIdClient.getAdvertisingIdInfo(context).id)
    }
}
