package io.userwise.userwise_sdk.campaigns.internal

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.events.GameEvent
import io.userwise.userwise_sdk.internal.triggers.TriggerData
import io.userwise.userwise_sdk.internal.triggers.Triggerable
import io.userwise.userwise_sdk.messages.Message
import io.userwise.userwise_sdk.offers.Offer
import io.userwise.userwise_sdk.surveys.Survey
import org.json.JSONArray
import org.json.JSONObject

/** A data object that handles events that are `triggerable`,
 * i.e. the execution of events inside this object will depend on certain trigger criteria before it
 * can be unlocked.
 *
 * @constructor Create a Triggerable campaign.
 * @property id The triggerable campaign's primary key.
 * @property name The triggerable campaign's name.
 * @property events All the GameEvents inside the triggerable campaign.
 * @property messages All the Messages inside the triggerable campaign.
 * @property offers All the Offers inside the triggerable campaign.
 * @property surveys All the Surveys inside the triggerable campaign.
 * @property rawVariablesData A raw collection of the associated variables and their values.
 * @property triggerData Trigger data for when to determine if the campaign should be executed or not.
 * @property campaignImpressionId An identifier used to attribute the campaign to any impressions that it triggers.
 */
internal data class TriggerableCampaign(
    val id: String, val name: String, val events: List<GameEvent>, val messages: List<Message>,
    val offers: List<Offer>, val surveys: List<Survey>, val rawVariablesData: List<JSONObject>,
    override val triggerData: TriggerData, private val campaignImpressionId: String
) : Triggerable {

    // region Serialization Methods

    companion object {

        /** Used to parse Triggerable campaigns from a JSON object (received from the server or from cache). */
        fun fromJSONObject(obj: JSONObject): TriggerableCampaign? {
            /** Events */
            val events = mutableListOf<GameEvent>()
            // A missing array is treated as empty. The same holds for messages, offers, surveys
            // and variables.
            val eventsArray = obj.optJSONArray("events") ?: JSONArray()

            for (idx in 0 until eventsArray.length()) {
                // Non-object entries and entries whose parser returns null are skipped, so one bad
                // item leaves the rest of the campaign intact.
                events.add(GameEvent.fromJSONObject(eventsArray.optJSONObject(idx) ?: continue) ?: continue)
            }

            /** Messages */
            val messages = mutableListOf<Message>()
            val messagesArray = obj.optJSONArray("messages") ?: JSONArray()

            for (idx in 0 until messagesArray.length()) {
                messages.add(Message.fromJSONObject(messagesArray.optJSONObject(idx) ?: continue) ?: continue)
            }

            /** Offers */
            val offers = mutableListOf<Offer>()
            val offersArray = obj.optJSONArray("offers") ?: JSONArray()

            for (idx in 0 until offersArray.length()) {
                offers.add(Offer.fromJSONObject(offersArray.optJSONObject(idx) ?: continue) ?: continue)
            }

            /** Surveys */
            val surveys = mutableListOf<Survey>()
            val surveysArray = obj.optJSONArray("surveys") ?: JSONArray()

            for (idx in 0 until surveysArray.length()) {
                surveys.add(Survey.fromJSONObject(surveysArray.optJSONObject(idx) ?: continue) ?: continue)
            }

            /** Variables */
            val variables = mutableListOf<JSONObject>()
            val variablesArray = obj.optJSONArray("variables") ?: JSONArray()

            for (idx in 0 until variablesArray.length()) {
                // Variable objects are kept raw and are only resolved against known variables when
                // the campaign triggers.
                variables.add(variablesArray.optJSONObject(idx) ?: continue)
            }

            /** Trigger Data */
            val trigger = TriggerData.fromJSONObject(obj.optJSONObject("trigger") ?: return null) ?: return null

            /** Final Data */
            val id = obj.optString("id", "")
            // A missing or invalid "trigger" rejects the whole campaign with null. Missing id,
            // name and impression id do not; they default to an empty string.
            val name = obj.optString("name", "")
            val campaignImpressionId = obj.optString("campaign_impression_id", "")

            return TriggerableCampaign(id, name, events, messages, offers, surveys, variables, trigger, campaignImpressionId)
        }

    }

    /** Serialize the triggerable campaign to a JSON object so it can be stored in the campaigns cache. */
    fun toJSONObject(): JSONObject {
        // The keys match those read by fromJSONObject, so cached campaigns parse back the same
        // way. The org.json Map constructor wraps the lists as JSON arrays.
        return JSONObject(mapOf(
            "id" to id,
            "name" to name,
            "events" to events.map { it.toJSONObject() },
            "messages" to messages.map { it.toJSONObject() },
            "offers" to offers.map { it.toJSONObject() },
            "surveys" to surveys.map { it.toJSONObject() },
            "variables" to rawVariablesData,
            "trigger" to triggerData.toJSONObject(),
            "campaign_impression_id" to campaignImpressionId
        ))
    }

    // endregion

    // region Triggerable Protocol Methods

    /** Make all events available & set their variables to whatever was specified.
     */
    override fun trigger() {
        // Triggering activates every contained item, however many there are.
        events.forEach { UserWise.events.addGameEventAsActive(it) }
        messages.forEach { UserWise.messages.addMessageAsActive(it) }
        offers.forEach { UserWise.offers.addOfferAsActive(it) }
        surveys.forEach { UserWise.surveys.addSurveyAsActive(it) }

        // The variable list is fetched once, and each name is matched against it.
        val variables = UserWise.variables.getAllVariables()
        rawVariablesData.forEach {
            val keys = it.keys()
            while (keys.hasNext()) {
                val name = keys.next()

                // Names with no existing variable are ignored, so variables are never created
                // here. If several objects set the same name, the later one is applied last.
                val variable = variables.find { v -> v.name == name } ?: continue
                val newValue = it.opt(name) ?: continue

                variable.updateCurrentValue(newValue)
            }
        }
    }

    /**
     * Impressions caused by this campaign are attributed through this identifier.
     */
    override fun getTriggerableImpressionId() = campaignImpressionId

    // endregion
}
