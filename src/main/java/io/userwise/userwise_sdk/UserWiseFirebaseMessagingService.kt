/*
 * Receives Firebase Cloud Messaging token refreshes and forwards each new token to UserWise for
 * registration. The class is open, so apps can subclass it.
 */
package io.userwise.userwise_sdk

import com.google.firebase.messaging.FirebaseMessagingService
import io.userwise.userwise_sdk.internal.utils.Logger

open class UserWiseFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when the FCM registration token is generated or refreshed.
     */
    override fun onNewToken(token: String) {
        // Logs only the event, not the token value.
        Logger.log("Refreshed token")

        registerDeviceToken(token)
    }

    /**
     * A null token is ignored, so UserWise.registerDeviceToken is never called with null.
     */
    private fun registerDeviceToken(token: String?) {
        if (token != null) {
            UserWise.registerDeviceToken(token);
        }
    }
}
