/*
 * Keeps one process-wide SDK state: API key, user id, session id and a weakly held context, all in
 * a SessionData shared by the API requestor and every feature module. The expected call order is
 * initialize (or the separate setters), then onStart, later onStop. onStart checks the inputs,
 * marks the SDK running, notifies listeners, starts the app-user session request (retried every 30
 * seconds until it succeeds) and registers the FCM push token. Events, attributes and region
 * changes first pass through the trigger controller, and the impression ids it returns are sent
 * with the request. Media info is cached in memory by id, and downloaded bitmaps are cached on
 * disk by a hash of their URL.
 */
package io.userwise.userwise_sdk

import android.content.Context
import android.graphics.BitmapFactory
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import io.userwise.userwise_sdk.campaigns.CampaignsModule
import io.userwise.userwise_sdk.events.EventsModule
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.scheduled.SchedulableContentController
import io.userwise.userwise_sdk.internal.triggers.TriggerableContentController
import io.userwise.userwise_sdk.internal.utils.ConcurrencyHelper
import io.userwise.userwise_sdk.internal.utils.HashUtils
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.internal.utils.UserWiseUtility
import io.userwise.userwise_sdk.messages.MessagesModule
import io.userwise.userwise_sdk.offers.OffersModule
import io.userwise.userwise_sdk.push_notifications.PushNotificationsModule
import io.userwise.userwise_sdk.surveys.SurveysModule
import io.userwise.userwise_sdk.variables.VariablesModule
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.NoSuchAlgorithmException
import org.json.JSONException
import org.json.JSONObject

/**
 * As a Kotlin object there is exactly one instance, and each module receives it as `this`, so they
 * all see the same session.
 */
object UserWise {

    // host override when using staging server
    private var _hostOverride: String? = null
    /**
     * Unlike the host override, any scheme value, including null, is stored unchanged.
     */
    private var _httpSchemeOverride: String? = null

    private var _isRunning = false

    /**
     * Set while an initialization request is in flight and cleared in its callback, so repeated
     * onStart calls or retries do not send overlapping requests.
     */
    private var isRunningInitialization = false

    /**
     * Held weakly so the SDK does not keep an Activity alive; once it is collected the getter
     * returns null, onStart refuses to start and the bitmap disk cache is skipped.
     */
    private var _context: WeakReference<Context>? = null
    
    val sdkVersion = UserWiseUtility.sdkVersion

    /**
     * Called in the order they were added; duplicates are not filtered, so a listener added twice
     * is notified twice.
     */
    private val stateListeners: MutableList<UserWiseStateListener> = mutableListOf()

    var hostOverride: String?
        get() = _hostOverride
        set(value) {
            // Only this single literal value is accepted; any other value, including null, is
            // ignored and the previous override stays in place.
            if(value == "staging.vendor.example"){
                _hostOverride = value
            }
        }

    var httpSchemeOverride: String?
        get() = _httpSchemeOverride
        set(value) {
            _httpSchemeOverride = value
        }
    /**
     * Property initializers run top to bottom, so this must stay above apiRequestor and the
     * modules, which all receive it.
     */
    private val sessionData: SessionData = SessionData()

    private val apiRequestor: APIRequestor = APIRequestor(sessionData)

    /**
     * Filled only on successful getMediaInfo calls; nothing here removes entries, so later loads
     * by the same id skip the info request.
     */
    private val loadedMediaInfo: HashMap<String, MediaInfo> = hashMapOf()

    val isRunning: Boolean get() = _isRunning

    private fun setRunning(isRunning: Boolean) {
        UserWise._isRunning = isRunning
    }

    var debugMode: Boolean
        get() = sessionData.isDebugMode
        set(value) {
            sessionData.isDebugMode = value
        }

    var userId: String?
        get() = sessionData.externalId
        set(value) {
            // Because of this guard, initialize called while running silently keeps the old userId
            // but still replaces the context and API key.
            if (UserWise.isRunning) {
                Logger.log("Cannot change userId while UserWise is running. Call onStop first.")
                return;
            }
            sessionData.externalId = value
        }

