/*
 * Callbacks for survey loading, availability and lifecycle events; only onSurveyAvailable and
 * onSurveyUnavailable have to be implemented, because the rest have empty default bodies.
 */
package io.userwise.userwise_sdk.surveys

interface SurveyEventListener {

    fun onSurveysLoaded(containsUserInvitedSurvey: Boolean){}

    fun onSurveyAvailable(survey: Survey)

    fun onSurveyUnavailable(survey: Survey)

    fun onSurveyEntered(survey: Survey, surveyResponseId: String){}

    fun onSurveyEnterFailed(survey: Survey, surveyResponseId: String?){}

    /**
     * success and both IDs are nullable, so implementations must handle missing values.
     */
    fun onSurveyInviteInitialized(success: Boolean?, survey: Survey, surveyResponseId: String?, surveyInviteId: String?){}

    fun onSurveyCompleted(survey: Survey, surveyResponseId: String){}

    fun onSurveyClosed(survey: Survey, surveyResponseId: String){}

}
