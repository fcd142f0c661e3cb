/*
 * Represents an offer read from JSON, and lets a scheduler activate or deactivate it at its start
 * and end times. fromJSONObject reads snake_case keys into the fields, and toJSONObject writes the
 * same keys back out. The Schedulable members expose startAt, endAt and the start timezone type.
 * The two triggers hand the offer to UserWise.offers so it is added to or removed from the active
 * offers.
 */
package io.userwise.userwise_sdk.offers

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import java.util.Date
import org.json.JSONObject

data class Offer(
  val id: String,
  val name: String,
  val title: String,
  val body: String,
  val portraitImageId: String,
  val landscapeImageId: String,
  val cost: Double,
  val androidProductId: String,
  val currencies: JSONObject?,
  val items: JSONObject?,
  val startAt: Date?,
  val startAtTz: SchedulableTimezoneType?,
  val endAt: Date?,
  private val endAtTz: SchedulableTimezoneType?
): Schedulable {
  companion object {
    /**
     * Only a missing "id" rejects the data and returns null. Any other missing key gets the
     * default from optString, optDouble or optJSONObject, so a partial payload still builds an
     * Offer.
     */
    fun fromJSONObject(data: JSONObject): Offer? {
      if (!data.has("id")) {
        return null;
      }

      return Offer(
        id = data.optString("id"),
        name = data.optString("name"),
        title = data.optString("title"),
        body = data.optString("body"),
        portraitImageId = data.optString("portrait_image_id"),
        landscapeImageId = data.optString("landscape_image_id"),
        cost = data.optDouble("cost"),
        androidProductId = data.optString("android_product_id"),
        currencies = data.optJSONObject("currencies"),
        items = data.optJSONObject("items"),
        startAt = DateTimeUtils.dateFromISO8601(data.optString("start_at")),
        startAtTz = SchedulableTimezoneType.fromString(data.optString("start_at_tz")),
        endAt = DateTimeUtils.dateFromISO8601(data.optString("end_at")),
        endAtTz = SchedulableTimezoneType.fromString(data.optString("end_at_tz"))
      )
    }
  }

  fun toJSONObject(): JSONObject {
    // A null start date stays null instead of being passed to the formatter. endAtString below
    // follows the same rule.
    val startAtString = if (this.startAt != null) {
      DateTimeUtils.iso8601FromDate(this.startAt)
    } else {
      null
    }
    val endAtString = if (this.endAt != null) {
      DateTimeUtils.iso8601FromDate(this.endAt)
    } else {
      null
    }

    // These keys match the ones fromJSONObject reads, and the timezone fields are written through
    // their rawString.
    return JSONObject(mapOf(
      "id" to this.id,
      "name" to this.name,
      "title" to this.title,
      "body" to this.body,
      "portrait_image_id" to this.portraitImageId,
      "landscape_image_id" to this.landscapeImageId,
      "cost" to this.cost,
      "android_product_id" to this.androidProductId,
      "currencies" to this.currencies,
      "items" to this.items,
      "start_at" to startAtString,
      "start_at_tz" to this.startAtTz?.rawString,
      "end_at" to endAtString,
      "end_at_tz" to this.endAtTz?.rawString
    ))
  }


  // Schedulable

  override val startAtTime: Date?
    get() = this.startAt

  override val endAtTime: Date?
    get() = this.endAt

  /**
   * Only startAtTz is reported to the scheduler, so endAtTz is used only when serializing.
   */
  override val timezoneType: SchedulableTimezoneType?
    get() = this.startAtTz

  /**
   * Hands this offer to the offers manager to be made active. endTrigger is the matching removal.
   */
  override fun startTrigger() {
    UserWise.offers.setUpcomingOfferAsActive(this)
  }

  override fun endTrigger() {
    UserWise.offers.removeOfferFromActive(this)
  }
}
