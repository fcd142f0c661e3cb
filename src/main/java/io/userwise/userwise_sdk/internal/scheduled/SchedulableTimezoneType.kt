/*
 * Maps the raw timezone strings to enum values; fromString returns UTC for any string it does not
 * recognize.
 */
package io.userwise.userwise_sdk.internal.scheduled

enum class SchedulableTimezoneType(val rawString: String) {
    UTC("utc"),
    PLAYER_LOCAL("player_local");

    companion object {
        fun fromString(rawString: String): SchedulableTimezoneType = when (rawString) {
            "utc" -> UTC
            "player_local" -> PLAYER_LOCAL
            else -> UTC
        }
    }
}
