/*
 * Keeps the current user's active and upcoming offers and moves offer impressions from creation to
 * popup to dismissal or acceptance. An initialized session triggers an API load; on error, the
 * per-user SharedPreferences cache is used instead, but only once until reset. Each successful
 * load, and each stop, writes both lists back to that cache. Offers with a start time go to the
 * schedulable controller as upcoming, and setUpcomingOfferAsActive later moves them into the
 * active list. Showing an offer needs an impression from initializeOfferImpression, then an entry
 * link from the API, then the popup.
 */
package io.userwise.userwise_sdk.offers

import android.content.Context
import android.content.SharedPreferences
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.api.JSONObjectResponse
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.offers.internal.views.OfferPopup
import org.json.JSONArray
import org.json.JSONObject

class OffersModule(val userWise: UserWise, sessionData: SessionData) : Module {

    val isInitializationActive: Boolean
        get() = isAnyInitializationActive

    /**
     * Lets only one impression request be in flight at a time. The callback clears it before
     * anything else, on success or failure alike.
     */
    private var isAnyInitializationActive: Boolean = false

    var offerListener: OfferEventListener? = null

    private val apiRequestor: APIRequestor = APIRequestor(sessionData)

    private var activeOffers: MutableList<Offer> = mutableListOf()
    private var upcomingOffers: MutableList<Offer> = mutableListOf()

    /**
     * Makes the cache a one-time fallback. After one cache load, later API errors leave the
     * in-memory lists as they are rather than adding the cached offers again. Only onStart without
     * a session resets it.
     */
    private var hasCacheBeenLoaded = false

    val isAnOfferActive: Boolean
        get() = OfferPopup.Manager.isAnOfferDisplayed()

    init {
        userWise.addStateListener(object : UserWiseStateListener {
            override fun onSessionInitialized(sessionId: String) {
                loadOffers()
            }

            override fun onStart(isSessionInitialized: Boolean) {
                // A start without a session clears both lists and the cache flag, so the next
                // session loads from scratch.
                if (!isSessionInitialized) {
                    hasCacheBeenLoaded = false
                    upcomingOffers = mutableListOf()
                    activeOffers = mutableListOf()
                }
            }

            override fun onStop() {
                commitToCache()
            }
        })
    }

    override fun getModuleName(): String {
        return "OffersModule"
    }

    fun initializeOfferImpression(offer: Offer) {
        // A call made while a request is pending is dropped, and no failure callback is fired for
        // it.
        if (isAnyInitializationActive) return

        isAnyInitializationActive = true
        apiRequestor.initializeOfferImpressionFromOfferId(
            offer.id
        ) { response: JSONObjectResponse ->
            isAnyInitializationActive = false
            val offerImpressionData = response.data?.optJSONObject("offer_impression")
            val offerData = offerImpressionData?.optJSONObject("offer")

            // An error response, a missing offer_impression, or a missing nested offer all count
            // as failure, which is reported with the offer id.
            if (response.isError || offerImpressionData == null || offerData == null) {
                if (offerListener != null) {
                    offerListener!!.onOfferImpressionInitializationFailed(offer.id)
                }
            } else {
                val offerImpression = OfferImpression(
                    offerImpressionData.getString("id"),
                    OfferImpressionState.fromString(offerImpressionData.getString("state")),
                    offer
                )
                Logger.log("RECEIVED OFFER: " + offer.name)
                if (offerListener != null) {
                    offerListener!!.onOfferImpressionInitialized(
                        offerImpression
                    )
                }
            }
        }
    }

    fun updateOfferImpressionState(
        offerImpression: OfferImpression,
        newState: OfferImpressionState
    ) {
        // The response is ignored, and the impression's local state is not changed here.
        apiRequestor.updateOfferImpressionState(offerImpression.id, newState) { _: JSONObjectResponse -> }
    }

    fun showOffer(offerImpression: OfferImpression) {
        val context = userWise.context
        // The context is read once and reused in the callback. When other content is active, no
        // link is requested and nothing is shown.
        if (context == null || userWise.isAnyContentActive()) {
            return
        }

        apiRequestor.generateOfferImpressionEntryLink(
            offerImpression.id
        ) { response: JSONObjectResponse ->
            val offerUrl = response.data?.optString("offer_url")
            // optString gives an empty string for a missing key, so this check also covers a
            // response that has no offer_url.
            if (response.isError || offerUrl == null || offerUrl == "") {
                return@generateOfferImpressionEntryLink;
            }

            OfferPopup.Manager.showOffer(context, offerImpression, offerUrl)
        }
    }

    fun dismissOffer(offerImpression: OfferImpression) {
        OfferPopup.Manager.hideOffer()
        offerImpression.updateState(OfferImpressionState.DISMISSED)
        if (offerListener != null) {
            offerListener!!.onOfferDismissed(offerImpression)
        }
    }

    fun acceptOffer(offerImpression: OfferImpression) {
        OfferPopup.Manager.hideOffer()
        offerImpression.updateState(OfferImpressionState.ACCEPTED)
        if (offerListener != null) {
            offerListener!!.onOfferAccepted(offerImpression)
        }
    }

