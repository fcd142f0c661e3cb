/*
 * The served content has two offers: starter, already started, and soon, which starts 4 s from now
 * in UTC. startWithOffers records each listener callback as a string in heard and collects
 * impressions. The helpers create impressions, open the popup and use reflection to reach the
 * private fields of OfferPopup's static offerPopup instance. The first test walks impression
 * creation and failure, popup display, and the viewed, accepted and dismissed states on the back
 * end, then closes a popup by cancelling its dialog. The second test makes offer loads fail and
 * expects the cached offers.
 */
package io.userwise.userwise_sdk

import android.app.Dialog
import android.webkit.WebView
import io.userwise.userwise_sdk.offers.Offer
import io.userwise.userwise_sdk.offers.OfferEventListener
import io.userwise.userwise_sdk.offers.OfferImpression
import io.userwise.userwise_sdk.offers.OfferImpressionState
import io.userwise.userwise_sdk.offers.internal.views.JSBridge
import io.userwise.userwise_sdk.offers.internal.views.OfferPopup
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend

/** Offers and the offer popup. */
class OffersTest : SdkTest() {
    private val heard = mutableListOf<String>()
    private val impressions = mutableListOf<OfferImpression>()

    /**
     * starter has a fixed past start, so it is available at load. soon uses inSeconds(4), so it
     * becomes available while the test runs.
     */
    override fun content(): JSONObject = JSONObject().put("api_keys", JSONArray().put(apiKey)).put("offers", JSONArray()
        .put(JSONObject().put("id", "starter").put("name", "Starter pack").put("cost", 1.99).put("start_at", "2020-01-01T00:00:00Z"))
        .put(JSONObject().put("id", "soon").put("cost", 0.99).put("start_at", inSeconds(4)).put("start_at_tz", "utc")))

    private fun startWithOffers() {
        UserWise.offers.offerListener = object : OfferEventListener {
            override fun onOfferAvailable(offer: Offer) { heard.add("available:${offer.id}") }
            override fun onOfferUnavailable(offer: Offer) { heard.add("unavailable:${offer.id}") }
            override fun onOffersLoaded(fromCache: Boolean) { heard.add("loaded:$fromCache") }
            override fun onOfferImpressionInitialized(offerImpression: OfferImpression) { impressions.add(offerImpression) }
            override fun onOfferImpressionInitializationFailed(offerId: String) { heard.add("failed:$offerId") }
            override fun onOfferAccepted(offerImpression: OfferImpression) { heard.add("accepted:${offerImpression.id}") }
            override fun onOfferDismissed(offerImpression: OfferImpression) { heard.add("dismissed:${offerImpression.id}") }
        }
        startSession()
        // loaded:false marks the API load as distinct from a cache load.
        idleUntil("the offers") { "loaded:false" in heard }
    }

    private fun impression(offer: Offer): OfferImpression {
        UserWise.offers.initializeOfferImpression(offer)
        idleUntil("the impression") { impressions.any { it.offer == offer } }
        // This assumes the newest impression heard is the one for this offer.
        return impressions.last()
    }

    private fun popupField(name: String): Any? {
        // get(null) reads the static offerPopup field, and the second lookup reads the named
        // instance field from that object.
        val popup = OfferPopup::class.java.getDeclaredField("offerPopup").apply { isAccessible = true }.get(null)
        return OfferPopup::class.java.getDeclaredField(name).apply { isAccessible = true }.get(popup)
    }

    private fun showPopup(impression: OfferImpression): WebView {
        UserWise.offers.showOffer(impression)
        idleUntil("the popup") { UserWise.offers.isAnOfferActive }
        return popupField("webView") as WebView
    }

    private fun bridge(webView: WebView) = shadowOf(webView).getJavascriptInterface("UserWiseAndroidBridge") as JSBridge

    /**
     * Counts the back-end requests for an offer impression's entry URL.
     */
    private fun entryLinkRequests() = StubBackend.requests.count { it.contains("/offer_impressions/entry_url") }

