/*
 * Tracks which surveys are active or upcoming for the current session and walks a user through a
 * survey invite, from fetching a response id to opening the survey web view. Surveys are loaded
 * from the API once the session is initialized. Each step of the invite flow is an asynchronous
 * API call whose callback starts the next step: initializeSurveyInvite, then
 * setSurveyInviteResponse, then takeNextSurvey, then loadSurveyWebView. Outcomes are reported
 * through the optional surveyListener. Surveys with a start or end time are also registered with
 * the schedulable content controller, which can later move an upcoming survey to active through
 * setUpcomingSurveyAsActive.
 */
package io.userwise.userwise_sdk.surveys

import android.app.Activity
import android.graphics.drawable.Drawable
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.internal.Module
import io.userwise.userwise_sdk.internal.SessionData
import io.userwise.userwise_sdk.internal.api.APIRequestor
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.surveys.internal.views.SurveySplashScreenStyles
import io.userwise.userwise_sdk.surveys.internal.views.SurveyWebViewActivity
import org.json.JSONArray

class SurveysModule(val userWise: UserWise, sessionData: SessionData) : Module {
    /**
     * Both lists are swapped for new empty lists in onStart, so other code should not keep
     * references to them across sessions.
     */
    private var activeSurveys: MutableList<Survey> = mutableListOf()
    private var upcomingSurveys: MutableList<Survey> = mutableListOf()
    private val apiRequestor: APIRequestor = APIRequestor(sessionData)
    var surveyListener: SurveyEventListener? = null
    /**
     * Set to true just before the survey activity is launched; while it is true, new invites are
     * refused and further web views are not opened.
     */
    var isTakingSurvey = false

    init {
        userWise.addStateListener(object: UserWiseStateListener {
            override fun onStart(isSessionInitialized: Boolean) {
                // Clearing only happens on a start without a session; a start that resumes an
                // initialized session keeps the lists already loaded.
                if (!isSessionInitialized) {
                    upcomingSurveys = mutableListOf()
                    activeSurveys = mutableListOf()
                }
            }

            // Loading appends to the current lists and does not clear them; the only clearing is
            // in onStart above.
            override fun onSessionInitialized(sessionId: String) { loadSurveysFromAPI() }
            override fun onStop() { }
        })
    }

    fun setSplashScreenLogo(logo: Drawable) {
        SurveySplashScreenStyles.setLogo(logo)
    }

    /**
     * A null argument leaves the current style unchanged, so callers can update one color without
     * touching the other.
     */
    fun setColors(primaryColor: Int?, splashScreenBackgroundColor: Int?) {
        if (primaryColor != null) {
            SurveySplashScreenStyles.setPrimaryColor(primaryColor)
        }
        if (splashScreenBackgroundColor != null) {
            SurveySplashScreenStyles.setSplashScreenBackgroundColor(splashScreenBackgroundColor)
        }
    }

    fun initializeSurveyInvite(survey: Survey) {
        apiRequestor.getSurveyResponseId(survey) { apiResponse ->
            if (apiResponse.isError) {
                surveyListener?.onSurveyEnterFailed(survey, null)
                return@getSurveyResponseId
            }
            // A missing key gives an empty string from optString, and null data gives one through
            // the elvis, so the single emptiness check below covers both cases.
            val surveyResponseId = apiResponse.data?.optString("survey_response_id") ?: ""
            if (surveyResponseId.isEmpty()) {
                surveyListener?.onSurveyEnterFailed(survey, null)
                return@getSurveyResponseId
            }
            initializeSurveyInvite(survey, surveyResponseId)
        }
    }

    /**
     * The busy check runs before the network call, so no invite is recorded while a survey is
     * open.
     */
    private fun initializeSurveyInvite(survey: Survey, surveyResponseId: String) {
        if (isTakingSurvey) {
            Logger.log("App user is already taking a survey. Cannot initialize survey invite.")
            surveyListener?.onSurveyInviteInitialized(false, survey, null, null)
            return
        }

        apiRequestor.initializeSurveyInvite(surveyResponseId) { apiResponse ->
            if (apiResponse.isError) {
                surveyListener?.onSurveyInviteInitialized(false, survey, null, null)
                return@initializeSurveyInvite
            }
            var surveyInviteId: String? = null
            val data = apiResponse.data
            // Checking has first keeps getString from throwing a JSONException when the key is
            // absent.
            if (data != null && data.has("survey_invite_id")) {
                surveyInviteId = data.getString("survey_invite_id")
            }

            if (surveyInviteId == null) {
                surveyListener?.onSurveyInviteInitialized(false, survey, null, null)
                return@initializeSurveyInvite
            }

            Logger.log("Survey invite successfully marked as shown.")
            surveyListener?.onSurveyInviteInitialized(true, survey, surveyResponseId, surveyInviteId)
        }
    }