    internal fun loadOffers() {
        apiRequestor.getCampaignOffers { response: JSONObjectResponse ->
            if (response.isError || response.data == null) {
                if (!hasCacheBeenLoaded) {
                    setOffersFromCache()
                }
                return@getCampaignOffers;
            }

            // The parsed offers are added to the lists as they stand; only onStart without a
            // session empties them.
            setOffersFromAPI(response.data)
            commitToCache()
        }
    }

    private fun setOffersFromAPI(data: JSONObject) {
        // A missing key becomes an empty array, so a partial payload still ends in
        // onOffersLoaded(false).
        val active: JSONArray = data.optJSONArray("active") ?: JSONArray()
        for (offer in parseOfferFromJSON(active)) {
            addOfferAsActive(offer)
        }

        val upcoming: JSONArray = data.optJSONArray("upcoming") ?: JSONArray()
        for (offer in parseOfferFromJSON(upcoming)) {
            addOfferAsUpcoming(offer)
        }

        if (offerListener != null) {
            offerListener!!.onOffersLoaded(false)
        }
    }

    private fun setOffersFromCache() {
        // Set before reading, so a failed load later in this session will not read the cache
        // again.
        hasCacheBeenLoaded = true

        val prefs = sharedPrefs

        // Same keys that commitToCache writes
        val activeOffersJSON =
            prefs?.getString("active_offers_", null) ?: "[]"
        // With no context or no stored key, "[]" is parsed, nothing is added, and the listener
        // still gets onOffersLoaded(true).
        for (offer in parseOfferFromJSON(JSONArray(activeOffersJSON))) {
            addOfferAsActive(offer)
        }

        val upcomingOffersJSON =
            prefs?.getString("upcoming_offers_", null) ?: "[]"
        for (offer in parseOfferFromJSON(JSONArray(upcomingOffersJSON))) {
            addOfferAsUpcoming(offer)
        }

        if (offerListener != null) {
            offerListener!!.onOffersLoaded(true)
        }
    }

    /**
     * Entries for which Offer.fromJSONObject returns null are skipped. For example, a three-entry
     * array with one unparseable entry yields two offers.
     */
    private fun parseOfferFromJSON(array: JSONArray): MutableList<Offer> {
        val offers: MutableList<Offer> = mutableListOf()
        val len = array.length()
        for (i in 0..<len) {
            val data = array.getJSONObject(i)
            val offer = Offer.fromJSONObject(data)
            if (offer != null) {
                offers.add(offer)
            }
        }
        return offers
    }

    /**
     * The offer leaves the upcoming list before it is added as active, which registers any ending
     * schedulable and fires onOfferAvailable.
     */
    internal fun setUpcomingOfferAsActive(offer: Offer) {
        removeOfferFromUpcoming(offer)
        addOfferAsActive(offer)
    }

    internal fun addOfferAsActive(offer: Offer) {

        // Only offers with an end time are given an ending schedulable.
        if (offer.endAtTime != null) {
            userWise.schedulableContentController.addEndingSchedulable(offer)
        }

        activeOffers.add(offer)
        if (offerListener != null) {
            offerListener!!.onOfferAvailable(offer)
        }
    }

    internal fun removeOfferFromActive(offer: Offer) {
        // The listener is told only when the offer was present, so removing the same offer twice
        // fires onOfferUnavailable once.
        if (activeOffers.contains(offer)) {
            activeOffers.remove(offer)
            if (offerListener != null) {
                offerListener!!.onOfferUnavailable(offer)
            }
        }
    }

    internal fun addOfferAsUpcoming(offer: Offer) {
        // An offer without a start time is dropped here; it is not kept in either list and is not
        // scheduled.
        if (offer.startAtTime == null) {
            return
        }

        upcomingOffers.add(offer)

        userWise.schedulableContentController.addUpcomingSchedulable(offer)
    }

    internal fun removeOfferFromUpcoming(offer: Offer) {
        if (upcomingOffers.contains(offer)) {
            upcomingOffers.remove(offer)
        }
    }

    internal fun commitToCache() {
        val editor = sharedPrefs?.edit()

        // Without a context there is no preferences file, so nothing is written.
        if (editor == null) return

        // Both lists are fully rewritten under the same keys that setOffersFromCache reads.
        val activeOffersJSON = activeOffers.map(Offer::toJSONObject)
        editor.putString("active_offers_", JSONArray(activeOffersJSON).toString())

        val upcomingOffersJSON = upcomingOffers.map(Offer::toJSONObject)

        editor.putString("upcoming_offers_", JSONArray(upcomingOffersJSON).toString())

        // apply queues the write rather than blocking, so the cache may lag slightly behind the
        // lists.
        editor.apply()
    }

    private val sharedPrefs: SharedPreferences?
        get() {
            // The file is resolved again on each access and named by userId, so each user gets a
            // separate cache and it follows the current user.
            val context = userWise.context ?: return null
            return context.getSharedPreferences(
                "userwise_offers_" + userWise.userId,
                Context.MODE_PRIVATE
            )
        }
}
