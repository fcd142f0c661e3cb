/*
 * Rebuilds the survey and its response id from the extras that newIntent sets, loads the survey
 * URL in a JavaScript-enabled web view, and stacks a splash over it in a FrameLayout. The
 * WebViewClient reports back through didPageLoadSuccessfully, which hides the splash and calls
 * onSurveyEntered, or through didPageLoadFail, which calls onSurveyEnterFailed and finishes. The
 * page's bridge messages and the back button report completion or closing. Each of these paths
 * ends in finish, which clears UserWise.surveys.isTakingSurvey.
 */
package io.userwise.userwise_sdk.surveys.internal.views

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.internal.utils.Logger
import io.userwise.userwise_sdk.internal.views.UserWiseWebViewListener
import io.userwise.userwise_sdk.internal.views.WebViewClient
import io.userwise.userwise_sdk.surveys.Survey
import org.json.JSONObject

/**
 * Shows a survey page in a web view, under a splash (logo and progress) until the page has loaded.
 * The page reports completion or closing through the UserWiseAndroidBridge.
 */
internal class SurveyWebViewActivity : Activity(), UserWiseWebViewListener {
    private lateinit var survey: Survey
    private lateinit var surveyResponseId: String
    private lateinit var splash: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing, "{}" is parsed, and if that yields null, Survey("") is used.
        // Either way survey is set before any listener call reads it.
        survey = Survey.fromJSONObject(JSONObject(intent.getStringExtra(EXTRA_SURVEY) ?: "{}")) ?: Survey("")
        surveyResponseId = intent.getStringExtra(EXTRA_SURVEY_RESPONSE_ID) ?: ""

        val webView = WebView(this).apply {
            // The activity is the listener, so page-load outcomes come back to
            // didPageLoadSuccessfully or didPageLoadFail here.
            webViewClient = WebViewClient(this@SurveyWebViewActivity)
            settings.javaScriptEnabled = true
            // The page must call this exact name, and its calls arrive at Bridge.postMessage.
            addJavascriptInterface(Bridge(), "UserWiseAndroidBridge")
            loadUrl(intent.getStringExtra(EXTRA_SURVEY_URL) ?: "")
        }
        splash = buildSplash()

        setContentView(FrameLayout(this).apply {
            addView(webView, FrameLayout.LayoutParams(MATCH, MATCH))
            // This view is added after the web view, so the FrameLayout draws it on top and it
            // hides the page until the load succeeds.
            addView(splash, FrameLayout.LayoutParams(MATCH, MATCH))
        })
    }

    private fun buildSplash(): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(SurveySplashScreenStyles.splashScreenBackgroundColor)
            // The logo is optional. Without one, the splash shows only the progress bar.
            SurveySplashScreenStyles.splashLogo?.let { logo ->
                addView(ImageView(context).apply { setImageDrawable(logo) })
            }
            addView(ProgressBar(context).apply {
                isIndeterminate = true
                indeterminateTintList = ColorStateList.valueOf(SurveySplashScreenStyles.primaryColor)
            })
        }
    }

    override fun didPageLoadSuccessfully() {
        // GONE takes the splash out of layout, which leaves the web view fully visible.
        splash.visibility = View.GONE
        UserWise.surveys.surveyListener?.onSurveyEntered(survey, surveyResponseId)
    }

    override fun didPageLoadFail() {
        UserWise.surveys.surveyListener?.onSurveyEnterFailed(survey, surveyResponseId)
        // A failed load ends the activity without onSurveyClosed. The listener hears only
        // onSurveyEnterFailed.
        finish()
    }

    @Deprecated("Back closes the survey.")
    override fun onBackPressed() {
        // Back reports the same onSurveyClosed as the page's survey_closed message.
        UserWise.surveys.surveyListener?.onSurveyClosed(survey, surveyResponseId)
        finish()
    }

    override fun finish() {
        // This is cleared before super.finish, and every exit path here goes through this method.
        UserWise.surveys.isTakingSurvey = false
        super.finish()
    }

    private inner class Bridge {
        @JavascriptInterface
        fun postMessage(msg: String?) {
            Logger.log("Received JS message over bridge: $msg", true)
            // JavascriptInterface methods run on a WebView thread; the listener hears on the main one.
            Handler(Looper.getMainLooper()).post {
                // Any other message, or null, is only logged.
                when (msg) {
                    "survey_completed" -> {
                        UserWise.surveys.surveyListener?.onSurveyCompleted(survey, surveyResponseId)
                        finish()
                    }
                    "survey_closed" -> {
                        UserWise.surveys.surveyListener?.onSurveyClosed(survey, surveyResponseId)
                        finish()
                    }
                }
            }
        }
    }

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        /**
         * newIntent and onCreate share these keys. Changing one side alone would leave onCreate on
         * its fallbacks.
         */
        private const val EXTRA_SURVEY = "io.userwise.userwise_sdk.survey"
        private const val EXTRA_SURVEY_RESPONSE_ID = "io.userwise.userwise_sdk.survey_response_id"
        private const val EXTRA_SURVEY_URL = "io.userwise.userwise_sdk.survey_url"

        /**
         * Starts the survey activity from the given activity, and returns the intent it used.
         */
        fun newIntent(activity: Activity, survey: Survey, surveyResponseId: String, surveyUrl: String): Intent {
            // The survey travels as its JSON string, and onCreate rebuilds it with
            // Survey.fromJSONObject.
            val intent = Intent(activity, SurveyWebViewActivity::class.java)
                .putExtra(EXTRA_SURVEY, survey.toJSONObject().toString())
                .putExtra(EXTRA_SURVEY_RESPONSE_ID, surveyResponseId)
                .putExtra(EXTRA_SURVEY_URL, surveyUrl)
            activity.startActivity(intent)
            return intent
        }
    }
}
