/*
 * Covers the survey flow from availability to the survey activity's end. startWithSurveys installs
 * a listener that writes each callback into heard as "kind:detail" and keeps the latest available
 * Survey, then starts the session and waits for survey-1. invite() asks for an invite and returns
 * its response id and invite id; accepting that invite launches SurveyWebViewActivity, whose
 * WebView and splash view surveyActivity pulls out. postMessage calls the page's JavaScript bridge
 * directly. The second test checks the cases in which invites and surveys are refused.
 */
package io.userwise.userwise_sdk

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import io.userwise.userwise_sdk.offers.Offer
import io.userwise.userwise_sdk.offers.OfferImpression
import io.userwise.userwise_sdk.offers.OfferImpressionState
import io.userwise.userwise_sdk.offers.internal.views.OfferPopup
import io.userwise.userwise_sdk.surveys.Survey
import io.userwise.userwise_sdk.surveys.SurveyEventListener
import io.userwise.userwise_sdk.surveys.internal.views.SurveyWebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend

/** Surveys and the survey activity. */
class SurveysTest : SdkTest() {
    /**
     * Callbacks in arrival order; several checks look only at the last entry.
     */
    private val heard = mutableListOf<String>()
    /**
     * Set only by a successful invite callback, as (responseId, inviteId).
     */
    private var invite: Pair<String, String>? = null
    private lateinit var survey: Survey

    /**
     * The listener is installed before startSession, so the onSurveyAvailable for survey-1 is not
     * missed.
     */
    private fun startWithSurveys() {
        UserWise.surveys.surveyListener = object : SurveyEventListener {
            override fun onSurveyAvailable(survey: Survey) {
                heard.add("available:${survey.id}")
                this@SurveysTest.survey = survey
            }
            override fun onSurveyUnavailable(survey: Survey) { heard.add("unavailable:${survey.id}") }
            override fun onSurveyInviteInitialized(success: Boolean?, survey: Survey, surveyResponseId: String?, surveyInviteId: String?) {
                heard.add("invite:$success")
                // A successful invite is expected to carry both ids; the !! makes the test fail if
                // either is null.
                if (success == true) invite = surveyResponseId!! to surveyInviteId!!
            }
            override fun onSurveyEntered(survey: Survey, surveyResponseId: String) { heard.add("entered:${survey.id}") }
            override fun onSurveyEnterFailed(survey: Survey, surveyResponseId: String?) { heard.add("enterFailed:${survey.id}:$surveyResponseId") }
            override fun onSurveyCompleted(survey: Survey, surveyResponseId: String) { heard.add("completed:$surveyResponseId") }
            override fun onSurveyClosed(survey: Survey, surveyResponseId: String) { heard.add("closed:$surveyResponseId") }
        }
        startSession()
        idleUntil("the surveys") { "available:survey-1" in heard }
    }

    private fun invite(): Pair<String, String> {
        // Cleared first, so an earlier invite can't satisfy the wait below.
        invite = null
        UserWise.surveys.initializeSurveyInvite(survey)
        idleUntil("the invite") { invite != null }
        return invite!!
    }

    /**
     * Builds a new activity from the intent on each call. The content root's first child is
     * expected to be a ViewGroup holding the WebView at index 0 and the splash view at index 1.
     */
    private fun surveyActivity(intent: Intent): Triple<SurveyWebViewActivity, WebView, View> {
        val activity = Robolectric.buildActivity(SurveyWebViewActivity::class.java, intent).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        return Triple(activity, root.getChildAt(0) as WebView, root.getChildAt(1))
    }

