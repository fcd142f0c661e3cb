/*
 * Keeps a trigger's remaining counts, cooldown and latest firing time, and TriggerData reads and
 * changes them. It reads and writes snake_case JSON keys, and a missing count defaults to 0, which
 * makes hasAvailableQuota fail.
 */
package io.userwise.userwise_sdk.internal.triggers

import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import org.json.JSONObject
import java.util.Date

internal data class TriggerQuota(
    var totalRemainingTriggers: Int,
    var sessionRemainingTriggers: Int,
    val triggerCooldownSeconds: Int,
    var latestTriggeredActionTimestamp: Date?
) {
    companion object {
        fun fromJSONObject(data: JSONObject): TriggerQuota {
            return TriggerQuota(
                data.optInt("total_remaining_triggers", 0),
                data.optInt("session_remaining_triggers", 0),
                data.optInt("trigger_cooldown_seconds", 0),
                DateTimeUtils.dateFromISO8601(data.optString("latest_triggered_action_timestamp"))
            )
        }
    }
    /**
     * Neither counter stops at zero, so calling this at 0 gives -1, which hasAvailableQuota still
     * treats as exhausted.
     */
    fun decrementRemainingQuota() {
        totalRemainingTriggers--
        sessionRemainingTriggers--
    }

    /**
     * Resets the start of the cooldown that hasEnoughTimeElapsed measures from.
     */
    fun touchLatestTriggeredActionTimestamp() {
        latestTriggeredActionTimestamp = Date()
    }

    fun toJSONObject(): JSONObject {
        return JSONObject(
            mapOf(
                "total_remaining_triggers" to totalRemainingTriggers,
                "session_remaining_triggers" to sessionRemainingTriggers,
                "trigger_cooldown_seconds" to triggerCooldownSeconds,
                "latest_triggered_action_timestamp" to latestTriggeredActionTimestamp?.let {
                    DateTimeUtils.iso8601FromDate(it)
                }
            )
        )
    }
}
