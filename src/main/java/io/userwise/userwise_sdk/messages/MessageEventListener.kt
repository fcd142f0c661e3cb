package io.userwise.userwise_sdk.messages

/**
 * onMessagesLoaded has an empty default body, so implementers need only supply the two
 * availability callbacks.
 */
interface MessageEventListener {

    /**
     * Triggered when a message is available for consumption.
     * @param message The available message
     */
    fun onMessageAvailable(message: Message)

    /**
     * Triggered when a message is no longer available.
     * @param message The unavailable message
     */
    fun onMessageUnavailable(message: Message)

    /**
     * Triggered when the messages have been loaded, from the API or the cache.
     * @param fromCache True only when a failed request fell back to the cache
     */
    fun onMessagesLoaded(fromCache: Boolean) {}
}