    @Test
    fun offersLoadAndTheirImpressionsArePopUpAcceptedAndDismissed() {
        startWithOffers()
        // At load only starter is available, and soon has not started yet.
        assertEquals(listOf("available:starter"), heard.filter { it.startsWith("available") })
        idleUntil("the upcoming offer's start") { "available:soon" in heard }

        val offer = Offer.fromJSONObject(JSONObject().put("id", "starter"))!!
        val accepted = impression(offer)
        assertEquals(OfferImpressionState.INITIALIZED, accepted.state)
        assertEquals("initialized", backendUser().offerImpressionStates[accepted.id])
        // An id with no matching offer makes onOfferImpressionInitializationFailed report that id.
        UserWise.offers.initializeOfferImpression(offer.copy(id = "unknown"))
        idleUntil("the failure") { "failed:unknown" in heard }

        val webView = showPopup(accepted)
        assertEquals("http://staging.vendor.example/offers/${accepted.id}", shadowOf(webView).lastLoadedUrl)
        val dialog = popupField("dialog") as Dialog
        // The dialog stays hidden until onPageFinished fires for the URL the popup loaded.
        assertFalse(dialog.isShowing)
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue(dialog.isShowing)

        val dismissed = impression(offer)
        UserWise.offers.showOffer(dismissed)
        // From here until just before the next showPopup, a survey is marked as running. The
        // showOffer calls in that window are checked only through the entry-link counts.
        UserWise.surveys.isTakingSurvey = true
        // offer_loaded moves the shown impression to viewed on the back end.
        bridge(webView).postMessage("offer_loaded")
        idleUntil("the viewed state") { backendUser().offerImpressionStates[accepted.id] == "viewed" }
        assertEquals(1, entryLinkRequests())

        // offer_accepted marks the impression accepted, notifies the listener, hides the dialog
        // and leaves no offer active.
        bridge(webView).postMessage("offer_accepted")
        idleUntil("the accepted state") { backendUser().offerImpressionStates[accepted.id] == "accepted" }
        assertTrue("accepted:${accepted.id}" in heard)
        assertFalse(dialog.isShowing)
        assertFalse(UserWise.offers.isAnOfferActive)
        UserWise.offers.showOffer(dismissed)
        UserWise.surveys.isTakingSurvey = false

        val otherWebView = showPopup(dismissed)
        assertEquals(2, entryLinkRequests())
        // A finished page on another host, or about:blank, does not reveal the dialog. Only the
        // loaded offer URL does.
        shadowOf(otherWebView).webViewClient.onPageFinished(otherWebView, "http://elsewhere.example/offers/${dismissed.id}")
        shadowOf(otherWebView).webViewClient.onPageFinished(otherWebView, "about:blank")
        assertFalse((popupField("dialog") as Dialog).isShowing)
        // offer_dismissed marks the impression dismissed and clears isAnOfferActive.
        bridge(otherWebView).postMessage("offer_dismissed")
        idleUntil("the dismissed state") { backendUser().offerImpressionStates[dismissed.id] == "dismissed" }
        assertTrue("dismissed:${dismissed.id}" in heard)
        assertFalse(UserWise.offers.isAnOfferActive)

        val backedOut = showPopup(dismissed)
        shadowOf(backedOut).webViewClient.onPageFinished(backedOut, shadowOf(backedOut).lastLoadedUrl)
        (popupField("dialog") as Dialog).cancel()
        // Cancelling the dialog also ends the active offer.
        idleUntil("the popup closed with back") { !UserWise.offers.isAnOfferActive }
    }

    @Test
    fun offersComeFromTheCacheWhenTheLoadFails() {
        startWithOffers()
        // Offer requests now fail, so the reload must fall back to the cache.
        StubBackend.failing.add("/offers/")
        // Cleared so that heard.first() comes from the reload alone.
        heard.clear()
        UserWise.offers.loadOffers()
        idleUntil("the cached offers") { "loaded:true" in heard }
        // The cached starter is reported available before anything else is heard.
        assertEquals("available:starter", heard.first())
    }
}
