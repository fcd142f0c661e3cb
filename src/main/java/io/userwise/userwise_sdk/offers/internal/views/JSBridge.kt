/*
 * Receives string messages posted by page JavaScript and forwards the three known ones to an
 * OfferWebViewListener; null and any other text are dropped.
 */
package io.userwise.userwise_sdk.offers.internal.views

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import io.userwise.userwise_sdk.internal.utils.Logger

internal class JSBridge(
    private val webViewListener: OfferWebViewListener
) {

    @JavascriptInterface
    fun postMessage(msg: String?) {
        if (msg == null) return

        Logger.log("Received JS message over bridge: $msg", true)

        // JavascriptInterface calls arrive on a WebView background thread, so the listener calls
        // are posted to the main looper, where view and dialog work has to run.
        Handler(Looper.getMainLooper()).post {
            when (msg) {
                "offer_loaded" -> {
                    webViewListener.onOfferLoaded()
                }

                "offer_accepted" -> {
                    webViewListener.onOfferAccepted()
                }

                "offer_dismissed" -> {
                    webViewListener.onOfferDismissed()
                }
            }
        }
    }
}
