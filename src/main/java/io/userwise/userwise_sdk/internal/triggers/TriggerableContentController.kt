/*
 * Holds a list of triggerables and, when a player attribute, player event or region is reported,
 * fires and returns those whose trigger data allows firing now and whose JSON logic matches the
 * input. Each handleTriggerAction overload runs the same pipeline: filter by canTriggerNow, then
 * by trigger type and matching name or id, then check the conditions through
 * isAttributableLogicalExpressionValid, then fire each match via triggerTriggerable. The list is
 * shared mutable state; a state listener registered at construction empties it whenever the SDK
 * starts without an initialized session.
 */
package io.userwise.userwise_sdk.internal.triggers

import io.userwise.userwise_sdk.Attributable
import io.userwise.userwise_sdk.PlayerAttribute
import io.userwise.userwise_sdk.PlayerEvent
import io.userwise.userwise_sdk.Region
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.utils.DateTimeUtils
import org.json.JSONArray
import org.json.JSONException

internal class TriggerableContentController(val userWise: UserWise) {
    /**
     * Kept in insertion order, so each handler returns its matches in that order; entries leave
     * here either through a reset or when triggerTriggerable finds their quota used up.
     */
    private val triggerables = mutableListOf<Triggerable>()

    init {
        // Registered in init, so the clearing on a session-less start applies from construction
        // onward; the stop and session-initialized callbacks do nothing here.
        userWise.addStateListener(object : UserWiseStateListener {
            override fun onStart(isSessionInitialized: Boolean) {
                // A start without a session clears all registered triggerables.
                if (!isSessionInitialized) {
                    resetTriggerables()
                }
            }

            override fun onStop() {
            }

            override fun onSessionInitialized(sessionId: String) {
            }
        })
    }

    fun addTriggerable(triggerable: Triggerable) {
        triggerables.add(triggerable)
    }

    fun removeTriggerable(triggerable: Triggerable): Boolean {
        return triggerables.remove(triggerable)
    }

    fun resetTriggerables() {
        triggerables.removeAll { true }
    }

    fun handleTriggerAction(attribute: PlayerAttribute): List<Triggerable> {
      // Attribute triggers carry a single condition in their logic object, and a missing values
      // array rejects the triggerable outright.
      return triggerables
        .filter { it.triggerData.canTriggerNow() }
        .filter {
          val triggerData = it.triggerData

          if (triggerData.type != TriggerType.ATTRIBUTE) {
            return@filter false
          }

          val logic = triggerData.logic

          val attributeName = logic.optString("attribute_name") ?: return@filter false
          val operator = logic.optString("operator") ?: return@filter false
          val dataType = logic.optString("data_type") ?: return@filter false
          val values = logic.optJSONArray("values") ?: return@filter false

          // The trigger's attribute name must equal the reported attribute's name exactly before
          // its value is compared.
          if (attributeName != attribute.name) {
            return@filter false
          }

          return@filter isAttributableLogicalExpressionValid(dataType, operator, attribute, values)
        }
        .map {
          // Firing happens in map, after filter has already built a new list, so removeTriggerable
          // mutating triggerables during this step does not disturb the iteration.
          triggerTriggerable(it)
          return@map it
        }
    }

    @Throws(JSONException::class)
    fun handleTriggerAction(event: PlayerEvent): List<Triggerable> {
        return triggerables
          .filter { it.triggerData.canTriggerNow() }
          .filter {
            val triggerData = it.triggerData

            if (triggerData.type != TriggerType.EVENT) {
              return@filter false
            }

            val eventId = triggerData.logic.optString("external_event_id")
            if (event.event_id != eventId) {
              return@filter false
            }

            val attributes = triggerData.logic.optJSONArray("event_attributes")

            // With no event_attributes, or an empty array, a matching event id alone is enough to
            // fire.
            if (attributes == null || attributes.length() <= 0) {
              return@filter true
            }

            val attributesRange = 0 until attributes.length()

            // All conditions must hold. For example, conditions [level greater_than 5, mode equal
            // "pvp"] pass for an event with level 7 and mode "pvp", but fail if the event has no
            // mode attribute at all.
            return@filter attributesRange.all {
              val attributeLogic = attributes.getJSONObject(it) ?: return@all false

              val attributeName =
                attributeLogic.optString("attribute_name") ?: return@all false
              val operator = attributeLogic.optString("operator") ?: return@all false
              val dataType = attributeLogic.optString("data_type") ?: return@all false
              val values = attributeLogic.optJSONArray("values") ?: return@all false

              // find takes the first event attribute with that name, so later duplicates are
              // ignored.
              val playerEventAttribute =
                event.attributes.find { it.name == attributeName } ?: return@all false

              return@all isAttributableLogicalExpressionValid(
                dataType,
                operator,
                playerEventAttribute,
                values
              )
            }
          }
          .map {
            triggerTriggerable(it)
            return@map it
          }
    }

