/*
 * The served content has three game events: active (past start), soon (starts in 4 s, ends in 6 s)
 * and later (far future). It has two messages, active and soon. The first test checks the active
 * and upcoming lists, the cache in shared preferences, the start and end of soon, a single
 * fallback to the cache when loads fail, and that an event added as upcoming still starts while
 * fetches fail. The second test checks that messages are initialized, viewed, scheduled and served
 * from the cache.
 */
package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.events.GameEvent
import io.userwise.userwise_sdk.events.GameEventsListener
import io.userwise.userwise_sdk.messages.Message
import io.userwise.userwise_sdk.messages.MessageEventListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.backend.StubBackend

/** Game events and messages: loaded, scheduled, cached. */
class ScheduledContentTest : SdkTest() {
    private val heard = mutableListOf<String>()

    override fun content(): JSONObject {
        // org.json's put with a null value removes the key, so items without end get no end_at at
        // all.
        fun item(id: String, start: String, end: String? = null) =
            JSONObject().put("id", id).put("start_at", start).put("start_at_tz", "utc").put("end_at", end).put("end_at_tz", "utc")
        return JSONObject().put("api_keys", JSONArray().put(apiKey))
            .put("game_events", JSONArray().put(item("active", "2020-01-01T00:00:00Z"))
                .put(item("soon", inSeconds(4), inSeconds(6))).put(item("later", "2098-01-01T00:00:00Z")))
            .put("messages", JSONArray().put(item("active", "2020-01-01T00:00:00Z")).put(item("soon", inSeconds(4), inSeconds(6))))
    }

    @Test
    fun gameEventsLoadBecomeActiveAtStartEndAndFallBackToTheCache() {
        UserWise.events.eventsListener = object : GameEventsListener {
            override fun onEventsLoaded(fromCache: Boolean) { heard.add("loaded:$fromCache") }
            override fun onEventActive(gameEvent: GameEvent) { heard.add("active:${gameEvent.id}") }
            override fun onEventInactive(gameEvent: GameEvent) { heard.add("inactive:${gameEvent.id}") }
        }
        startSession()
        idleUntil("the events") { "loaded:false" in heard }
        assertEquals(listOf("active"), UserWise.events.getAllActive().map { it.id })
        // Upcoming items are listed in the order soon, later.
        assertEquals(listOf("soon", "later"), UserWise.events.getAllUpcoming().map { it.id })
        // The events preferences hold the active events as a JSON array under active_events_.
        assertTrue(JSONArray(prefs("events").getString("active_events_", "[]")).toString().contains("\"active\""))

        idleUntil("the start") { "active:soon" in heard }
        // Starting soon makes a request whose path ends in /campaign_events/soon.
        assertTrue(StubBackend.requests.any { it.endsWith("/campaign_events/soon") })
        assertEquals(listOf("active", "soon"), UserWise.events.getAllActive().map { it.id })
        assertEquals("soon", UserWise.events.getEventById("soon")!!.id)
        assertEquals(listOf("later"), UserWise.events.getAllUpcoming().map { it.id })
        idleUntil("the end") { "inactive:soon" in heard }
        assertEquals(listOf("active"), UserWise.events.getAllActive().map { it.id })

        StubBackend.failing.add("/campaign_events/")
        UserWise.events.loadGameEventsFromAPI()
        // The first failed load falls back to the cache and reports fromCache true.
        idleUntil("the cache") { "loaded:true" in heard }
        UserWise.events.loadGameEventsFromAPI()
        // The third request is the session's first load plus the two reloads.
        idleUntil("the second failure") { StubBackend.requests.count { it.endsWith("/campaign_events/") } == 3 }
        // The second failure does not report the cache again.
        assertEquals(1, heard.count { it == "loaded:true" })

        // A past start with no end.
        UserWise.events.addGameEventAsUpcoming(GameEvent.fromJSONObject(JSONObject().put("id", "offline").put("start_at", "2020-01-01T00:00:00Z"))!!)
        // The added event starts even though campaign_events requests are still failing.
        idleUntil("the start while the fetch fails") { "active:offline" in heard }
    }

    @Test
    fun messagesLoadAreInitializedViewedScheduledAndCached() {
        UserWise.messages.messageListener = object : MessageEventListener {
            override fun onMessageAvailable(message: Message) { heard.add("available:${message.id}") }
            override fun onMessageUnavailable(message: Message) { heard.add("unavailable:${message.id}") }
            override fun onMessagesLoaded(fromCache: Boolean) { heard.add("loaded:$fromCache") }
        }
        startSession()
        idleUntil("the message") { "available:active" in heard }
        // Once active is available, the back end records it as initialized.
        assertEquals("initialized", backendUser().messageStates["active"])
        assertTrue(prefs("messages").getString("upcoming_messages_", "")!!.contains("\"soon\""))

        val message = UserWise.messages.activeMessages.single()
        UserWise.messages.setMessageAsViewed(message)
        // A viewed message leaves activeMessages at once, before the back end confirms.
        assertFalse(UserWise.messages.activeMessages.contains(message))
        idleUntil("the viewed state") { backendUser().messageStates["active"] == "viewed" }

        idleUntil("the start") { "available:soon" in heard }
        idleUntil("the end") { "unavailable:soon" in heard }
        // active was viewed and soon has ended, so nothing remains.
        assertTrue(UserWise.messages.activeMessages.isEmpty())

        StubBackend.failing.add("/messages/")
        UserWise.messages.loadMessages()
        idleUntil("the cache") { "loaded:true" in heard }
        // The cache still serves active even though it was viewed.
        assertEquals("active", UserWise.messages.activeMessages.first().id)
    }
}
