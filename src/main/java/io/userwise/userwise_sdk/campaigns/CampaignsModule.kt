package io.userwise.userwise_sdk.campaigns

import android.content.Context
import android.content.SharedPreferences
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.campaigns.internal.TriggerableCampaign
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.triggers.TriggerableContentController
import org.json.JSONArray

/** This module is responsible for handling all campaigns related logic.
 *
 *  It doesn't directly control any of the features that campaigns can use (e.g. GameEvents, Messages, Offers) but
 *  it's used to distribute relevant data packets into the relevant modules.
 *
 *  This is also responsible for loading '[TriggerableCampaign]' and managing them along with the
 *  local '[TriggerableContentController]'.
 *
 *  @constructor Build a campaigns module object.
 *  @param userWise An instance of the main '[UserWise]' class.
 *  @param sessionData Session data for creating a '[APIRequestor]'
 *  @property apiRequestor An instance of '[APIRequestor]' used for loading data from the server.
 */
class CampaignsModule(private val userWise: UserWise, sessionData: SessionData) : Module {

    private val apiRequestor = APIRequestor(sessionData)
    private var triggerableCampaigns: List<TriggerableCampaign> = listOf()
    private var hasCacheBeenLoaded = false

    /** The current campaign listener (if any). */
    var campaignListener: CampaignEventListener? = null

    init {
        userWise.addStateListener(object : UserWiseStateListener {

            override fun onSessionInitialized(sessionId: String) {
                // Campaigns are fetched again from the server on every new session.
                loadTriggerableCampaigns()
            }

            override fun onStart(isSessionInitialized: Boolean) {
                if (!isSessionInitialized) {
                    // Clearing the flag lets the next failed server load fall back to the cache
                    // again.
                    hasCacheBeenLoaded = false
                }
            }

            override fun onStop() {
                commitToCache()
            }
        })
    }

    // region Triggerable Campaigns

    /** Load triggerable campaigns from the server. If we're unable to load them from the server (e.g. no connection or
     *  the payload was empty/incomplete) then attempt to load them from the cache instead. Otherwise, there are no
     *  campaigns to load so we revert to usual gameplay.
     */
    internal fun loadTriggerableCampaigns() {
        apiRequestor.getTriggerableCampaigns { apiResponse ->
            if (apiResponse.isError || apiResponse.data?.optJSONArray("campaigns") == null) {
                // The cache is read at most once per start, and only when the server load fails.
                // onStart clears the flag again if the SDK is not yet initialized.
                if (!hasCacheBeenLoaded) setTriggerableCampaignsFromCache()
            } else {
                // The check above already rejected a missing array, so this return is only a
                // guard.
                val campaignsJSONArray = apiResponse.data.optJSONArray("campaigns") ?: return@getTriggerableCampaigns
                triggerableCampaigns = buildTriggerableCampaignsFromJSONArray(campaignsJSONArray)
                triggerableCampaigns.forEach { triggerableContentController.addTriggerable(it) }
                campaignListener?.onTriggeredCampaignsLoaded()
                // A successful load replaces the whole cache with the new list.
                commitToCache()
            }

        }
    }

    /** Load campaigns from the device's cache if possible.
     */
    private fun setTriggerableCampaignsFromCache() {
        /** If unable to load a response from the server... */
        val cachedCampaigns = sharedPrefs?.getString("triggerable_campaigns_", null) ?: "[]"

        // The flag is set before parsing. If the cached string is malformed and JSONArray throws,
        // later failures will not retry the cache.
        hasCacheBeenLoaded = true

        // A missing context or missing key yields "[]", which gives an empty campaign list.
        val campaignsJSONArray = JSONArray(cachedCampaigns)

        triggerableCampaigns = buildTriggerableCampaignsFromJSONArray(campaignsJSONArray)
        triggerableCampaigns.forEach { triggerableContentController.addTriggerable(it) }

        campaignListener?.onTriggeredCampaignsLoaded()
    }

    /** Build an array of [TriggerableCampaign] objects from an array of [JSONObject] objects. */
    private fun buildTriggerableCampaignsFromJSONArray(campaignsJSONArray: JSONArray): List<TriggerableCampaign> {
        val campaigns = mutableListOf<TriggerableCampaign>()
        for (idx in 0 until campaignsJSONArray.length()) {
            val campaignJSONObject = campaignsJSONArray.getJSONObject(idx)
            // getJSONObject throws for a non-object entry. Entries that the parser turns into null
            // are dropped.
            TriggerableCampaign.fromJSONObject(campaignJSONObject)?.let { campaigns.add(it) }
        }
        return campaigns
    }

    /** Store the current list of triggerable campaigns in cache. */
    internal fun commitToCache() {
        // Without a context nothing is persisted, and the call returns silently.
        val cache = sharedPrefs?.edit() ?: return
        cache.putString("triggerable_campaigns_", JSONArray(triggerableCampaigns.map { it.toJSONObject() }).toString())
        // apply() writes asynchronously, so the call does not block on stop.
        cache.apply()
    }

    // endregion

    // region Getters/Helpers
    /** A [SharedPreferences] instance for content inside this module. */
    private val sharedPrefs
        get() = userWise.context?.getSharedPreferences("userwise_campaigns_${userWise.userId}", Context.MODE_PRIVATE)

    /** A quick access getter for the [TriggerableContentController]. */
    private val triggerableContentController get() = userWise.triggerableContentController
    // endregion

    override fun getModuleName() = "CampaignsModule"
}