    var sessionId: String?
        get() = sessionData.sessionId
        set(value) {
            sessionData.sessionId = value
        }

    var context: Context?
        get() {
            return _context?.get();
        }
        set(value) {
            _context = if (value != null) {
                WeakReference(value)
            } else {
                null
            }
        }

    val surveys = SurveysModule(this, sessionData)
    val offers = OffersModule(this, sessionData)
    val messages = MessagesModule(this, sessionData)
    val pushNotifications = PushNotificationsModule(this, sessionData)
    val variables = VariablesModule(this, sessionData)
    val events = EventsModule(this, sessionData)
    val campaigns = CampaignsModule(this, sessionData)

    internal val schedulableContentController = SchedulableContentController(this)

    internal val triggerableContentController = TriggerableContentController(this)


    fun setApiKey(apiKey: String) {
        sessionData.apiKey = apiKey
    }
    
    /**
     * Only stores values and returns the object for chaining; nothing starts until onStart.
     */
    fun initialize(context: Context, apiKey: String, userId: String): UserWise {
        this.context = context
        this.userId = userId
        this.setApiKey(apiKey)
        return this
    }

    fun onStart() {
        if (this.userId == null) {
            Logger.log("Can't start the UserWise SDK!  A userId is required.")
            return
        }

        if (this.context == null) {
            Logger.log("Can't start the UserWise SDK!  An app context is required.")
            return
        }

        if (this.sessionData.apiKey == null) {
            Logger.log("Can't start the UserWise SDK!  An API Key is required.")
            return
        }

        // Triggers only when an initialized session belongs to a different external id than the
        // current userId, e.g. initialized for "a" and then restarted after userId was set to "b".
        if(isSessionInitialized() && this.sessionData.initializedExternalId != this.sessionData.externalId) {
            // if we previously initialize the sesison but the externalId has changed then reset
            this.sessionData.resetInitializedData();
        }

        setRunning(true)

        // Listeners learn whether a session already existed before the initialization request
        // below is sent.
        this.stateListeners.forEach { it.onStart(this.isSessionInitialized()) }

        initializeAppuserSession()

        // get push token
        val firebaseInstance = FirebaseMessaging.getInstance()
        // The token is requested again on each onStart; a failure is only logged and not retried,
        // and a null token is not registered.
        firebaseInstance.token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Logger.log("Fetching FCM registration token failed ${task.exception}")
                return@OnCompleteListener
            }

            val token = task.result

