/*
 * Tests the three ways an action reaches the back end (assignEvent, setAttributes and
 * transitionToRegion) through a full session with content built for this class. content() serves
 * one event-, one attribute- and one region-triggered campaign, each carrying content to activate.
 * Each call is expected to post its data and the impression ids of the campaigns it fired, and
 * then to activate their content. startWithCampaigns must run first, because it waits for the
 * campaigns to load and impressionId reads their cached impression ids.
 */
package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.campaigns.CampaignEventListener
import io.userwise.userwise_sdk.offers.Offer
import io.userwise.userwise_sdk.offers.OfferEventListener
import io.userwise.userwise_sdk.offers.OfferImpression
import io.userwise.userwise_sdk.surveys.Survey
import io.userwise.userwise_sdk.surveys.SurveyEventListener
import io.userwise.userwise_sdk.variables.IntegerVariable
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.backend.StubBackend

/** Events, attributes and regions that trigger campaigns, and the campaigns' loading. */
class TriggersTest : SdkTest() {
    /**
     * The variable name carries the user id, so it can't clash with other tests on the shared
     * UserWise object.
     */
    private val reward = "reward-$userId"
    private var campaignsLoaded = 0

    /**
     * Besides the accepted API key, the content holds three campaigns. c-event (5 triggers) fires
     * on level_complete with level 5 and carries an event, a message, an offer, a survey and a
     * variable value; c-attribute (1 trigger) and c-region (2 triggers) carry one message each.
     */
    override fun content(): JSONObject = JSONObject().put("api_keys", JSONArray().put(apiKey))
        .put("triggerable_campaigns", JSONArray()
            .put(campaign("c-event", "event_trigger", """{"external_event_id": "level_complete",
                "event_attributes": [{"attribute_name": "level", "operator": "equal", "data_type": "integer", "values": [5]}]}""", 5)
                .put("events", JSONArray().put(JSONObject().put("id", "ev-t").put("name", "Reward hour")))
                .put("messages", JSONArray().put(JSONObject().put("id", "msg-t")))
                .put("offers", JSONArray().put(JSONObject().put("id", "off-t").put("cost", 0.99)))
                .put("surveys", JSONArray().put(JSONObject().put("id", "sur-t")))
                .put("variables", JSONArray().put(JSONObject().put(reward, 50))))
            .put(campaign("c-attribute", "attribute_trigger",
                """{"attribute_name": "vip", "operator": "equal", "data_type": "boolean", "values": [true]}""", 1)
                .put("messages", JSONArray().put(JSONObject().put("id", "msg-a"))))
            .put(campaign("c-region", "region_trigger", """{"region_name": "castle"}""", 2)
                .put("messages", JSONArray().put(JSONObject().put("id", "msg-r")))))

    /**
     * The same count is used for both the total and the session quota.
     */
    private fun campaign(id: String, type: String, logic: String, triggers: Int) = JSONObject().put("id", id)
        .put("trigger", JSONObject().put("type", type).put("logic", JSONObject(logic)).put("quota", JSONObject()
            .put("total_remaining_triggers", triggers).put("session_remaining_triggers", triggers)))

    /**
     * The counter is reset so the wait is for this session's load, not an earlier one.
     */
    private fun startWithCampaigns() {
        campaignsLoaded = 0
        UserWise.campaigns.campaignListener = object : CampaignEventListener {
            override fun onTriggeredCampaignsLoaded() { campaignsLoaded++ }
        }
        startSession()
        idleUntil("the campaigns") { campaignsLoaded == 1 }
    }

    /**
     * Reads the campaigns cached under "triggerable_campaigns_" in the per-user prefs; single
     * fails unless exactly one entry has this id.
     */
    private fun impressionId(campaignId: String): String {
        val cached = JSONArray(prefs("campaigns").getString("triggerable_campaigns_", "[]"))
        return (0 until cached.length()).map { cached.getJSONObject(it) }
            .single { it.getString("id") == campaignId }.getString("campaign_impression_id")
    }

    /**
     * Turns a callback API into a return value. The flag is true when the request failed, as the
     * failing /events call below shows, so assertFalse means it succeeded.
     */
    private fun call(send: ((Boolean) -> Unit) -> Unit): Boolean {
        var failed: Boolean? = null
        send { failed = it }
        idleUntil("the callback") { failed != null }
        return failed!!
    }

