/*
 * Reports push notifications as viewed through an APIRequestor built from the session data; a
 * failed request is only logged. Shared preferences are opened per user, keyed by UserWise's
 * userId.
 */
package io.userwise.userwise_sdk.push_notifications

import android.content.Context
import android.content.SharedPreferences

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.utils.Logger

class PushNotificationsModule(val userWise: UserWise, sessionData: SessionData) : Module {

    private val apiRequestor = APIRequestor(sessionData)

    fun setPushNotificationAsViewed(pushNotificationId: String) {
        // The callback reacts only to an error response, which it logs; a successful response has
        // no effect.
        apiRequestor.setCampaignPushNotificationAsViewed(pushNotificationId) { apiResponse ->
            if (apiResponse.isError) {
                Logger.log("Failed to set message $pushNotificationId as viewed", true)
            }
        }
    }

    private fun getSharedPrefs(): SharedPreferences? {
        // Including the user ID in the file name gives each user a separate store; this returns
        // null when userWise has no context.
        return userWise.context?.getSharedPreferences(
            "userwise_push_notifications_${userWise.userId}",
            Context.MODE_PRIVATE
        )
    }

    override fun getModuleName(): String {
        return "PushNotificationsModule"
    }

}
