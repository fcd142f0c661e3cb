package io.userwise.userwise_sdk.internal.views

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import io.userwise.userwise_sdk.internal.utils.APIConfiguration
import io.userwise.userwise_sdk.internal.utils.Logger
import java.net.MalformedURLException
import java.net.URL

internal class WebViewClient(private val webViewListener: UserWiseWebViewListener?) : android.webkit.WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Any page whose host is neither API_HOST nor the one other fixed host, or that has no
        // network address at all, is reported as a failed load, never a success.
        val host = try { URL(url).host } catch (e: MalformedURLException) { null }
        if (host != APIConfiguration.API_HOST && host != "app.vendor.example") {
            Logger.log("Forcefully closing web view. Wrong host loaded! $host")
            webViewListener?.didPageLoadFail()
            return
        }
        webViewListener?.didPageLoadSuccessfully()
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // Fires for any HTTP error status, so one failing resource reports the whole load as
        // failed.
        super.onReceivedHttpError(view, request, errorResponse)
        Logger.log("Received an error message from the server.")
        webViewListener?.didPageLoadFail()
    }
}
