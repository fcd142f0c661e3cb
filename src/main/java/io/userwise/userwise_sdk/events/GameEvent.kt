/*
 * Represents one game event as an immutable data class that converts to and from the JSON used by
 * both the API and the events cache. It exposes its start and end dates to the scheduling code
 * through Schedulable. Its start trigger asks the shared events module to promote it from upcoming
 * to active, and its end trigger removes it from the active list.
 */
package io.userwise.userwise_sdk.events

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import org.json.JSONObject
import java.util.Date

/**
 * Equality is generated from all nine constructor fields, and EventsModule relies on it for its
 * contains and remove checks.
 */
data class GameEvent(
    val id: String,
    val name: String,
    val externalId: String,
    val externalEventType: String,
    val data: JSONObject?,
    val startAt: Date?,
    val startAtTz: SchedulableTimezoneType?,
    val endAt: Date?,
    private val endAtTz: SchedulableTimezoneType?
) : Schedulable {
    companion object {
        fun fromJSONObject(data: JSONObject): GameEvent? {
            // Only a missing "id" rejects the object; every other field is read with opt accessors
            // and tolerates absence.
            val id = if (data.has("id")) data.optString("id") else return null
            return GameEvent(
                id = id,
                name = data.optString("name"),
                externalId = data.optString("external_id"),
                externalEventType = data.optString("external_event_type"),
                data = data.optJSONObject("data"),
                startAt = DateTimeUtils.dateFromISO8601(data.optString("start_at")),
                startAtTz = SchedulableTimezoneType.fromString(data.optString("start_at_tz")),
                endAt = DateTimeUtils.dateFromISO8601(data.optString("end_at")),
                endAtTz = SchedulableTimezoneType.fromString(data.optString("end_at_tz"))
            )
        }
    }

    /**
     * Field names match those read by fromJSONObject, so cached events parse back through the same
     * path.
     */
    fun toJSONObject(): JSONObject {
        return JSONObject(mapOf(
            "id" to id,
            "name" to name,
            "external_id" to externalId,
            "external_event_type" to externalEventType,
            "data" to data,
            "start_at" to if (startAt == null) null else DateTimeUtils.iso8601FromDate(startAt),
            "start_at_tz" to startAtTz?.rawString,
            "end_at" to if (endAt == null) null else DateTimeUtils.iso8601FromDate(endAt),
            "end_at_tz" to endAtTz?.rawString
        ))
    }

    // Schedulable conformance:
    override val startAtTime: Date? get() {
        return startAt
    }

    override val endAtTime: Date? get() {
        return endAt
    }

    /**
     * Scheduling uses the start timezone only; endAtTz is kept just for serialization.
     */
    override val timezoneType: SchedulableTimezoneType? get() {
        return startAtTz
    }

    override fun startTrigger() {
        UserWise.events.setUpcomingGameEventAsActive(this)
    }

    override fun endTrigger() {
        UserWise.events.removeGameEventFromActive(this)
    }
}