    @Throws(JSONException::class)
    fun handleTriggerAction(region: Region): List<Triggerable> {
        return triggerables
          .filter { it.triggerData.canTriggerNow() }
          .filter {
            val triggerData = it.triggerData

            if (triggerData.type != TriggerType.REGION) {
              return@filter false
            }

            val regionName = triggerData.logic.optString("region_name")
            if (region.name != regionName) {
              return@filter false
            }

            val metadata = triggerData.logic.optJSONArray("metadata")

            // As with event attributes, a region trigger without metadata conditions fires on a
            // name match alone.
            if (metadata == null || metadata.length() <= 0) {
              return@filter true
            }

            return@filter metadata.let { metadatas ->
              val metadataRange = 0 until metadatas.length()

              // Every metadata condition must match a metadata entry of the region with the same
              // name; a missing entry fails the whole trigger.
              metadataRange.all { index ->
                val metadataLogic = metadatas.getJSONObject(index) ?: return@all false

                val name = metadataLogic.optString("metadata_name") ?: return@all false
                val operator = metadataLogic.optString("operator") ?: return@all false
                val dataType = metadataLogic.optString("data_type") ?: return@all false
                val values = metadataLogic.optJSONArray("values") ?: return@all false

                val regionMetadata =
                  region.metadata.find { it.name == name } ?: return@all false

                return@all isAttributableLogicalExpressionValid(
                  dataType, operator, regionMetadata, values
                )
              }
            }
          }
          .map {
            triggerTriggerable(it)
            return@map it
          }
    }

    /**
     * The quota is checked only after it has been decremented, so a triggerable with one use left
     * fires once and is then removed, while one with uses remaining gets its latest-trigger
     * timestamp refreshed instead.
     */
    private fun triggerTriggerable(triggerable: Triggerable) {
        triggerable.trigger()

        val triggerData = triggerable.triggerData

        triggerData.decrementQuota()

        if (!triggerData.hasAvailableQuota()) {
            removeTriggerable(triggerable)
        } else {
            triggerData.touchLatestTriggeredActionTimestamp()
        }
    }

    private fun isAttributableLogicalExpressionValid(
      dataType: String,
      operator: String,
      attributable: Attributable,
      values: JSONArray
    ): Boolean {
        // Shared operator rules: equal means the value matches any listed value, greater_than and
        // less_than compare only against the first value, and between is the inclusive range from
        // the first to the second value, so an integer 20 with values [10, 20] passes. Unknown
        // data types or operators yield false.
        when (dataType) {
            "datetime" -> {
              // convert attribute date to timestamp
              val attributeDate = attributable.value as? String ?: return false
              val values = convertJSONArrayToListOf<String>(values) ?: return false

                // Dates are compared as epoch milliseconds; an attribute value that does not parse
                // rejects the condition.
                val attributeTimestamp = DateTimeUtils.dateFromISO8601(attributeDate)?.time ?: return false

              // Because map is inline, this return false exits the whole function, so a single
              // unparsable value rejects the condition.
              val timestamps = values.map { DateTimeUtils.dateFromISO8601(it)?.time ?: return false }

              when (operator) {
                "equal" -> return timestamps.contains(attributeTimestamp)
                "greater_than" -> return attributeTimestamp > timestamps[0]
                "less_than" -> return attributeTimestamp < timestamps[0]
                "between" -> return attributeTimestamp in timestamps[0]..timestamps[1]
                else -> return false
              }
            }

            "float" -> {
              // Accepts a Double, Float or Int attribute value and widens it to Double for
              // comparison.
              val value =
                (attributable.value as? Double ?: ((attributable.value as? Float)?.toDouble()
                  ?: (attributable.value as? Int)?.toDouble())) ?: return false

              // values may arrive as doubles, floats, integers or a mix of them; try each in turn
              var floatValues: List<Double>? = convertJSONArrayToListOf<Double>(values)
              // Each conversion yields null if any element has another type. For example, an array
              // holding an Int and a Double fails both the Double and the Float pass and succeeds
              // only as Number. An empty array gives an empty list, which also triggers the
              // retries.
              if (floatValues.isNullOrEmpty()) {
                floatValues = convertJSONArrayToListOf<Float>(values)?.map { it.toDouble() }
              }
              if (floatValues.isNullOrEmpty()) {
                floatValues = convertJSONArrayToListOf<Number>(values)?.map { it.toDouble() }
              }
              // Only a total conversion failure rejects here; an empty list continues to the
              // operator check.
              if (floatValues == null) {
                return false
              }
            when (operator) {
              "equal" -> return floatValues.contains(value)
              "greater_than" -> return value > floatValues[0]
              "less_than" -> return value < floatValues[0]
              "between" -> return value in floatValues[0]..floatValues[1]
              else -> return false
            }
          }

            "integer" -> {
                // Only an exact Int qualifies, so a Long or Double attribute value fails this data
                // type.
                val value = attributable.value as? Int ?: return false
              val values = convertJSONArrayToListOf<Int>(values) ?: return false

              when (operator) {
                "equal" -> return values.contains(value)
                "greater_than" -> return value > values[0]
                "less_than" -> return value < values[0]
                "between" -> return value in values[0]..values[1]
                else -> return false
              }
            }

            "string" -> {
                val value = attributable.value as? String ?: return false
                val values = convertJSONArrayToListOf<String>(values) ?: return false

                when (operator) {
                    "equal" -> return values.contains(value)
                    "contain" -> return values.filter { v -> value.contains(v) }.size > 0
                    else -> return false
                }
            }

            "boolean" -> {
                val value = attributable.value as? Boolean ?: return false
                // Only the first element of values is compared.
                val checkValue = values.opt(0) as? Boolean ?: return false

                // boolean type only support "equal" operator ATM.
                if (value == checkValue) {
                    return true
                } else {
                    return false
                }
            }

            else -> {
                return false
            }
        }
    }

    private inline fun <reified T> convertJSONArrayToListOf(array: JSONArray): List<T>? {
      val list = mutableListOf<T>()

      for (i in 0 until array.length()) {
        // The reified T lets as? check each element's runtime type; a single mismatched or null
        // element makes the whole conversion return null rather than a partial list.
        list.add((array.opt(i) as? T) ?: return null)
      }

      return list
    }

}
