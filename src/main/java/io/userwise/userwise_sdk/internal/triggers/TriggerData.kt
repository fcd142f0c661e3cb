/*
 * Holds one trigger's type, raw logic JSON and a mutable quota, and decides whether the trigger
 * may fire now. fromJSONObject builds it from JSON under the keys "type", "logic" and "quota", and
 * toJSONObject writes the same three keys back. canTriggerNow needs remaining quota and an elapsed
 * cooldown. The decrement and touch methods change the shared TriggerQuota in place, so later
 * checks see a firing only after both have been called.
 */
package io.userwise.userwise_sdk.internal.triggers

import org.json.JSONObject
import java.util.Date

internal data class TriggerData(val type: TriggerType, val logic: JSONObject, val quota: TriggerQuota) {
    companion object {
        fun fromJSONObject(obj: JSONObject): TriggerData? {
            // A missing or unknown type string gives null here, so the whole trigger is rejected
            // below.
            val type = TriggerType.fromString(obj.optString("type"))
            val logic = obj.optJSONObject("logic")
            val quota = obj.optJSONObject("quota")

            if (type == null || logic == null || quota == null) {
                return null
            }

            return TriggerData(type, logic, TriggerQuota.fromJSONObject(quota))
        }
    }

    fun canTriggerNow(): Boolean {
        return hasAvailableQuota() && hasEnoughTimeElapsed()
    }

    fun hasAvailableQuota(): Boolean {
        // Both counters must be positive: session 0 with total 5 still blocks.
        return quota.sessionRemainingTriggers > 0 && quota.totalRemainingTriggers > 0
    }

    // True when nothing has been triggered yet or the cooldown since the latest trigger has passed.
    fun hasEnoughTimeElapsed(): Boolean {
        // Example: cooldown 60 s and last trigger at T ms means firing is allowed once now is at
        // least T + 60000.
        return quota.latestTriggeredActionTimestamp
            ?.let { it.time + (quota.triggerCooldownSeconds * 1000L) <= Date().time } ?: true
    }

    fun decrementQuota() {
        quota.decrementRemainingQuota()
    }

    fun touchLatestTriggeredActionTimestamp() {
        quota.touchLatestTriggeredActionTimestamp()
    }

    fun toJSONObject(): JSONObject {
        return JSONObject(
            mapOf(
                "type" to type.rawType,
                "logic" to logic,
                "quota" to quota.toJSONObject()
            )
        )
    }

    override fun hashCode(): Int {
        // Quota is left out so the hash matches equals, which also ignores it.
        return (type.rawType + logic).hashCode()
    }

    // Quota is ignored; logic is compared with JSONObject.equals, which is reference equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TriggerData

        if (type != other.type) return false
        if ( logic != other.logic ) return false

        return true
    }
}
