/*
 * Each type pairs a request result with Volley's error, and isError checks only the error.
 */
package io.userwise.userwise_sdk.internal.api

import com.android.volley.VolleyError
import org.json.JSONArray
import org.json.JSONObject

/**
 * A request's outcome: the parsed data, or Volley's error.
 */
internal data class JSONObjectResponse(val data: JSONObject?, val error: VolleyError?) {
    /**
     * This is true whenever an error is present, even if data is also non-null.
     */
    val isError: Boolean get() = error != null
}

internal data class JSONArrayResponse(val data: JSONArray?, val error: VolleyError?) {
    val isError: Boolean get() = error != null
}

internal data class InputStreamResponse(val data: ByteArray?, val error: VolleyError?) {
    val isError: Boolean get() = error != null
}
