/*
 * Callbacks for offer and impression events. Only onOfferAvailable, onOfferUnavailable and
 * onOfferImpressionInitialized must be implemented, and the others default to doing nothing.
 */
package io.userwise.userwise_sdk.offers

interface OfferEventListener {
  fun onOfferAvailable(offer: Offer)

  fun onOfferUnavailable(offer: Offer)

  fun onOfferAccepted(offerImpression: OfferImpression) {
    return
  }

  fun onOfferDismissed(offerImpression: OfferImpression) {
    return
  }

  fun onOffersLoaded(fromCache: Boolean) {
    return
  }

  fun onOfferImpressionInitialized(offerImpression: OfferImpression)

  fun onOfferImpressionInitializationFailed(offerId: String) {
    return
  }
}
