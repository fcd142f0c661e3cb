/*
 * Pairs an event id with its attributes and serializes both into one JSON object.
 */
package io.userwise.userwise_sdk

import org.json.JSONObject

data class PlayerEvent(
    val event_id: String,
    val attributes: List<PlayerEventAttribute> = emptyList()
) {
    /**
     * attributes becomes a JSON array of each attribute's object; an empty list gives an empty
     * array.
     */
    fun toJSONObject(): JSONObject {
        return JSONObject(mapOf(
            "event_id" to event_id,
            "attributes" to attributes.map { it.toJSONObject() }
        ))
    }
}
