/*
 * Callbacks fired by EventsModule on loads, activations and deactivations.
 */
package io.userwise.userwise_sdk.events

interface GameEventsListener {
    fun onEventsLoaded(fromCache: Boolean)
    fun onEventActive(gameEvent: GameEvent)
    fun onEventInactive(gameEvent: GameEvent)
}
