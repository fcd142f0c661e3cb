package io.userwise.userwise_sdk.internal.utils

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Parcel
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Reads the advertising id from the device's Google Play services advertising-id service. Must be
 * called off the main thread, since it waits for the service to bind.
 */
internal object AdvertisingIdClientInfo {
    private const val GMS_PACKAGE = "com.google.android.gms"
    private const val SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START"
    private const val DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"

    class AdInfo(val id: String?)

    @Throws(GooglePlayServicesNotAvailableException::class, IOException::class)
    fun getAdvertisingIdInfo(context: Context): AdInfo {
        try {
            context.packageManager.getPackageInfo(GMS_PACKAGE, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            throw GooglePlayServicesNotAvailableException(9)
        }

        val binders = LinkedBlockingQueue<IBinder>(1)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                binders.offer(service)
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        val intent = Intent(SERVICE_ACTION).setPackage(GMS_PACKAGE)
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw IOException("Google Play services advertising-id service could not be bound")
        }
        try {
            val binder = binders.poll(10, TimeUnit.SECONDS)
                ?: throw IOException("Google Play services advertising-id service did not connect")
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(DESCRIPTOR)
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
                reply.readException()
                return AdInfo(reply.readString())
            } catch (e: Exception) {
                throw IOException("Reading the advertising id failed", e)
            } finally {
                reply.recycle()
                data.recycle()
            }
        } finally {
            context.unbindService(connection)
        }
    }
}
