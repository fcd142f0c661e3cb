package io.userwise.userwise_sdk.internal.api

import android.app.Activity
import android.net.Uri
import android.util.Base64
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import io.userwise.userwise_sdk.PlayerAttribute
import io.userwise.userwise_sdk.PlayerEvent
import io.userwise.userwise_sdk.Region
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.utils.APIConfiguration
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.internal.utils.UserWiseUtility
import io.userwise.userwise_sdk.messages.Message
import io.userwise.userwise_sdk.offers.OfferImpressionState
import io.userwise.userwise_sdk.surveys.Survey
import io.userwise.userwise_sdk.variables.Variable
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds requests for the UserWise SDK v1 API and sends them through the shared Volley request
 * queue. No method returns a result; every outcome, success or failure, reaches the caller's
 * handler later. Paths under appusers use the external id read from sessionData at the time of
 * each call.
 */
internal class APIRequestor(val sessionData: SessionData) {

    // ------------------------------------------------------------------------------------------- //

    /**
     *  Retrieves media data from UserWise
     */
    internal fun getMediaData(mediaId: String, handler: (response: JSONObjectResponse) -> Unit) {
        val url = this.generateUrl("media/$mediaId", null)
        // The GET requests here send no body.
        this.sendJSONRequest(Request.Method.GET, url, null, handler)
    } // method

    /**
     *  Retrieves raw media data from UserWise (ex: raw images, etc)
     */
    internal fun getMediaRawData(mediaUrl: String, handler: (response: InputStreamResponse) -> Unit) {
        // The media URL is used as given rather than through generateUrl. It therefore gets no
        // /api/sdk/v1 prefix, no session_id and no X-Api-Key header.
        this.sendInputStreamFileRequest(Request.Method.GET, Uri.parse(mediaUrl), handler)
    } // method

