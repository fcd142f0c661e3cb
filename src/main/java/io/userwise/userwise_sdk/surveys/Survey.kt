/*
 * Describes a survey that can be scheduled: its start and end dates feed the Schedulable timing,
 * and its triggers move it into or out of the active surveys kept by UserWise.surveys.
 * fromJSONObject and toJSONObject map between the data class and snake_case JSON keys. Dates are
 * written in ISO 8601 form and timezone types as their raw strings.
 */
package io.userwise.userwise_sdk.surveys

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils

import java.util.Date

import org.json.JSONObject

data class Survey(
    val id: String,
    val name: String,
    val questionsCount: Int,
    val startAt: Date?,
    val startAtTz: SchedulableTimezoneType?,
    val endAt: Date?,
    private val endAtTz: SchedulableTimezoneType?
) : Schedulable {

    /**
     * This builds a survey with only an id: an empty name, zero questions, and no dates or
     * timezones.
     */
    constructor(id: String) : this(id, "", 0, null, null, null, null)

    override val startAtTime: Date?
        get() = startAt

    override val endAtTime: Date?
        get() = endAt

    // Scheduling uses the start time's timezone type
    override val timezoneType: SchedulableTimezoneType?
        get() = startAtTz

    companion object {
        fun fromJSONObject(data: JSONObject): Survey? {
            // This returns null only when "id" is absent; any other missing key falls back to the
            // optString or optInt default before parsing.
            if (!data.has("id")) {
                return null
            }

            return Survey(
                id = data.optString("id"),
                name = data.optString("name"),
                questionsCount = data.optInt("questions_count"),
                startAt = DateTimeUtils.dateFromISO8601(data.optString("start_at")),
                startAtTz = SchedulableTimezoneType.fromString(data.optString("start_at_tz")),
                endAt = DateTimeUtils.dateFromISO8601(data.optString("end_at")),
                endAtTz = SchedulableTimezoneType.fromString(data.optString("end_at_tz"))
            )
        }
    }

    fun toJSONObject(): JSONObject {
        // A null date stays null here, so its key maps to null, as does a null timezone.
        val startAtString = startAt?.let { DateTimeUtils.iso8601FromDate(it) }
        val endAtString = endAt?.let { DateTimeUtils.iso8601FromDate(it) }

        val dict = mapOf<String, Any?>(
            "id" to id,
            "name" to name,
            "questions_count" to questionsCount,
            "start_at" to startAtString,
            "start_at_tz" to startAtTz?.rawString,
            "end_at" to endAtString,
            "end_at_tz" to endAtTz?.rawString
        )
        return JSONObject(dict)
    }

    /**
     * The Schedulable start hook moves this survey into the active set of UserWise.surveys, and
     * endTrigger removes it again.
     */
    override fun startTrigger() {
        UserWise.surveys.setUpcomingSurveyAsActive(this)
    }

    override fun endTrigger() {
        UserWise.surveys.removeSurveyFromActive(this)
    }

}
