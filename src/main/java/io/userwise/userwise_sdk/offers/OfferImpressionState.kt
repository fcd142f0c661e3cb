/*
 * Lifecycle states of an offer impression, each paired with the lowercase string used for it in
 * data.
 */
package io.userwise.userwise_sdk.offers

enum class OfferImpressionState(val state: String) {
  INITIALIZED("initialized"),
  VIEWED("viewed"),
  DISMISSED("dismissed"),
  ACCEPTED("accepted"),
  PURCHASE_FAILED("purchase_failed"),
  PURCHASED("purchased"),
  UNKNOWN("unknown");

  companion object {
    /**
     * Matches the exact lowercase string: "viewed" gives VIEWED.
     */
    fun fromString(state: String): OfferImpressionState {
      return when (state) {
        "accepted" -> {
          ACCEPTED
        }
        "purchased" -> {
          PURCHASED
        }
        "purchase_failed" -> {
          PURCHASE_FAILED
        }
        "viewed" -> {
          VIEWED
        }
        "dismissed" -> {
          DISMISSED
        }
        "initialized" -> {
          INITIALIZED
        }
        else -> {
          UNKNOWN
        }
      }
    }
  }
}
