/*
 * Volley request that delivers raw response bytes to a listener and records the response headers.
 * Errors with a 301, 302 or 303 status and a non-empty Location header are retried as a new
 * request of the same method with the same listeners, so the caller only sees the outcome of the
 * final hop.
 */
package io.userwise.userwise_sdk.internal.api

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser

/**
 * Request for fetching binary data.
 */
open class InputStreamVolleyRequest(
    method: Int,
    url: String,
    listener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener
) : Request<ByteArray>(method, url, errorListener) {
    private val mListener: Response.Listener<ByteArray>
    private val mErrorListener: Response.ErrorListener
    /**
     * Set in parseNetworkResponse, and null until a response has been parsed.
     */
    var responseHeaders: Map<String, String>? = null
    override fun deliverResponse(response: ByteArray) {
        mListener.onResponse(response)
    }

    /**
     * Handles the delivery of errors.
     * 301, 302 and 303 responses with a Location header are followed with a new request.
     */
    override fun deliverError(error: VolleyError) {
        val statusCode =
                if (error.networkResponse != null) error.networkResponse.statusCode else null

        if (statusCode != null && statusCode == 303
                || statusCode != null && statusCode == 302
                || statusCode != null && statusCode == 301) {
          val redirectUrl = error.networkResponse.headers?.get("Location")

          if (redirectUrl != null && redirectUrl.length > 0) {
            // The new request goes on the queue from RequestManager.getRequestQueue(), and this
            // request's own error is not reported.
            val redirectRequest = InputStreamVolleyRequest(method, redirectUrl, mListener, mErrorListener)
            RequestManager.getRequestQueue().add(redirectRequest)
          } else {
            mErrorListener.onErrorResponse(error)
          }
        } else {
            mErrorListener.onErrorResponse(error)
        }
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        responseHeaders = response.headers
        // Volley's HttpHeaderParser derives the cache entry from the response headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }

    init {
        this.mListener = listener
        this.mErrorListener = errorListener
    }
}
