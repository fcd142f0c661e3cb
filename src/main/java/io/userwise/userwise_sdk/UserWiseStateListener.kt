/*
 * Receives session and start/stop callbacks; each defaults to a no-op, so override selectively.
 */
package io.userwise.userwise_sdk

interface UserWiseStateListener {
    fun onSessionInitialized(sessionId: String) {}
    fun onStart(isSessionInitialized: Boolean) {}
    fun onStop() {}
}
