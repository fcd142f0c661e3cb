package io.userwise.userwise_sdk.campaigns

interface CampaignEventListener {
    /**
     * Triggered when the triggerable campaigns have been loaded, from the API or the cache.
     */
    fun onTriggeredCampaignsLoaded()
}
