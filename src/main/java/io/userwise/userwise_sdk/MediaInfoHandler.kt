/*
 * Callback for a media info lookup; both methods default to doing nothing, so implementers
 * override only what they need.
 */
package io.userwise.userwise_sdk

import java.io.IOException
import java.security.NoSuchAlgorithmException

interface MediaInfoHandler {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun onSuccess(mediaInfo: MediaInfo) {}
    fun onError() {}
}