    /**
     * The flow continues only when the request succeeded and the user accepted; a declined invite
     * or a failed request ends here with no listener callback.
     */
    fun setSurveyInviteResponse(survey: Survey, surveyResponseId: String, surveyInviteId: String, surveyInviteResponse: Boolean) {
        apiRequestor.setSurveyInviteResponse(surveyResponseId, surveyInviteId, surveyInviteResponse) { apiResponse ->
            if (!apiResponse.isError && surveyInviteResponse) {
                takeNextSurvey(survey, surveyResponseId)
            }
        }
    }

    private fun takeNextSurvey(survey: Survey, surveyResponseId: String) {
        // If other content is showing, the survey is reported as failed but stays in the active
        // list, so it can be offered again.
        if (userWise.isAnyContentActive()) {
            surveyListener?.onSurveyEnterFailed(survey, surveyResponseId)
            return
        }
        // The survey is removed from the active list before the link is requested, so it stays
        // unlisted even if the request below fails.
        removeSurveyFromActive(survey)
        apiRequestor.generateSurveyResponseEntryLink(surveyResponseId) { apiResponse ->
            if (apiResponse.isError) {
                surveyListener?.onSurveyEnterFailed(survey, surveyResponseId)
                return@generateSurveyResponseEntryLink
            }

            val data = apiResponse.data
            if (data == null || !data.has("survey_url")) {
                surveyListener?.onSurveyEnterFailed(survey, surveyResponseId)
                return@generateSurveyResponseEntryLink
            }

            val surveyUrl = data.getString("survey_url")
            Logger.log("Loading survey at url: $surveyUrl", true)
            loadSurveyWebView(survey, surveyResponseId, surveyUrl)
        }
    }

    private fun loadSurveyWebView(survey: Survey, surveyResponseId: String, surveyUrl: String) {
        // This second busy check returns silently, without calling onSurveyEnterFailed.
        if (isTakingSurvey) return;
        val context = userWise.context
        // The stored context must be an Activity because it is passed to newIntent to start the
        // survey screen.
        if (context !is Activity) {
            Logger.log("Can't load survey. No application context has been provided.")
            surveyListener?.onSurveyEnterFailed(survey, surveyResponseId)
            return
        }

        isTakingSurvey = true
        SurveyWebViewActivity.newIntent(context, survey, surveyResponseId, surveyUrl)
    }

    internal fun loadSurveysFromAPI() {
        apiRequestor.getCampaignSurveys { response ->
            if (response.isError) return@getCampaignSurveys
            val surveySync = response.data ?: return@getCampaignSurveys

            // A missing array counts as empty: for a response with two entries under "active" and
            // no "upcoming" key, two surveys are added as active, none as upcoming, then
            // onSurveysLoaded runs once.
            val activeSurveysJSON = surveySync.optJSONArray("active") ?: JSONArray()
            parseSurveyFromJSON(activeSurveysJSON).forEach { addSurveyAsActive(it) }

            val upcomingSurveysJSON = surveySync.optJSONArray("upcoming") ?: JSONArray()
            parseSurveyFromJSON(upcomingSurveysJSON).forEach { addSurveyAsUpcoming(it) }

            surveyListener?.onSurveysLoaded(false)
        }
    }

    private fun parseSurveyFromJSON(array: JSONArray): List<Survey> {
        val surveys: MutableList<Survey> = mutableListOf()
        // getJSONObject throws if an element is not an object; entries that Survey.fromJSONObject
        // maps to null are skipped.
        for (i in 0..<array.length()) {
            val jsonObject = array.getJSONObject(i)
            val survey = Survey.fromJSONObject(jsonObject)
            if (survey != null) {
                surveys.add(survey)
            }
        }
        return surveys
    }

    internal fun setUpcomingSurveyAsActive(survey: Survey) {
        removeSurveyFromUpcoming(survey)
        addSurveyAsActive(survey)
    }

    internal fun addSurveyAsActive(survey: Survey) {
        // Only surveys with an end time are handed to the controller, which can then end them on
        // schedule.
        if (survey.endAtTime != null) {
            userWise.schedulableContentController.addEndingSchedulable(survey)
        }
        // There is no duplicate check, so adding the same survey twice lists it twice and calls
        // onSurveyAvailable twice.
        activeSurveys.add(survey)
        surveyListener?.onSurveyAvailable(survey)
    }

    internal fun removeSurveyFromActive(survey: Survey) {
        // The contains check ensures onSurveyUnavailable fires only when a survey was actually
        // removed; remove takes out the first equal entry.
        if (activeSurveys.contains(survey)) {
            activeSurveys.remove(survey)
            surveyListener?.onSurveyUnavailable(survey)
        }
    }

    internal fun addSurveyAsUpcoming(survey: Survey) {
        // A survey without a start time is not added to either list and is never scheduled.
        if (survey.startAtTime == null) return
        upcomingSurveys.add(survey)
        userWise.schedulableContentController.addUpcomingSchedulable(survey)
    }

    internal fun removeSurveyFromUpcoming(survey: Survey) {
        if (upcomingSurveys.contains(survey)) {
            upcomingSurveys.remove(survey)
        }
    }

    override fun getModuleName(): String {
        return "SurveysModule"
    }
}
