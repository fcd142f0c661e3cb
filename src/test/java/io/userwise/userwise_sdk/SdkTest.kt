package io.userwise.userwise_sdk

import android.app.Activity
import android.os.Looper
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend

/**
 * Runs UserWise as an app does, from a host Activity, against the back-end stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    protected lateinit var activity: Activity
    protected var userId = "player-" + UUID.randomUUID()
    protected val apiKey = "example-api-key"

    /** Where this test's content file goes; the media files it names are read from here. */
    protected val contentDir: File by lazy { kotlin.io.path.createTempDirectory("content").toFile() }

    /** The content the back end serves to this test; stubs/content.json unless overridden. */
    protected open fun content(): JSONObject? = null

    @Before
    fun startHost() {
        val file = content()?.let { json ->
            File(contentDir, "content.json").apply { writeText(json.toString()) }
        } ?: File("stubs/content.json")
        StubBackend.start(file)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UserWise.debugMode = true
        UserWise.hostOverride = "staging.vendor.example"
        UserWise.httpSchemeOverride = "http"
    }

    @After
    fun stopHost() {
        UserWise.onStop()
        UserWise.campaigns.campaignListener = null
        UserWise.events.eventsListener = null
        UserWise.messages.messageListener = null
        UserWise.offers.offerListener = null
        UserWise.surveys.surveyListener = null
        UserWise.surveys.isTakingSurvey = false
        UserWise.variables.variableListener = null
    }

    protected fun startSession() {
        UserWise.initialize(activity, apiKey, userId)
        UserWise.onStart()
        idleUntil("the session") { UserWise.isSessionInitialized() }
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    protected fun idleUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    protected fun backendUser() = StubBackend.user(userId)

    protected fun prefs(module: String) =
        activity.getSharedPreferences("userwise_${module}_$userId", 0)

    companion object {
        /** An ISO 8601 UTC time, seconds from now. */
        fun inSeconds(seconds: Int): String =
            java.time.Instant.now().plusSeconds(seconds.toLong()).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString()
    }
}
