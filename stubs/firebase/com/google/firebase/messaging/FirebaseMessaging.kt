// Stand-in for Firebase Messaging's FirebaseMessaging: the push service and its servers can't be
// had here. Only the members the SDK calls. The token is a real Task that yields a token this
// stand-in issues once for the app instance.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val instanceToken: String = "stub-fcm-" + UUID.randomUUID()

    val token: Task<String>
        get() = Tasks.forResult(instanceToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
