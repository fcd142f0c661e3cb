package io.userwise.userwise_sdk.internal.api

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import io.userwise.userwise_sdk.UserWise

/**
 * The app's one Volley request queue, made from UserWise.context's application context when first
 * needed.
 */
internal object RequestManager {
    private var requestQueue: RequestQueue? = null

    fun getRequestQueue(): RequestQueue {
        return requestQueue ?: Volley.newRequestQueue(UserWise.context!!.applicationContext)
            .also { requestQueue = it }
    }
}