    /**
     * Reflection calls postMessage on the object registered as "UserWiseAndroidBridge", as the
     * page's script would. The wait then expects "completed" for "survey_completed" and "closed"
     * for any other message.
     */
    private fun postMessage(webView: WebView, message: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("UserWiseAndroidBridge")
        bridge.javaClass.getDeclaredMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, message)
        idleUntil("the bridge message") { heard.last().startsWith(if (message == "survey_completed") "completed" else "closed") }
    }

    @Test
    fun acceptedInviteOpensTheSurveyActivityWhichReportsBack() {
        // Logo and colors are set before the session; the splash checks below read them back.
        UserWise.surveys.setSplashScreenLogo(ColorDrawable(Color.YELLOW))
        UserWise.surveys.setColors(Color.MAGENTA, Color.BLACK)
        startWithSurveys()
        val (responseId, inviteId) = invite()
        assertTrue(responseId.isNotEmpty())

        UserWise.surveys.setSurveyInviteResponse(survey, responseId, inviteId, true)
        // Both conditions are needed: the taking-survey flag, and an activity started from the
        // host.
        idleUntil("the survey activity") { UserWise.surveys.isTakingSurvey && shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(true, backendUser().surveyInviteAnswers[inviteId])
        assertTrue("unavailable:survey-1" in heard)
        val intent = shadowOf(activity).nextStartedActivity

        val (survey, webView, splash) = surveyActivity(intent)
        // The URL is made from the overridden scheme and host plus the response id.
        assertEquals("http://staging.vendor.example/surveys/$responseId", shadowOf(webView).lastLoadedUrl)
        // The second color passed to setColors becomes the splash background; the first becomes
        // the progress bar tint.
        assertEquals(Color.BLACK, (splash.background as ColorDrawable).color)
        val splashViews = (0 until (splash as ViewGroup).childCount).map { splash.getChildAt(it) }
        assertEquals(Color.YELLOW, ((splashViews[0] as ImageView).drawable as ColorDrawable).color)
        assertEquals(Color.MAGENTA, (splashViews[1] as ProgressBar).indeterminateTintList!!.defaultColor)
        // Finishing the load at the expected URL reports entered and hides the splash.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertTrue("entered:survey-1" in heard)
        assertEquals(View.GONE, splash.visibility)
        postMessage(webView, "survey_completed")
        // Here survey is the activity from the destructuring, which hides the field of the same
        // name.
        assertTrue(survey.isFinishing)
        assertFalse(UserWise.surveys.isTakingSurvey)

        // The same intent is used for three more activities, one for each other way a survey ends:
        // the page closes it, Back is pressed, or the page loads the wrong URL.
        val closedByPage = surveyActivity(intent)
        postMessage(closedByPage.second, "survey_closed")
        assertTrue(closedByPage.first.isFinishing)
        val closedByBack = surveyActivity(intent).first
        @Suppress("DEPRECATION") closedByBack.onBackPressed()
        assertEquals("closed:$responseId", heard.last())
        assertTrue(closedByBack.isFinishing)
        val (failed, failedWebView) = surveyActivity(intent)
        // Finishing at any other URL reports enterFailed with the response id and finishes the
        // activity.
        shadowOf(failedWebView).webViewClient.onPageFinished(failedWebView, "http://elsewhere.example/")
        assertEquals("enterFailed:survey-1:$responseId", heard.last())
        assertTrue(failed.isFinishing)
    }

    @Test
    fun invitesAndSurveysAreRefusedWhileOtherContentShowsOrOnErrors() {
        startWithSurveys()
        val (responseId, inviteId) = invite()
        // While a survey is in progress, a new invite is answered with success false.
        UserWise.surveys.isTakingSurvey = true
        UserWise.surveys.initializeSurveyInvite(survey)
        idleUntil("the refused invite") { heard.last() == "invite:false" }
        UserWise.surveys.isTakingSurvey = false

        // A minimal offer shown in a popup makes accepting the invite fail; the popup is hidden in
        // finally so it doesn't stay on the shared manager.
        val offer = Offer.fromJSONObject(org.json.JSONObject().put("id", "offer"))!!
        OfferPopup.Manager.showOffer(activity, OfferImpression("impression", OfferImpressionState.INITIALIZED, offer), "http://staging.vendor.example/offers/x")
        try {
            UserWise.surveys.setSurveyInviteResponse(survey, responseId, inviteId, true)
            idleUntil("the refused survey") { heard.last() == "enterFailed:survey-1:$responseId" }
            assertFalse(UserWise.surveys.isTakingSurvey)
        } finally {
            OfferPopup.Manager.hideOffer()
        }

        // An unknown survey id gets an error from the back end, so enterFailed arrives with a null
        // response id.
        UserWise.surveys.initializeSurveyInvite(Survey("unknown"))
        idleUntil("the back end's error") { heard.last() == "enterFailed:unknown:null" }
        // No refused path in this test may have asked for a survey URL.
        assertEquals(0, StubBackend.requests.count { it.endsWith("/survey_url/") })
    }
}
