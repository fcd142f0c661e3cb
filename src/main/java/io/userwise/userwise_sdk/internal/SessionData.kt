/*
 * Mutable holder for the SDK's session state; resetInitializedData clears what initialization set
 * while keeping debug mode, API key and external id.
 */
package io.userwise.userwise_sdk.internal

data class SessionData(
    internal var isDebugMode: Boolean = false,
    internal var apiKey: String? = null,
    internal var externalId: String? = null,
    internal var initializedExternalId: String? = null,
    internal var sessionId: String? = null,
    internal var isInitialized: Boolean = false,
    internal var pollInterval: Int = 30,
) {
    fun resetInitializedData() {
        sessionId = null
        initializedExternalId = null
        isInitialized = false
        pollInterval = 30
    }
}
