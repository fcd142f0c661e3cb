/*
 * Shows an offer page in a full-screen, transparent dialog, and the companion Manager allows only
 * one popup at a time. Manager.showOffer creates an OfferPopup and calls show. show builds a
 * WebView that loads offerUrl and a dialog that holds it. The dialog only becomes visible when the
 * WebView client reports a successful page load. Page messages arrive through JSBridge: a load
 * moves the impression to VIEWED, and accept or dismiss hands it to UserWise.offers.
 * Manager.hideOffer destroys the WebView, dismisses the dialog and clears the slot so that another
 * offer can be shown.
 */
package io.userwise.userwise_sdk.offers.internal.views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView

import io.userwise.userwise_sdk.R
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.internal.views.WebViewClient
import io.userwise.userwise_sdk.offers.OfferImpression
import io.userwise.userwise_sdk.offers.OfferImpressionState

internal class OfferPopup(
    private val context: Context,
    val offerImpression: OfferImpression,
    val offerUrl: String
) {
    /**
     * Both dialog and webView are set in show and stay null before it; hide uses safe calls on
     * them.
     */
    private var dialog: Dialog? = null
    private var webView: WebView? = null
    private val webViewHandler = OfferWebViewHandler(this)

    /**
     * The WebView is built first so it can be the dialog's content; the dialog is not shown here
     * but later, from didPageLoadSuccessfully.
     */
    fun show() {
        val webView = buildWebView().also { this.webView = it }

        buildDialog().apply {
            this@OfferPopup.dialog = this
            setContentView(webView)
        }
    }

    fun hide() {
        Logger.log("Hiding dialog")
        this.webView?.destroy()
        this.dialog?.dismiss()
    }

    private fun buildWebView(): WebView {
        return WebView(context).apply {
            val handler = OfferWebViewHandler(this@OfferPopup)
            webViewClient = WebViewClient(handler)
            setBackgroundColor(Color.TRANSPARENT)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            settings.javaScriptEnabled = true
            // Messages posted from the page are routed through the popup's own handler
            addJavascriptInterface(JSBridge(webViewHandler), "UserWiseAndroidBridge")
            // The URL is loaded only after the client and the bridge are attached, so callbacks
            // from this first load reach the handlers.
            loadUrl(offerUrl)
        }
    }

    private fun buildDialog(): Dialog {
        return Dialog(context, R.style.UserWise_OfferPopupTheme).apply {
            // Closing the dialog with back or an outside tap releases the popup as hideOffer does.
            setOnCancelListener { Manager.hideOffer() }
            // A transparent window background with no dimming leaves only the page's own content
            // drawn over the app.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }
    }


    internal class OfferWebViewHandler(private val offerPopup: OfferPopup) :
        OfferWebViewListener {
        private val offerImpression = offerPopup.offerImpression

        /**
         * This is the only place the dialog is shown; didPageLoadFail does nothing, so on a failed
         * load Manager keeps holding the popup until hideOffer is called.
         */
        override fun didPageLoadSuccessfully() {
            offerPopup.dialog?.show()
        }

        override fun didPageLoadFail() {

        }

        override fun onOfferLoading() {

        }

        override fun onOfferLoaded() {
            offerImpression.updateState(OfferImpressionState.VIEWED)
        }

        override fun onOfferAccepted() {
            UserWise.offers.acceptOffer(offerImpression)
        }

        override fun onOfferDismissed() {
            UserWise.offers.dismissOffer(offerImpression)
        }
    }

    companion object Manager {
        /**
         * This is non-null from showOffer until hideOffer, and this single slot is what limits the
         * app to one offer popup at a time.
         */
        private var offerPopup: OfferPopup? = null

        /**
         * This returns null and changes nothing while a popup is held; for example, a second call
         * before hideOffer gets null and the first offer stays up.
         */
        fun showOffer(
            context: Context,
            offerImpression: OfferImpression,
            offerUrl: String
        ): OfferPopup? {
            if (isAnOfferDisplayed()) {
                return null
            }

            offerPopup = OfferPopup(
                context,
                offerImpression,
                offerUrl
            ).also { it.show() }

            return offerPopup
        }

        /**
         * With no popup held, this only sets the slot to null again.
         */
        fun hideOffer() {
            offerPopup?.hide()
            offerPopup = null
        }

        fun isAnOfferDisplayed(): Boolean = offerPopup != null
    }
}
