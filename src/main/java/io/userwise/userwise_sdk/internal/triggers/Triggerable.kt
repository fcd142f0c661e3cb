package io.userwise.userwise_sdk.internal.triggers

/**
 * Content that fires when an event, attribute or region matches its trigger data.
 */
internal interface Triggerable {
    val triggerData: TriggerData

    fun trigger()

    fun getTriggerableImpressionId(): String
}