            Logger.log("Refreshed token: $token")
            if(token != null){
                registerDeviceToken(deviceToken = token);
            }
        })
    }

    /**
     * Session data is left untouched, so a later onStart with the same user finds the session
     * already initialized and sends no new request.
     */
    fun onStop() {
        setRunning(false)
        this.stateListeners.forEach { it.onStop() }
    }

    fun addStateListener(stateListener: UserWiseStateListener) {
        stateListeners.add(stateListener)
    }

    fun removeStateListener(stateListener: UserWiseStateListener): Boolean{
        return stateListeners.remove(stateListener)
    }

    fun isSessionInitialized(): Boolean {
        // Both are needed: the flag alone is not enough if the server returned no session id.
        return this.sessionData.isInitialized && this.sessionData.sessionId != null
    }

    fun isAnyContentActive(): Boolean {
        return this.offers.isAnOfferActive || this.surveys.isTakingSurvey
    }

    fun getMediaInfo(mediaId: String, handler: MediaInfoHandler) {
        apiRequestor.getMediaData(mediaId) { response ->
            val data = response.data;
            // Success requires a non-error response whose body has a "data" object containing
            // name, content_type and url; byte_size falls back to 0 and variants are optional.
            if(!response.isError && data != null && data.has("data")) {
                val mediaData = data.getJSONObject("data")
                if(!mediaData.has("name") || !mediaData.has("content_type") || !mediaData.has("url")) {
                    handler.onError()
                    return@getMediaData
                }
                val mediaInfo: MediaInfo = MediaInfo(
                    mediaId = mediaId,
                    name = mediaData.optString("name", ""),
                    contentType = mediaData.optString("content_type", ""),
                    byteSize = mediaData.optInt("byte_size", 0),
                    url = mediaData.optString("url", "")
                )
                val variants: JSONObject? = mediaData.optJSONObject("variants");
                if(variants != null) {
                    variants.keys()?.let { keys ->
                        while (keys.hasNext()) {
                            val variantName: String = keys.next();
                            val variantData: JSONObject? = variants.getJSONObject(variantName);
                            if(variantData == null) continue;
                            val mediaVariant: MediaVariant = MediaVariant(
                                variantName = variantName,
                                maxHeight = variantData.optInt("max_height"),
                                maxWidth = variantData.optInt("max_width"),
                                url = variantData.optString("url")
                            )
                            mediaInfo.addVariant(mediaVariant)
                        }
                    }
                }
                loadedMediaInfo[mediaId] = mediaInfo
                handler.onSuccess(mediaInfo)
                return@getMediaData
            }
            handler.onError()
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun loadBitmapFromMediaId(mediaId: String, ignoreCache: Boolean = false, handler: MediaRawDataHandler) {
        // A cached id goes straight to the URL load; otherwise the info request runs first and its
        // failure is passed on as onError.
        loadedMediaInfo[mediaId]?.let {
            loadBitmapFromURL(it.url, ignoreCache, handler)
            return
        };
        getMediaInfo(mediaId, object : MediaInfoHandler {
            override fun onError() {
                handler.onError()
            }

            @Throws(IOException::class, NoSuchAlgorithmException::class)
            override fun onSuccess(mediaInfo: MediaInfo) {
                loadBitmapFromURL(mediaInfo.url, ignoreCache, handler)
            }
        })
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun loadBitmapFromURL(mediaUrl: String, ignoreCache: Boolean = false, handler: MediaRawDataHandler) {
        // Hashing the URL gives a stable file name that is valid on disk, so the same URL hits the
        // same cached file across launches.
        val mediaLocalName: String = HashUtils.sha256(mediaUrl);

        if (!ignoreCache) {
            val mediaFile = context?.getFileStreamPath(mediaLocalName)
            if(mediaFile != null && mediaFile.exists()) {
                val fis = context?.openFileInput(mediaLocalName);
                // An empty cached file counts as a miss, and the code falls through to a fresh
                // download.
                if(fis != null && fis.available() > 0) {
                    val finalBitmap = fis.use { BitmapFactory.decodeFileDescriptor(it.fd) }
                    handler.onSuccess(finalBitmap)
                    return;
                }
                fis?.close()
            }
        }

        apiRequestor.getMediaRawData(mediaUrl) { response ->
            val parsedData = response.data
            // A null body gives length 0, so both a missing and an empty body end in onError.
            var length = parsedData?.size ?: 0;
            if(!response.isError && parsedData != null && length != 0) {
                try {
                    // With ignoreCache the download is neither read from nor written to disk, so
                    // the cached file keeps its old content.
                    if(context != null && !ignoreCache){
                        context?.openFileOutput(mediaLocalName, Context.MODE_PRIVATE)?.use { it.write(parsedData) }
                    }
                }catch (e: Exception) {
                    Logger.log("Failed to save the media to local storage.")
                    e.printStackTrace()
                }

                val finalBitmap = BitmapFactory.decodeByteArray(parsedData, 0, length)
                handler.onSuccess(finalBitmap)
            }
            else {
                handler.onError();
            }
        }
    }

    @Throws(JSONException::class)
    fun assignEvent(playerEvent: PlayerEvent, callback: ((error: Boolean) -> Unit)?): UserWise {
        // identify and activate learning moments
        val triggerables = triggerableContentController.handleTriggerAction(playerEvent)
        // Impression ids come from whatever triggerable content this event activated locally, in
        // the order the controller returns them.
        val impressionIds: List<String> = triggerables.map { it.getTriggerableImpressionId() }

        apiRequestor.assignEvent(playerEvent,  impressionIds) { response ->
            callback?.invoke(response.isError)
        }

        return this
    }

    fun setAttributes(playerAttributes: List<PlayerAttribute>, callback: ((error: Boolean) -> Unit)?): UserWise {
        // identify and activate learning moments
        val impressionIds = mutableListOf<String>()

        // Each attribute is checked separately and the ids are concatenated, so one triggerable
        // matched by two attributes appears twice.
        playerAttributes.forEach { playerAttribute ->
            val triggerables = triggerableContentController.handleTriggerAction(playerAttribute)
            impressionIds.addAll(triggerables.map { it.getTriggerableImpressionId() })
        }

        apiRequestor.setAttributes(playerAttributes, impressionIds) { response ->
            callback?.invoke(response.isError)
        }

        return this
    }

    @Throws(JSONException::class)
    fun transitionToRegion(region: Region, callback: ((error: Boolean) -> Unit)?): UserWise {
        // identify and activate learning moments
        val triggerables = triggerableContentController.handleTriggerAction(region)
        var impressionIds: List<String> = triggerables.map { it.getTriggerableImpressionId() }

        apiRequestor.transitionToRegion(region, impressionIds) { response ->
            callback?.invoke(response.isError)
        }

        return this
    }

    fun registerDeviceToken(deviceToken: String) {
        apiRequestor.registerDeviceToken(deviceToken) { response ->
            if (response.isError) {
                Logger.log("Failed to register device token", true)
            }
        }
    }

    internal fun initializeAppuserSession() {
        if (this.isRunningInitialization || this.isSessionInitialized()) return;

        this.isRunningInitialization = true;

        Logger.log("Initializing app user $userId");

        // Snapshot used to detect a userId change while the request is in flight.
        val requestedUserId = this.userId
        this.apiRequestor.initializeAppuser {

            // Cleared first so the recursive call and the retry below are not blocked by the
            // in-flight guard.
            this.isRunningInitialization = false;

            // The userId changed while the request was in flight: the answer is dropped, and the
            // current user is initialized instead.
            if (requestedUserId != this.userId) {
                // E.g. the request was sent for "a" and userId is now "b": the "a" answer is
                // dropped and a fresh request for "b" starts at once.
                initializeAppuserSession()
                return@initializeAppuser
            }

            if (it.isError) {
                this.sessionData.isInitialized = false
                retryAppuserInitialization()
                return@initializeAppuser
            }

            this.sessionData.initializedExternalId = this.userId

            // The session counts only if the server reports was_initialized true and sends a
            // session_id; if either is missing, it is retried below.
            this.sessionData.isInitialized = it.data?.optBoolean("was_initialized", false)?: false
            this.sessionData.sessionId = it.data?.optString("session_id", null)

            if (!this.isSessionInitialized()) {
                retryAppuserInitialization()
                return@initializeAppuser
            }

            Logger.log("Successfully initialized session for $userId!");

            for(listener in this.stateListeners){
                // The empty-string fallback cannot happen here, because isSessionInitialized just
                // confirmed the id is non-null.
                listener.onSessionInitialized(sessionData.sessionId ?: "")
            }
        }
    }

    internal fun retryAppuserInitialization(){
        // 30 * 1000 ms is a 30-second delay. Nothing here limits the attempts or checks isRunning,
        // so retries continue after onStop until the session initializes.
        ConcurrencyHelper.runOnceAfter("RetryAppuserInitialization", delayMs = 30 * 1000) {
            Logger.log("Retrying appuser initialization...");

            this.initializeAppuserSession();
        }
    }
}
