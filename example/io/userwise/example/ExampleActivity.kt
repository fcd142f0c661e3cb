/*
 * Sets up UserWise for a host app: debug mode, an overridden host reached over plain HTTP, one
 * integer variable and a listener for each content type, then initializes the SDK with an API key
 * and a player id. The listeners print what arrives and record progress in sessionStarted,
 * eventSent and loaded, which code outside the Activity can poll to learn when the session is up
 * and the content has loaded. completeLevel sends a level_complete player event. onStart and
 * onStop pass the Activity's lifecycle on to UserWise.
 */
package io.userwise.example

import android.app.Activity
import android.os.Bundle
import io.userwise.userwise_sdk.AttributableDataType
import io.userwise.userwise_sdk.PlayerEvent
import io.userwise.userwise_sdk.PlayerEventAttribute
import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import io.userwise.userwise_sdk.events.GameEvent
import io.userwise.userwise_sdk.events.GameEventsListener
import io.userwise.userwise_sdk.messages.Message
import io.userwise.userwise_sdk.messages.MessageEventListener
import io.userwise.userwise_sdk.offers.Offer
import io.userwise.userwise_sdk.offers.OfferEventListener
import io.userwise.userwise_sdk.offers.OfferImpression
import io.userwise.userwise_sdk.surveys.Survey
import io.userwise.userwise_sdk.surveys.SurveyEventListener
import io.userwise.userwise_sdk.variables.IntegerVariable
import io.userwise.userwise_sdk.variables.Variable
import io.userwise.userwise_sdk.variables.VariablesEventListener

/** A host app's Activity: starts a UserWise session, sends an event and prints what it hears. */
class ExampleActivity : Activity() {
    /**
     * Holds 10 until variables load. onVariableValueChanged compares by identity, so this instance
     * must be the one passed to defineVariable.
     */
    val coinsPerLevel = IntegerVariable("coins_per_level", 10)
    var sessionStarted = false
    var eventSent = false
    /**
     * Holds one name per content type whose loaded callback has fired. Because it is a set, repeat
     * loads add nothing, so its size reaches 5 once events, messages, offers, surveys and
     * variables have each loaded at least once.
     */
    var loaded = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserWise.debugMode = true
        // APIConfiguration reads these overrides at each request rather than once, so every
        // request made after this point uses them.
        UserWise.hostOverride = "staging.vendor.example"
        UserWise.httpSchemeOverride = "http"
        UserWise.variables.defineVariable(coinsPerLevel)
        // The listeners are set before initialize is called, so they are already registered when
        // it runs.
        listen()
        UserWise.initialize(this, "example-api-key", "example-player")
    }

    override fun onStart() {
        super.onStart()
        UserWise.onStart()
    }

    override fun onStop() {
        UserWise.onStop()
        super.onStop()
    }

    fun completeLevel(level: Int) {
        val event = PlayerEvent("level_complete", listOf(PlayerEventAttribute("level", AttributableDataType.INTEGER, level)))
        UserWise.assignEvent(event) { failed ->
            println("Event level_complete sent${if (failed) " but failed" else ""}")
            // This is set whether or not the send failed, so it marks that the call reported back,
            // not that it succeeded.
            eventSent = true
        }
    }

    private fun listen() {
        UserWise.addStateListener(object : UserWiseStateListener {
            override fun onSessionInitialized(sessionId: String) {
                println("Session initialized: $sessionId")
                sessionStarted = true
            }
        })
        UserWise.events.eventsListener = object : GameEventsListener {
            override fun onEventsLoaded(fromCache: Boolean) { loaded.add("events") }
            override fun onEventActive(gameEvent: GameEvent) { println("Game event active: ${gameEvent.name}") }
            override fun onEventInactive(gameEvent: GameEvent) { println("Game event over: ${gameEvent.name}") }
        }
        UserWise.messages.messageListener = object : MessageEventListener {
            override fun onMessageAvailable(message: Message) { println("Message: ${message.title} ${message.body}") }
            override fun onMessageUnavailable(message: Message) {}
            override fun onMessagesLoaded(fromCache: Boolean) { loaded.add("messages") }
        }
        UserWise.offers.offerListener = object : OfferEventListener {
            override fun onOfferAvailable(offer: Offer) { println("Offer: ${offer.title} for ${offer.cost}") }
            override fun onOfferUnavailable(offer: Offer) {}
            // The qualified form names the Activity's set, the same one the other listeners add
            // to.
            override fun onOffersLoaded(fromCache: Boolean) { this@ExampleActivity.loaded.add("offers") }
            override fun onOfferImpressionInitialized(offerImpression: OfferImpression) {}
        }
        UserWise.surveys.surveyListener = object : SurveyEventListener {
            override fun onSurveysLoaded(containsUserInvitedSurvey: Boolean) { loaded.add("surveys") }
            override fun onSurveyAvailable(survey: Survey) { println("Survey: ${survey.name}") }
            override fun onSurveyUnavailable(survey: Survey) {}
        }
        UserWise.variables.variableListener = object : VariablesEventListener {
            override fun onVariablesLoaded(fromCache: Boolean) {
                println("Variables loaded: coins_per_level = ${coinsPerLevel.value}")
                loaded.add("variables")
            }
            override fun onVariableValueChanged(variable: Variable, previousValue: Any?) {
                // Identity comparison, so only changes to coinsPerLevel itself are printed.
                if (variable === coinsPerLevel) println("coins_per_level changed from $previousValue to ${coinsPerLevel.value}")
            }
        }
    }
}
