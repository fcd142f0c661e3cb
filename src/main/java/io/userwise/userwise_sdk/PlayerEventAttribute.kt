/*
 * Typed attribute attached to a player event, serialized into the event's attributes array.
 */
package io.userwise.userwise_sdk

import org.json.JSONObject

data class PlayerEventAttribute (
    override val name: String,
    override val dataType: AttributableDataType,
    override val value: Any
) : Attributable {

    /**
     * Writes name, value and data_type, with data_type taken from the enum's rawValue, e.g. FLOAT
     * becomes "float".
     */
    fun toJSONObject(): JSONObject {
        return JSONObject(mapOf(
            "name" to name,
            "value" to value,
            "data_type" to dataType.rawValue,
        ))
    }
}
