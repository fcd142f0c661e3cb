/*
 * Links an impression id and state to its offer. updateState passes the work to the offers
 * manager, because state is a val and this instance never changes.
 */
package io.userwise.userwise_sdk.offers

import io.userwise.userwise_sdk.UserWise

data class OfferImpression(
  val id: String,
  val state: OfferImpressionState,
  val offer: Offer
) {
  fun updateState(newState: OfferImpressionState) {
    UserWise.offers.updateOfferImpressionState(
      offerImpression = this,
      newState = newState
    )
  }
}
