/*
 * Adds offer steps (loading, loaded, accepted and dismissed) to the page-load callbacks of
 * UserWiseWebViewListener.
 */
package io.userwise.userwise_sdk.offers.internal.views

import io.userwise.userwise_sdk.internal.views.UserWiseWebViewListener

internal interface OfferWebViewListener : UserWiseWebViewListener {
    fun onOfferLoading()
    fun onOfferLoaded()
    fun onOfferAccepted()
    fun onOfferDismissed()
}
