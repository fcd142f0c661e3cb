/*
 * Named region with metadata entries, serialized together as one JSON object.
 */
package io.userwise.userwise_sdk

import org.json.JSONObject

data class Region (
    val name: String,
    val metadata: List<RegionMetadata> = emptyList()
) {

    /**
     * metadata becomes a JSON array of each entry's object, empty when no metadata was given.
     */
    fun toJSONObject(): JSONObject {
        return JSONObject(mapOf(
            "name" to name,
            "metadata" to metadata.map { it.toJSONObject() }
        ))
    }
}