    /**
     *  Logs an event (player_event) to UserWise
     */
    internal fun assignEvent(playerEvent: PlayerEvent,
                           triggeredCampaignImpressionIds: List<String>,
                           handler: (response: JSONObjectResponse) -> Unit
    ) {
        // Prepare the parameters
        val parameters = mapOf(
            "events" to JSONArray(arrayOf(playerEvent.toJSONObject()).toList()),
            "triggered_campaign_impression_ids" to JSONArray(triggeredCampaignImpressionIds)
        )

        // Generate url
        val playerEventPath = "appusers/${ this.sessionData.externalId }/events"
        val url = this.generateUrl(playerEventPath, null)

        Logger.log("Assigning new event ${playerEvent.event_id} with attributes ${playerEvent.attributes} to app user at $url.", true)

        // Send our request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    /**
     *  Assigns attributes (player_attribute) to UserWise
     */
    internal fun setAttributes(attributes: List<PlayerAttribute>,
                             triggeredCampaignImpressionIds: List<String>,
                             handler: (response: JSONObjectResponse) -> Unit
    ) {
        // Prepare the parameters
        val parameters = mapOf(
            "attributes" to JSONArray(attributes.map { it.toJSONObject() }),
            "triggered_campaign_impression_ids" to JSONArray(triggeredCampaignImpressionIds)
        )

        // Generate url
        val attributePath = "appusers/${this.sessionData.externalId}/attributes"
        val url = this.generateUrl(attributePath, null)

        Logger.log("Assigning new attributes $attributes to app user at $url.", true)

        // Send our request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    /**
     *  Register user to a region
     */
    internal fun transitionToRegion(region: Region,
                                  triggeredCampaignImpressionIds: List<String>,
                                  handler: (response: JSONObjectResponse) -> Unit
    ) {
        // Prepare the parameters
        val parameters = mapOf(
            "region" to region.toJSONObject(),
            "triggered_campaign_impression_ids" to triggeredCampaignImpressionIds
        )

        // Prepare the url
        val transitionPath = "appusers/${ this.sessionData.externalId }/regions/transition"
        val url = this.generateUrl(transitionPath, null)

        Logger.log("Transitioning to region ${region.name} to app user at $url.", true)

        // Send our request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    /**
     *  Retrieves (or sets up) a new user in UserWise's database
     */
    internal fun initializeAppuser(handler: (response: JSONObjectResponse) -> Unit) {
        // Grab the advertising identifier on an async task and pass it along
        // The advertising ID lookup is awaited off the caller's thread, so this method returns
        // before anything is sent. The request is only queued once the lookup resolves. The
        // coroutine runs in GlobalScope and is not cancelled with any screen.
        GlobalScope.launch {
            // Get the advertising ID
            val advertisingIdentifier = UserWiseUtility.getIDFA().await()
            // A missing advertising ID is sent as an empty string rather than dropping the
            // parameter.
            val idfa = advertisingIdentifier ?: ""

            // Generate the url
            val path = "appusers/${sessionData.externalId}/"
            // Every value must be a String because generateUrl casts each one. UserWise.context
            // must also be an Activity here, or the casts throw inside the coroutine and no
            // request is sent.
            val urlParams = hashMapOf<String, Any?>(
                "idfa" to idfa,
                "carrier" to UserWiseUtility.getPhoneCarrier(UserWise.context as Activity),
                "platform" to "android",
                "os_version" to UserWiseUtility.osVersion,
                "app_device" to UserWiseUtility.deviceType,
                "connection_type" to UserWiseUtility.getConnectionType(UserWise.context as Activity),
                "sdk_version" to UserWiseUtility.sdkVersion,
                "country" to UserWiseUtility.getCountry(UserWise.context as Activity),
                "language" to UserWiseUtility.getLanguage(UserWise.context as Activity),
                "timezone" to UserWiseUtility.timeZone,
            )
            // Inside launch, plain this is the CoroutineScope, so the requestor has to be named
            // explicitly.
            val url = this@APIRequestor.generateUrl(path, urlParams)

            Logger.log("Initializing app user at $url", true)

            // Send our request
            this@APIRequestor.sendJSONRequest(Request.Method.GET, url, null, handler)
        } // coroutine
    } // method

    // ---------------------------------- //
    // -- OFFERWALL SPECIFIC METHODS -- //
    // ---------------------------------- //

    /**
     *  Retrieves a set of offers from UserWise
     */
    internal fun getCampaignOffers(handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val campaignOffersPath = "appusers/${this.sessionData.externalId}/offers/"
        val url = this.generateUrl(campaignOffersPath, null)

        Logger.log("Retrieving offers from $url", true)

        // Send the request
        this.sendJSONRequest(Request.Method.GET, url, null, handler)
    } // method

    /**
     *  Marks an offer as initialized
     */
    internal fun initializeOfferImpressionFromOfferId(offerId: String, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/offer_impressions/initialize"
        val url = this.generateUrl(path, null)

        // Prepare the parameters
        val parameters = mapOf("offer_id" to offerId)

        Logger.log("Initializing new offer impression at $url", true)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    /**
     *  Updates state of offer (offer impression), such as when the offer impression is viewed
     */
    internal fun updateOfferImpressionState(offerImpressionId: String, state: OfferImpressionState, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/offer_impressions/update_state"
        val url = this.generateUrl(path, null)

        // Prepare the parameters
        val parameters = mapOf(
            "offer_impression_id" to offerImpressionId,
            "state" to state.state
        )

        Logger.log("Updating state of offer impression at $url", true)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    /**
     *  Generates the offer impression url (return link that can be used to access an offer impression)
     */
    internal fun generateOfferImpressionEntryLink(offerImpressionId: String, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/offer_impressions/entry_url/"
        val url = this.generateUrl(path, null)

        // Prepare the parameters
        val parameters = mapOf("offer_impression_id" to offerImpressionId)

        Logger.log("Generating an offer impression entry link at $url", true)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    // ---------------------------------- //
    // -- SURVEY SPECIFIC METHODS -- //
    // ---------------------------------- //

    /**
     *  Retrieves available surveys from UserWise
     */
    internal fun getCampaignSurveys(handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/get_surveys/"
        val url = this.generateUrl(path, null)

        Logger.log("Retrieving surveys from $url", true)

        // Send the request
        this.sendJSONRequest(Request.Method.GET, url, null, handler)
    } // method

    /**
     *  Generates a response id for a survey presented to the user
     */
    internal fun getSurveyResponseId(survey: Survey, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/surveys/get_response_id/"
        val url = this.generateUrl(path, null)

        // Prepare the parameters
        val parameters = mapOf("survey_id" to survey.id)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    /**
     *  Marks a survey invite as initialized
     */
    internal fun initializeSurveyInvite(surveyResponseId: String, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/survey_invites/initialize"
        val url = this.generateUrl(path, null)

        // Prepare the parameters
        val parameters = mapOf("survey_response_id" to surveyResponseId)

        Logger.log("Initializing new survey invite as shown at $url", true)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    /**
     *  Sets a survey invite response
     */
    internal fun setSurveyInviteResponse(surveyResponseId: String, surveyInviteId: String, bool: Boolean, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/survey_invites/appuser_response"
        val url = this.generateUrl(path, null)

        // Prepare the parameters
        val parameters = mapOf(
            "survey_response_id" to surveyResponseId,
            "survey_invite_id" to surveyInviteId,
            "appuser_survey_invite_response" to bool
        )

        Logger.log("Setting survey invite response at $url", true)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    /**
     *  Generates a link to a specific survey response entrylink
     */
    internal fun generateSurveyResponseEntryLink(surveyResponseId: String, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/survey_url/"
        val url = this.generateUrl(path, null)

        Logger.log("Generating next survey url from $url", true)

        // Prepare the parameters
        val parameters = mapOf("survey_response_id" to surveyResponseId)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    // ---------------------------------- //
    // -- MESSAGE SPECIFIC METHODS -- //
    // ---------------------------------- //

    /**
     *  Queries UserWise for available campaign messages
     */
    internal fun getCampaignMessages(handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/messages/"
        val url = this.generateUrl(path, null)

        Logger.log("Retrieving messages from $url", true)

        // Send the request
        this.sendJSONRequest(Request.Method.GET, url, null, handler)
    } // method

    /**
     *  Signal a message campaign as initialized
     */
    internal fun setCampaignMessageAsInitialized(message: Message, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare parameters and URL
        val parameters = hashMapOf<String, Any?>(
            "message_id" to message.id
        )
        val path = "appusers/${this.sessionData.externalId}/message_impressions/initialize"
        // Message impression calls send their data as query parameters with an empty body. The
        // other POST calls here send JSON bodies instead.
        val url = this.generateUrl(path, parameters)

        Logger.log("Setting message ${message.id} as initialized at $url with $parameters", true)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, null, handler)
    } // method

    /**
     *  Sets a message as viewed
     */
    internal fun setCampaignMessageAsViewed(message: Message, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare parameters and URL
        val parameters = hashMapOf<String, Any?>()
        parameters["message_id"] = message.id
        parameters["state"] = "viewed"
        val path = "appusers/${this.sessionData.externalId}/message_impressions/update_state"
        val url = this.generateUrl(path, parameters)

        Logger.log("Setting message ${message.id} as viewed at $url with $parameters", true)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, null, handler)
    } // method

    // ---------------------------------- //
    // -- PUSH NOTIFICATION SPECIFIC METHODS -- //
    // ---------------------------------- //

    /**
     *  Register a device token to push deliver to the device with
     */
    internal fun registerDeviceToken(deviceToken: String, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare parameters and URL
        val parameters = hashMapOf<String, Any?>()
        parameters["device_type"] = "android"
        parameters["device_token"] = deviceToken
        val path = "appusers/${this.sessionData.externalId}/push_notifications/register_device_token"
        // For push notifications the map goes into the JSON body, not the URL, so generateUrl
        // receives null.
        val url = this.generateUrl(path, null)

        Logger.log("Registering device token $deviceToken at $url with $parameters", true)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    /**
     *  Sets a push notification as viewed
     */
    internal fun setCampaignPushNotificationAsViewed(pushNotificationId: String, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare parameters and URL
        val parameters = hashMapOf<String, Any?>()
        parameters["push_notification_id"] = pushNotificationId
        parameters["state"] = "viewed"
        val path = "appusers/${this.sessionData.externalId}/push_notifications/update_state"
        val url = this.generateUrl(path, null)

        Logger.log("Setting push notification $pushNotificationId as viewed at $url with $parameters", true)

        // Send the request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    // ---------------------------------- //
    // -- VARIABLE SPECIFIC METHODS -- //
    // ---------------------------------- //

    /**
     *  Retrieves all current variable group values and invokes the passed in handler.
     */
    internal fun getCurrentVariables(handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/variables/"
        val url = this.generateUrl(path, null)

        Logger.log("Retrieving all variables from $url", true)

        // Send the request
        this.sendJSONRequest(Request.Method.GET, url, null, handler)
    } // method

    /**
     * Retrieves all upcoming variable groups.
     */
    internal fun getUpcomingVariableGroups(handler: (response: JSONObjectResponse) -> Unit) {
        val path = "appusers/${this.sessionData.externalId}/upcoming_campaign_variables/"
        val url = this.generateUrl(path, null)

        Logger.log("Retrieving upcoming variable groups from $url", true)

        // Send the request
        this.sendJSONRequest(Request.Method.GET, url, null, handler)
    } // method

    /**
     *  Takes an array of variable definitions, and sends them to UserWise
     */
    internal fun setVariableDefinitions(variables: List<Variable>, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare URL
        val url = this.generateUrl("variables/", null)

        // This path is not under appusers, so it does not use the external id. The nested maps and
        // lists below are converted to JSON by JSONObject's map constructor.
        Logger.log("Setting new variable definitions @ $url", true)

        // Prepare our parameters
        val parameters = mapOf(
            "definition" to variables.map { variable ->
                mapOf(
                    "key" to variable.name,
                    "data_type" to variable.type.type,
                    "value" to variable.defaultValue
                )
            }
        )

        // Send our request
        this.sendJSONRequest(Request.Method.POST, url, JSONObject(parameters), handler)
    } // method

    // ---------------------------------- //
    // -- GAME SPECIFIC METHODS -- //
    // ---------------------------------- //

    /**
     *  Retrieves active game events from UserWise
     */
    internal fun getGameEvents(handler: (response: JSONObjectResponse) -> Unit) {

        // Prepare the url
        val path = "appusers/${this.sessionData.externalId}/campaign_events/"
        val url = this.generateUrl(path, null)

        Logger.log("Retrieving game events from ${url}", true)

        // Call the endpoint
        this.sendJSONRequest(Request.Method.GET, url, null, handler)
    } // method

    internal fun getGameEvent(gameEventId: String, handler: (response: JSONObjectResponse) -> Unit) {
        // Prepare the url
        val path = "appusers/${ this.sessionData.externalId }/campaign_events/$gameEventId"
        val url = this.generateUrl(path, null)

        Logger.log("Retrieving latest game event configuration from ${url}", true)

        // Call the endpoint
        this.sendJSONRequest(Request.Method.GET, url, null, handler)
    } // method

    internal fun getTriggerableCampaigns(handler: (response: JSONObjectResponse) -> Unit) {
        val path = "appusers/${this.sessionData.externalId}/triggerable_campaigns/"
        val url = this.generateUrl(path, null)

        Logger.log("Retrieving triggerable campaigns from ${url}", true)

        this.sendJSONRequest(Request.Method.GET, url, null, handler)
    }

    // ---------------------------------------------------------------------------------------------
    // -- HELPER METHODS -- //
    // ---------------------------------------------------------------------------------------------


    /**
     *  Generates encoded api key.
     */
    private fun encodedApiKey(): String {
        val apiKey = this.sessionData.apiKey
        if (apiKey != null) {
            // Base64.DEFAULT wraps long output and ends with a newline. Removing every "\n" keeps
            // the X-Api-Key value on a single line, as an HTTP header value must be.
            return Base64.encodeToString(apiKey.toByteArray(Charsets.UTF_8), Base64.DEFAULT).replace("\n", "")
        }

        // Without an API key the X-Api-Key header is still sent, with an empty value.
        return ""
    }

    /**
     *  Generates url for different path and optional parameters (add search params to url)
     */
    private fun generateUrl(path: String, parameters: HashMap<String, Any?>?): Uri {
        // encodedAuthority takes API_HOST verbatim, so it may carry a port such as host:3000. The
        // lvh.me port check in the send methods depends on that.
        val uriBuilder = Uri.Builder()
            .scheme(APIConfiguration.API_SCHEME)
            .encodedAuthority(APIConfiguration.API_HOST)
            .appendPath("api")
            .appendPath("sdk")
            .appendPath("v1")

        // Splitting lets appendPath percent-encode each segment while '/' stays a separator. An
        // external id or other interpolated value that contains '/' is therefore split into
        // several segments. A trailing '/' in path gives an empty last segment.
        path.split('/').forEach {
            uriBuilder.appendPath(it)
        } // for

        // session_id is attached to every URL built here once a session exists, and is left out
        // entirely while it is null. It is appended before any caller parameters.
        if (this.sessionData.sessionId != null) {
            uriBuilder.appendQueryParameter("session_id", this.sessionData.sessionId)
        }

        parameters?.let {
            for ((key, value) in it) {
                // Values must be non-null Strings. Any other type, including null, makes this cast
                // throw.
                uriBuilder.appendQueryParameter(key, value as String)
            } // for
        } // let

        return uriBuilder.build()
    } // method


    /**
     *  Sends a raw file request back as an inputstream
     */
    private fun sendInputStreamFileRequest(method: Int, url: Uri, handler: (response: InputStreamResponse) -> Unit) {
        var urlString = url.toString()

        // Replace the host if necessary to ensure api requests to 'lvh.me' goto to local API
        if (url.host == "lvh.me" && url.port == 3000) {
            urlString = urlString.replace("lvh.me", "10.0.2.2")
        } // if

        // Create our request and return the resulting data
        val request = InputStreamVolleyRequest(method, urlString, { responseData ->
            handler(InputStreamResponse(responseData, null))
        }, { volleyError ->
            handler(InputStreamResponse(null, volleyError))
        })

        // One attempt with a 10 second timeout and no retries. A timeout or other failure reaches
        // the handler as a VolleyError.
        request.setRetryPolicy(DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        // Access the RequestQueue
        RequestManager.getRequestQueue().add(request)
    } // method


    /**
     *  Sends a JSON array request
     */
    private fun sendJSONRequest(method: Int, url: Uri, parameters: JSONArray?, handler: (response: JSONArrayResponse) -> Unit) {
        var urlString = url.toString()

        // Replace the host if necessary to ensure api requests to 'lvh.me' goto to local API
        if (url.host == "lvh.me" && url.port == 3000) {
            urlString = urlString.replace("lvh.me", "10.0.2.2")
        } // if

        val encodedApikey = this.encodedApiKey()

        // Create our request and return the resulting data
        val request = object : JsonArrayRequest(method, urlString, parameters, { responseData ->
            handler(JSONArrayResponse(responseData, null))
        }, { volleyError ->
            handler(JSONArrayResponse(null, volleyError))
        }) {

            override fun getHeaders(): MutableMap<String, String> {
                val headers = mutableMapOf<String, String>()
                headers.put("Content-Type", "application/json")
                headers.put("X-Api-Key", encodedApikey)

                return headers
            } // method
        }

        request.setRetryPolicy(DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))

        RequestManager.getRequestQueue().add(request)
    } // method

    /**
     *  Sends a JSON object request
     */
    private fun sendJSONRequest(method: Int, url: Uri, parameters: JSONObject?, handler: (response: JSONObjectResponse) -> Unit) {
        var urlString = url.toString()

        // Replace the host if necessary to ensure api requests to 'lvh.me' goto to local API
        if (url.host == "lvh.me" && url.port == 3000) {
            urlString = urlString.replace("lvh.me", "10.0.2.2")
        } // if

        // The key is encoded once here and captured by getHeaders. A later change to the session's
        // API key does not affect a request that is already queued.
        val encodedApikey = this.encodedApiKey()
        // Create our request and return the resulting data
        val request = object : JsonObjectRequest(method, urlString, parameters, { responseData ->
            handler(JSONObjectResponse(responseData, null))
        }, { volleyError ->
            handler(JSONObjectResponse(null, volleyError))
        }) {

            // These two headers are the whole set sent; this override replaces the base class's
            // headers rather than adding to them.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = mutableMapOf<String, String>()
                headers.put("Content-Type", "application/json")
                headers.put("X-Api-Key", encodedApikey)

                return headers
            } // method
        }

        request.setRetryPolicy(DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        RequestManager.getRequestQueue().add(request)
    } // method

}
