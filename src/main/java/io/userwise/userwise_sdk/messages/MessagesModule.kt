/*
 * Keeps the in-memory lists of campaign messages (active, upcoming, viewed), fills them from the
 * API or, when that fails, from a per-user SharedPreferences cache, and writes the active and
 * upcoming lists back to that cache. A state listener registered in init drives the cycle: session
 * initialization triggers loadMessages, a start without a session resets every list and the cache
 * flag, and stop commits the cache. Each message added as active is reported to the API as
 * initialized and then announced to messageListener. Messages with an end time, and upcoming ones
 * with a start time, are handed to the schedulable content controller.
 */
package io.userwise.userwise_sdk.messages

import android.content.Context
import android.content.SharedPreferences
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.utils.Logger
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class MessagesModule (val userWise: UserWise, sessionData: SessionData) : Module {
    var messageListener: MessageEventListener? = null
    private val apiRequestor = APIRequestor(sessionData)

    /**
     * Set when the cache is read, so a failed load falls back to the cache at most once until
     * onStart resets it for a new session.
     */
    private var hasCacheBeenLoaded = false

    override fun getModuleName(): String {
        return "MessagesModule"
    }

    //region Messages

    // Active Messages

    var activeMessages = CopyOnWriteArrayList<Message>()
    /**
     * Filled only by setMessageAsViewed. commitToCache never writes this list, so it lives only in
     * memory.
     */
    private var viewedMessages = CopyOnWriteArrayList<Message>()

    // Upcoming Messages

    var upcomingMessages = CopyOnWriteArrayList<Message>()

    // Managing Messages

    fun setMessageAsViewed(message: Message) {
        // The request is not awaited. The message leaves activeMessages at once, and a failed
        // request is only logged.
        apiRequestor.setCampaignMessageAsViewed(message) { response ->
            if (response.isError) {
                Logger.log("Failed to set message ${message.id} as viewed", true)
            }
        }

        activeMessages.remove(message)
        viewedMessages.add(message)
    }

    //endregion

    init {
        userWise.addStateListener(object  : UserWiseStateListener {
            override fun onSessionInitialized(sessionId: String) {
                loadMessages()
            }

            override fun onStart(isSessionInitialized: Boolean) {
                if (!isSessionInitialized) {
                    hasCacheBeenLoaded = false

                    // New list objects are assigned rather than cleared, so code still holding an
                    // earlier list keeps its old contents.
                    activeMessages = CopyOnWriteArrayList<Message>()
                    upcomingMessages = CopyOnWriteArrayList<Message>()
                    viewedMessages = CopyOnWriteArrayList<Message>()
                }
            }

            override fun onStop() {
                commitToCache()
            }
        })
    }

    //region, Remote

    internal fun loadMessages() {
        // A successful response appends to the existing lists without clearing them first.
        apiRequestor.getCampaignMessages { response ->
            if (response.isError || response.data == null) {
                // On an error or missing data, the in-memory lists stay as they are unless the
                // cache has not been read yet.
                if (!hasCacheBeenLoaded) {
                    setMessagesFromCache()
                }
                return@getCampaignMessages
            }

            // A missing "active" or "upcoming" key is treated as an empty array.
            val activeMessages = parseMessageFromJSON(response.data.optJSONArray("active") ?: JSONArray())
            for (message in activeMessages) {
                addMessageAsActive(message)
            }

            val upcomingMessages = parseMessageFromJSON(response.data.optJSONArray("upcoming") ?: JSONArray())
            for (message in upcomingMessages) {
                addMessageAsUpcoming(message)
            }

            // false marks data from the server, while setMessagesFromCache passes true.
            messageListener?.onMessagesLoaded(false)
            // Saved right away so that a later failed load can fall back to this data.
            commitToCache()
        }
    }

    private fun setMessagesFromCache() {
        hasCacheBeenLoaded = true

        val sharedPrefs = getSharedPrefs()

        // A missing key, or null prefs when there is no context, yields "[]". An empty cache still
        // notifies the listener. The key names must match those written in commitToCache.
        val messagesJSONArray = JSONArray(sharedPrefs?.getString("active_messages_", null) ?: "[]")
        val activeMessages = parseMessageFromJSON(messagesJSONArray)
        for (message in activeMessages) {
            addMessageAsActive(message)
        }

        val upcomingMessagesJSONArray = JSONArray(sharedPrefs?.getString("upcoming_messages_", null) ?: "[]")
        val upcomingMessages = parseMessageFromJSON(upcomingMessagesJSONArray)
        for (message in upcomingMessages) {
            addMessageAsUpcoming(message)
        }

        messageListener?.onMessagesLoaded(true)
    }

    /**
     * Entries for which Message.fromJSONObject returns null are skipped. getJSONObject throws if
     * an element is not an object.
     */
    private fun parseMessageFromJSON(array: JSONArray): CopyOnWriteArrayList<Message> {
        val messages = CopyOnWriteArrayList<Message>()

        for (i in 0 until array.length()) {
            val messageJSONObject = array.getJSONObject(i)

            val message = Message.fromJSONObject(messageJSONObject)
            if (message == null) {
                continue
            }

            messages.add(message)
        }

        return messages
    }

    // Moving Upcoming to Active

    internal fun setUpcomingMessageAsActive(message: Message) {
        removeMessageFromUpcoming(message)
        addMessageAsActive(message)
    }

    // Active

    internal fun addMessageAsActive(message: Message) {
        if (message.endAtTime != null) {
            userWise.schedulableContentController.addEndingSchedulable(message)
        }

        activeMessages.add(message)
        // This runs for messages from the server, the cache and the upcoming list alike.
        setMessageAsInitialized(message)
    }

    internal fun removeMessageFromActive(message: Message) {
        // The listener is told only when the message was present, so removing it again produces no
        // event.
        if (activeMessages.contains(message)) {
            activeMessages.remove(message)
            messageListener?.onMessageUnavailable(message)
        }
    }

    // Upcoming

    internal fun addMessageAsUpcoming(message: Message) {
            // A message with no start time is neither listed nor scheduled.
            if (message.startAtTime == null) {
                return
            }

            upcomingMessages.add(message)
            userWise.schedulableContentController.addUpcomingSchedulable(message)
    }

    internal fun removeMessageFromUpcoming(message: Message) {
        if (upcomingMessages.contains(message)) {
            upcomingMessages.remove(message)
        }
    }

    // Others

    private fun setMessageAsInitialized(message: Message) {
        // onMessageAvailable fires in the callback after the request completes, whether it
        // succeeded or failed.
        apiRequestor.setCampaignMessageAsInitialized(message) { response ->
            if (response.isError) {
                Logger.log("Failed to set message ${message.id} as initialized", true)
            }

            messageListener?.onMessageAvailable(message)
        }
    }

    //endregion

    //region Cache

    internal fun commitToCache() {
        // With no context the call returns without writing anything. apply() below saves
        // asynchronously.
        val sharedPrefs = getSharedPrefs() ?: return

        with(sharedPrefs.edit()) {
            val activeMessageJSONObjects =  CopyOnWriteArrayList<JSONObject>()
            for(message in activeMessages) {
                activeMessageJSONObjects.add(message.toJSONObject())
            }
            putString("active_messages_", JSONArray(activeMessageJSONObjects).toString())

            val upcomingMessageJSONObjects =  CopyOnWriteArrayList<JSONObject>()
            for(message in upcomingMessages) {
                upcomingMessageJSONObjects.add(message.toJSONObject())
            }
            putString("upcoming_messages_", JSONArray(upcomingMessageJSONObjects).toString())

            apply()
        }
    }

    private fun getSharedPrefs() : SharedPreferences? {
        val context = userWise.context

        // The file name includes userId, so each user gets a separate cache. The method returns
        // null when userWise.context is null.
        return context?.getSharedPreferences(
            "userwise_messages_${userWise.userId}",
            Context.MODE_PRIVATE
        )
    }

    //endregion
}
