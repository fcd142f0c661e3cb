/*
 * Lists the trigger kinds alongside the raw strings used in JSON.
 */
package io.userwise.userwise_sdk.internal.triggers

internal enum class TriggerType(val rawType: String) {
    EVENT("event_trigger"),
    ATTRIBUTE("attribute_trigger"),
    REGION("region_trigger") ;


    companion object {
        /**
         * Matching is exact and case-sensitive, and any other string gives null, which makes
         * TriggerData.fromJSONObject return null.
         */
        fun fromString(rawType: String): TriggerType? {
            return when (rawType) {
                "event_trigger" -> EVENT
                "attribute_trigger" -> ATTRIBUTE
                "region_trigger" -> REGION
                else -> null
            }
        }
    }
}
