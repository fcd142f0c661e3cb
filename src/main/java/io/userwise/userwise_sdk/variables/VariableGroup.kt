/*
 * Holds one scheduled set of variable values and plugs it into scheduling as a Schedulable.
 * fromJSONObject builds a group from a payload, and toJSONObject writes the same keys back. When
 * the schedule reaches startAtTime, startTrigger asks the shared variables manager to make this
 * group active. At endAtTime, endTrigger asks the manager to remove it from the active set.
 */
package io.userwise.userwise_sdk.variables

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils

import java.util.Date

import org.json.JSONObject

data class VariableGroup(
    val id: String,
    val variables: JSONObject,
    val startAt: Date?,
    val startAtTz: SchedulableTimezoneType?,
    val endAt: Date?,
    private val endAtTz: SchedulableTimezoneType?,
) : Schedulable {
    companion object {
        fun fromJSONObject(data: JSONObject): VariableGroup? {
            // Only a missing id rejects the payload; every other field is read leniently.
            if (!data.has("id")) { return null }

            val id = data.optString("id")
            // A missing or non-object variables entry becomes an empty object, so variables is
            // never null.
            val variables = data.optJSONObject("variables") ?: JSONObject()
            // Start and end dates are parsed from ISO-8601 text by the shared date utility.
            val startAt = data.optString("start_at").let { DateTimeUtils.dateFromISO8601(it) }
            val startAtTz = data.optString("start_at_tz").let {
                SchedulableTimezoneType.fromString(it)
            }
            val endAt = data.optString("end_at").let { DateTimeUtils.dateFromISO8601(it) }
            val endAtTz = data.optString("end_at_tz").let {
                SchedulableTimezoneType.fromString(it)
            }

            return VariableGroup(
                id = id,
                variables = variables,
                startAt = startAt,
                startAtTz = startAtTz,
                endAt = endAt,
                endAtTz = endAtTz,
            )
        }
    }

    fun toJSONObject(): JSONObject {
        // Dates are written back as ISO-8601 strings and timezones as their raw strings, which
        // mirrors how fromJSONObject reads them.
        return JSONObject(mapOf(
            "id" to id,
            "variables" to variables,
            "start_at" to startAt?.let { DateTimeUtils.iso8601FromDate(it) },
            "start_at_tz" to startAtTz?.rawString,
            "end_at" to endAt?.let { DateTimeUtils.iso8601FromDate(it) },
            "end_at_tz" to endAtTz?.rawString,
        ))
    }

    override val startAtTime: Date? get() {
        return startAt;
    }

    override val endAtTime: Date? get() {
        return endAt;
    }

    /**
     * The scheduling timezone comes from start_at_tz only, and endAtTz is used only when
     * serialising.
     */
    override val timezoneType: SchedulableTimezoneType? get() {
        return startAtTz
    }

    override fun startTrigger() {
        UserWise.variables.setUpcomingVariableGroupAsActive(this)
    }

    override fun endTrigger() {
        UserWise.variables.removeVariableGroupFromActive(this)
    }
}
