/*
 * Named, typed player attribute that serializes to a JSON object.
 */
package io.userwise.userwise_sdk

import org.json.JSONObject

data class PlayerAttribute (
    override val name: String,
    override val dataType: AttributableDataType,
    override val value: Any
) : Attributable {

    /**
     * Emits keys name, value and data_type, where data_type is the raw string, e.g. INTEGER
     * becomes "integer".
     */
    fun toJSONObject(): JSONObject {
        return JSONObject(mapOf(
            "name" to name,
            "value" to value,
            "data_type" to dataType.rawValue,
        ));
    }
}
