/*
 * Message models a scheduled message that can be read from and written back to JSON using the same
 * snake_case keys, so that fromJSONObject can parse what toJSONObject writes. As a Schedulable, it
 * offers start and end times and a timezone type to scheduling code, and its two triggers move it
 * into and out of the active set kept by UserWise.messages.
 */
package io.userwise.userwise_sdk.messages

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import java.util.Date
import org.json.JSONObject

data class Message(
    val id: String,
    val name: String,
    val title: String,
    val body: String,
    val portraitImageId: String,
    val landscapeImageId: String,
    val additionalFields: JSONObject,
    val startAt: Date?,
    val startAtTz: SchedulableTimezoneType?,
    val endAt: Date?,
    val endAtTz: SchedulableTimezoneType?
) : Schedulable {

    fun toJSONObject(): JSONObject {
        // Unset start or end dates stay null rather than being formatted, and the same holds for
        // an unset timezone's rawString.
        val startAtString = startAt?.let { DateTimeUtils.iso8601FromDate(it) }
        val endAtString = endAt?.let { DateTimeUtils.iso8601FromDate(it) }
        val json = mapOf(
            "id" to id,
            "name" to name,
            "title" to title,
            "body" to body,
            "portrait_image_id" to portraitImageId,
            "landscape_image_id" to landscapeImageId,
            "additional_fields" to additionalFields,
            "start_at" to startAtString,
            "start_at_tz" to startAtTz?.rawString,
            "end_at" to endAtString,
            "end_at_tz" to endAtTz?.rawString
        )
        return JSONObject(json)
    }

    override val startAtTime: Date? get() = startAt

    override val endAtTime: Date? get() = endAt

    /**
     * Scheduling takes its timezone only from startAtTz, and endAtTz is kept only for
     * serialization.
     */
    override val timezoneType: SchedulableTimezoneType? get() = startAtTz

    override fun startTrigger() {
        // When its start time is reached, the message is handed back to the shared manager, which
        // decides how it becomes active.
        UserWise.messages.setUpcomingMessageAsActive(this)
    }

    override fun endTrigger() {
        UserWise.messages.removeMessageFromActive(this)
    }

    companion object {
        fun fromJSONObject(data: JSONObject): Message? {
            // A payload without an id yields no Message; every other field is optional and falls
            // back to optString's default.
            if (!data.has("id")) {
                return null
            }

            // A missing or non-object additional_fields becomes an empty JSONObject, so that field
            // is never null.
            val additionalFields = data.optJSONObject("additional_fields") ?: JSONObject()
            val id = data.optString("id")
            val name = data.optString("name")
            val title = data.optString("title")
            val body = data.optString("body")
            val portraitImageId = data.optString("portrait_image_id")
            val landscapeImageId = data.optString("landscape_image_id")
            val startAt = DateTimeUtils.dateFromISO8601(data.optString("start_at"))
            val startAtTz = SchedulableTimezoneType.fromString(data.optString("start_at_tz"))
            val endAt = DateTimeUtils.dateFromISO8601(data.optString("end_at"))
            val endAtTz = SchedulableTimezoneType.fromString(data.optString("end_at_tz"))

            return Message(
                id,
                name,
                title,
                body,
                portraitImageId,
                landscapeImageId,
                additionalFields,
                startAt,
                startAtTz,
                endAt,
                endAtTz
            )
        }
    }
}
