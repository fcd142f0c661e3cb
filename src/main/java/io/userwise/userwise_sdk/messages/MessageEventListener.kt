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
     * Triggered when the messages have been loaded from API.
     * @param loadStatus Indicates whether messages are loaded
     */
    fun onMessagesLoaded(loadStatus: Boolean) {}
}
