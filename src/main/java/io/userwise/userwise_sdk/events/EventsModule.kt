/*
 * Keeps in-memory lists of active and upcoming game events for the current user. It fills them
 * from the API once a session is initialized and falls back to a per-user SharedPreferences cache
 * when that request fails. Loaded events go through addGameEventAsActive and
 * addGameEventAsUpcoming, which register them with the schedulable content controller; later
 * GameEvent triggers call back here to promote upcoming events to active or to drop active ones.
 * The lists are written to the cache after each load and on stop, and a fresh start clears them. A
 * GameEventsListener is told about loads, activations and deactivations.
 */
package io.userwise.userwise_sdk.events

import android.content.Context
import android.content.SharedPreferences
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import org.json.JSONArray

/**
 * Keys for the two JSON arrays stored inside the preferences file, whose own name is
 * sharedPrefsCacheKey followed by the user id, so each user id gets a separate cache.
 */
private const val activesKey = "active_events_"
private const val upcomingKey = "upcoming_events_"
private const val sharedPrefsCacheKey = "userwise_events_"

class EventsModule(
    val userWise: UserWise,
    sessionData: SessionData
) : Module {
    /**
     * Adds never check for an existing entry, so the same event can appear more than once in
     * either list.
     */
    private var activeEvents = mutableListOf<GameEvent>()
    private var upcomingEvents = mutableListOf<GameEvent>()

    private val apiRequestor = APIRequestor(sessionData)

    /**
     * Set once the cache has been read into the lists, so a later failed API request does not
     * append the cached events a second time; cleared again on a fresh start.
     */
    private var hasCacheBeenLoaded = false

    var eventsListener: GameEventsListener? = null

    init {
        userWise.addStateListener(object : UserWiseStateListener {
            override fun onStart(isSessionInitialized: Boolean) {
                // A start within a session keeps the loaded lists. A fresh start clears them and
                // allows the cache to be read again.
                if (!isSessionInitialized) {
                    hasCacheBeenLoaded = false
                    activeEvents = mutableListOf()
                    upcomingEvents = mutableListOf()
                }
            }

            override fun onSessionInitialized(sessionId: String) {
                loadGameEventsFromAPI()
            }

            override fun onStop() {
                commitToCache()
            }
        })
    }

    /**
     * Returns the backing list itself, so later adds and removals are visible through the returned
     * reference.
     */
    fun getAllActive(): List<GameEvent> {
        return activeEvents
    }

    fun getAllUpcoming(): List<GameEvent> {
        return upcomingEvents
    }

    /**
     * Active events are searched before upcoming ones, and within a list the last match wins, so
     * an event added twice as active returns the later copy.
     */
    fun getEventById(id: String): GameEvent? {
        return activeEvents.lastOrNull { it.id == id } ?: upcomingEvents.lastOrNull { it.id == id }
    }

    /**
     * On success the parsed events are appended to the current lists, the listener is told
     * fromCache is false, and the lists are cached. On failure the cache is read only if it has
     * not been read yet; otherwise nothing changes and no listener call is made.
     */
    internal fun loadGameEventsFromAPI() {
        apiRequestor.getGameEvents { response ->
            val responseData = response.data

            if (response.isError || responseData == null) {
                // Failed request auto loads from the cache:
                if (!hasCacheBeenLoaded) {
                    setGameEventsFromCache()
                }
                return@getGameEvents
            }

            // Find everything active
            val activesJSONArray = responseData.optJSONArray("active") ?: JSONArray()
            // A missing "active" key yields an empty array, so nothing is added but the listener
            // is still notified and the cache still rewritten.
            val allActiveFromAPI = parseGameEventFromJSON(activesJSONArray)
            for (gameEvent in allActiveFromAPI) {
                addGameEventAsActive(gameEvent)
            }

            val upcomingJSONArray = responseData.optJSONArray("upcoming") ?: JSONArray()
            val allUpcomingFromAPI = parseGameEventFromJSON(upcomingJSONArray)
            // Upcoming events without a start time are dropped inside addGameEventAsUpcoming.
            for (gameEvent in allUpcomingFromAPI) {
                addGameEventAsUpcoming(gameEvent)
            }

            // Notify the listener that active and upcoming events have loaded
            eventsListener?.onEventsLoaded(false)

            // All new events are committed to the cache
            commitToCache()
        }
    }

    private fun setGameEventsFromCache() {
        // Set before reading, so even an empty or missing cache counts as loaded.
        hasCacheBeenLoaded = true

        val preferences = getSharedPrefs()
        // No context or no stored key both fall back to "[]", adding nothing while still reporting
        // fromCache as true.
        val activesJSONArray = JSONArray(preferences?.getString(activesKey, null) ?: "[]")
        val allActiveFromCache = parseGameEventFromJSON(activesJSONArray)
        for (gameEvent in allActiveFromCache) {
            addGameEventAsActive(gameEvent)
        }

        val upcomingJSONArray = JSONArray(preferences?.getString(upcomingKey, null) ?: "[]")
        val allUpcomingFromCache = parseGameEventFromJSON(upcomingJSONArray)
        for (gameEvent in allUpcomingFromCache) {
            addGameEventAsUpcoming(gameEvent)
        }

        eventsListener?.onEventsLoaded(true)

        // All new events are committed to the cache
        commitToCache()
    }

    /**
     * Entries without an "id" are skipped because fromJSONObject returns null for them.
     */
    private fun parseGameEventFromJSON(jsonArray: JSONArray): List<GameEvent> {
        val events = mutableListOf<GameEvent>()
        for (i in 0 until jsonArray.length()) {
            val eventData = jsonArray.getJSONObject(i)
            val gameEvent = GameEvent.fromJSONObject(eventData) ?: continue
            events.add(gameEvent)
        }
        return events
    }

    internal fun setUpcomingGameEventAsActive(gameEvent: GameEvent) {
        // Removal from upcoming is immediate, but activation waits for a fresh fetch. If that
        // fetch fails, the event is activated as it was loaded.
        removeGameEventFromUpcoming(gameEvent)
        addGameEventAsActive(gameEvent, true)
    }

    internal fun addGameEventAsActive(gameEvent: GameEvent, isUpcomingEvent: Boolean = false) {
        // Registers an end schedulable only when the event has an end time, then appends the event
        // and notifies the listener.
        val internalAddHandler = { finalGameEvent: GameEvent ->
            if (finalGameEvent.endAtTime != null) {
                userWise.schedulableContentController.addEndingSchedulable(finalGameEvent)
            }
            activeEvents.add(finalGameEvent)
            eventsListener?.onEventActive(finalGameEvent)
        }

        // The loaders use the default false and add synchronously; only
        // setUpcomingGameEventAsActive passes true and takes the fetch path below.
        if (!isUpcomingEvent) {
            internalAddHandler(gameEvent)
            return
        }

        // Upcoming event needs to be loaded from the API
        apiRequestor.getGameEvent(gameEvent.id) { response ->
            val responseData = response.data

            if (response.isError || responseData == null) {
                internalAddHandler(gameEvent)
                return@getGameEvent
            }

            val loadedGameEvent = GameEvent.fromJSONObject(responseData) ?: return@getGameEvent
            internalAddHandler(loadedGameEvent)
        }
    }

    internal fun removeGameEventFromActive(gameEvent: GameEvent) {
        // The check keeps onEventInactive from firing when nothing was removed; remove takes only
        // the first equal entry, so a duplicate stays listed.
        if (activeEvents.contains(gameEvent)) {
            activeEvents.remove(gameEvent)
            eventsListener?.onEventInactive(gameEvent)
        }
    }

    internal fun addGameEventAsUpcoming(gameEvent: GameEvent) {
        // Without a start time there is nothing to schedule, so the start trigger that moves the
        // event to active could never fire.
        if (gameEvent.startAtTime == null) {
            return
        }

        upcomingEvents.add(gameEvent)
        userWise.schedulableContentController.addUpcomingSchedulable(gameEvent)
    }

    internal fun removeGameEventFromUpcoming(gameEvent: GameEvent) {
        if (upcomingEvents.contains(gameEvent)) {
            upcomingEvents.remove(gameEvent)
        }
    }

    internal fun commitToCache() {
        // Without a context the write is silently skipped; apply stores the change asynchronously.
        val sharedPrefs = getSharedPrefs() ?: return
        val editor = sharedPrefs.edit()
        editor.putString(activesKey, JSONArray(activeEvents.map { it.toJSONObject() }).toString())
        editor.putString(upcomingKey, JSONArray(upcomingEvents.map { it.toJSONObject() }).toString())
        editor.apply()
    }

    private fun getSharedPrefs(): SharedPreferences? {
        // Returns null when UserWise has no context, which makes both cache reads and writes
        // no-ops.
        val context = userWise.context ?: return null
        return context.getSharedPreferences(sharedPrefsCacheKey + userWise.userId, Context.MODE_PRIVATE)
    }

    override fun getModuleName(): String {
        return "EventsModule"
    }
}
