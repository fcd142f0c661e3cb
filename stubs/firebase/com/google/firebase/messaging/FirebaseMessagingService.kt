// Stand-in for Firebase Messaging's FirebaseMessagingService: the push service can't be had here.
// Only the member the SDK overrides; the real service calls onNewToken when a token is issued.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