    @Test
    fun assignEventPostsWithImpressionIdsAndActivatesTheCampaignsContent() {
        // Defined with 10; the triggered campaign's variables set it to 50.
        val variable = UserWise.variables.defineVariable(IntegerVariable(reward, 10)) as IntegerVariable
        val offers = mutableListOf<String>()
        val surveys = mutableListOf<String>()
        UserWise.offers.offerListener = object : OfferEventListener {
            override fun onOfferAvailable(offer: Offer) { offers.add(offer.id) }
            override fun onOfferUnavailable(offer: Offer) {}
            override fun onOfferImpressionInitialized(offerImpression: OfferImpression) {}
        }
        UserWise.surveys.surveyListener = object : SurveyEventListener {
            override fun onSurveyAvailable(survey: Survey) { surveys.add(survey.id) }
            override fun onSurveyUnavailable(survey: Survey) {}
        }
        startWithCampaigns()

        val event = PlayerEvent("level_complete", listOf(PlayerEventAttribute("level", AttributableDataType.INTEGER, 5)))
        // The level 5 attribute matches the event rule, so c-event fires along with the post.
        assertFalse(call { done -> UserWise.assignEvent(event, done) })

        assertEquals("level_complete", backendUser().events.single().getString("event_id"))
        assertEquals(listOf(impressionId("c-event")), backendUser().triggeredImpressionIds)
        assertEquals(listOf("ev-t"), UserWise.events.getAllActive().map { it.id })
        assertEquals(listOf("msg-t"), UserWise.messages.activeMessages.map { it.id })
        assertEquals(listOf("off-t"), offers)
        assertEquals(listOf("sur-t"), surveys)
        assertEquals(50, variable.value)

        // Marking "/events" as failing makes the next assignEvent report failure through the
        // callback.
        StubBackend.failing.add("/events")
        assertTrue(call { done -> UserWise.assignEvent(PlayerEvent("level_complete"), done) })
    }

    @Test
    fun setAttributesPostsWithImpressionIdsOfTriggeredCampaigns() {
        startWithCampaigns()
        val attributes = listOf(PlayerAttribute("vip", AttributableDataType.BOOLEAN, true),
            PlayerAttribute("coins", AttributableDataType.INTEGER, 3))
        // Only vip matches a campaign; coins is posted with it but fires nothing.
        assertFalse(call { done -> UserWise.setAttributes(attributes, done) })

        assertEquals(setOf("vip", "coins"), backendUser().attributes.keys)
        assertEquals(listOf(impressionId("c-attribute")), backendUser().triggeredImpressionIds)
        assertEquals(listOf("msg-a"), UserWise.messages.activeMessages.map { it.id })
    }

    /**
     * c-region allows 2 triggers, so of three transitions only the first two fire: 2 impression
     * ids and two "msg-r" messages.
     */
    @Test
    fun transitionToRegionTriggersEachCampaignOncePerTransition() {
        startWithCampaigns()
        val castle = Region("castle", listOf(RegionMetadata("floor", AttributableDataType.INTEGER, 2)))
        assertFalse(call { done -> UserWise.transitionToRegion(castle, done) })

        assertEquals("castle", backendUser().region!!.getString("name"))
        assertEquals(listOf(impressionId("c-region")), backendUser().triggeredImpressionIds)
        assertEquals(listOf("msg-r"), UserWise.messages.activeMessages.map { it.id })

        call { done -> UserWise.transitionToRegion(castle, done) }
        call { done -> UserWise.transitionToRegion(castle, done) }
        assertEquals(2, backendUser().triggeredImpressionIds.size)
        assertEquals(listOf("msg-r", "msg-r"), UserWise.messages.activeMessages.map { it.id })
    }

    /**
     * The first user's campaigns are cached, then another user's session starts and stops. Back on
     * the first user, the campaign load fails, yet setAttributes still posts the impression id
     * cached earlier. startWithCampaigns expects the loaded callback even after that failure.
     */
    @Test
    fun campaignsAreCachedAndComeFromTheCacheWhenTheLoadFails() {
        val firstUser = userId
        startWithCampaigns()
        val cachedImpressionId = impressionId("c-attribute")
        UserWise.onStop()

        userId = "other-$firstUser"
        UserWise.userId = userId
        startWithCampaigns()
        UserWise.onStop()

        userId = firstUser
        UserWise.userId = userId
        StubBackend.failing.add("/triggerable_campaigns")
        startWithCampaigns()
        call { done -> UserWise.setAttributes(listOf(PlayerAttribute("vip", AttributableDataType.BOOLEAN, true)), done) }
        assertEquals(listOf(cachedImpressionId), backendUser().triggeredImpressionIds)
    }
}
