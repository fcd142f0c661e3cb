/*
 * Checks the UserWise session lifecycle from the host Activity that SdkTest sets up: starting,
 * refusing to start, retrying a refused init, and switching users. Each test calls
 * UserWise.initialize, then onStart, then later onStop, and reads its effects from
 * StubBackend.requests, from the user record that backendUser returns, and from the per-user
 * SharedPreferences. A listener appends each state callback to heard as a string, so the order of
 * callbacks can be compared as a list. UserWise is one shared object, so anything a test registers
 * on it has to be removed again.
 */
package io.userwise.userwise_sdk

import android.os.Looper
import io.userwise.userwise_sdk.internal.utils.ConcurrencyHelper
import java.time.Duration
import io.userwise.userwise_sdk.variables.StringVariable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend

class SessionTest : SdkTest() {
    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test; entries
     * look like "start:false", "session:<id>" or "stop".
     */
    private val heard = mutableListOf<String>()
    private val listener = object : UserWiseStateListener {
        override fun onStart(isSessionInitialized: Boolean) { heard.add("start:$isSessionInitialized") }
        override fun onSessionInitialized(sessionId: String) { heard.add("session:$sessionId") }
        override fun onStop() { heard.add("stop") }
    }

    /**
     * Counts only init requests, by exact match on the user's path, so module loads such as
     * "/<userId>/offers/" are not counted; the second test below expects 1 before its retry and 2
     * after it.
     */
    private fun initRequests() = StubBackend.requests.count { it == "/api/sdk/v1/appusers/$userId/" }

    @Test
    fun startSendsDeviceParametersStoresSessionAndTellsListeners() {
        // The listener is added before the start, so heard also gets onStart, whose flag is still
        // false because no session exists yet.
        UserWise.addStateListener(listener)
        try {
            startSession()
            val user = backendUser()
            // Both sides are sorted, so the order of the keys doesn't matter, but there must be
            // exactly these ten.
            assertEquals(listOf("idfa", "carrier", "platform", "os_version", "app_device", "connection_type",
                "sdk_version", "country", "language", "timezone").sorted(), user.deviceParameters.keys.sorted())
            assertEquals("android", user.deviceParameters["platform"])
            assertEquals(UserWise.sdkVersion, user.deviceParameters["sdk_version"])
            assertEquals(user.sessionIds.single(), UserWise.sessionId)
            // onStart must be heard before onSessionInitialized, and the session id it carries
            // must be the one the back end recorded.
            assertEquals(listOf("start:false", "session:${UserWise.sessionId}"), heard)
            // Waits until each module has requested its data for this user, so those requests
            // happen inside this test.
            idleUntil("the modules' loads") {
                listOf("offers", "messages", "get_surveys", "campaign_events", "variables", "triggerable_campaigns")
                    .all { path -> StubBackend.requests.any { it.endsWith("/$userId/$path/") } }
            }
        } finally {
            // Asserting in finally means the listener is removed even when the test fails; true
            // shows it was still registered.
            assertTrue(UserWise.removeStateListener(listener))
        }
    }

    @Test
    fun missingUserIdContextOrApiKeyRefusesToStart() {
        // Each block initializes again and then clears one input (user id, context, API key)
        // before onStart.
        UserWise.initialize(activity, apiKey, userId)
        UserWise.userId = null
        UserWise.onStart()
        assertFalse(UserWise.isRunning)

        UserWise.initialize(activity, apiKey, userId)
        UserWise.context = null
        UserWise.onStart()
        assertFalse(UserWise.isRunning)

        UserWise.initialize(activity, apiKey, userId)
        // sessionData is private; its setter is internal, so its JVM name carries the module
        // suffix, and invoking it with null clears the key.
        val sessionData = UserWise::class.java.getDeclaredField("sessionData").apply { isAccessible = true }.get(UserWise)
        sessionData.javaClass.getDeclaredMethod("setApiKey\$userwise_sdk", String::class.java).invoke(sessionData, null)
        UserWise.onStart()
        assertFalse(UserWise.isRunning)

        // The pause and the idled looper give a start that was wrongly allowed time to send its
        // request before zero requests are asserted.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, initRequests())
    }

    @Test
    fun unknownKeyFailsAndInitIsRetriedAfterThirtySeconds() {
        UserWise.initialize(activity, "unknown-key", userId)
        UserWise.onStart()
        // The flag under "RetryAppuserInitialization" turns true once a retry has been queued
        // after the back end refused the unknown key.
        idleUntil("the retry after the refused init") { ConcurrencyHelper.queued["RetryAppuserInitialization"] == true }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, initRequests())
        assertFalse(UserWise.isSessionInitialized())

        // The valid key is set before the retry fires, so that retry can succeed.
        UserWise.setApiKey(apiKey)
        // Robolectric's main-looper clock is moved on: after 29 seconds there is still one
        // request, and after 2 more seconds (31 in all) the retry has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(1, initRequests())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        idleUntil("the retried session") { UserWise.isSessionInitialized() }
        assertEquals(2, initRequests())
    }

    @Test
    fun aUserChangedWhileTheInitIsInFlightGetsASessionOfItsOwn() {
        UserWise.initialize(activity, apiKey, userId)
        UserWise.onStart()
        // Polls for up to 3000 × 5 ms = 15 s until the first init request is seen, so the stop and
        // the user change below happen while that init is in flight.
        repeat(3000) { if (initRequests() == 0) Thread.sleep(5) }
        UserWise.onStop()
        userId = "other-$userId"
        UserWise.userId = userId
        UserWise.onStart()
        idleUntil("the new user's session") { UserWise.isSessionInitialized() }
        // The new user's record must hold exactly one session, and it must be the current one.
        assertEquals(backendUser().sessionIds.single(), UserWise.sessionId)
    }

    @Test
    fun newUserAfterStopResetsSessionAndStopWritesCaches() {
        // The name carries the user id, so the variable doesn't collide with variables defined by
        // other tests on the shared UserWise object.
        UserWise.variables.defineVariable(StringVariable("greeting-$userId", "hello"))
        startSession()
        val firstSession = UserWise.sessionId
        // Waits for the campaign_events load, so the events module has data before the stop writes
        // the caches.
        idleUntil("the events") { StubBackend.requests.any { it.endsWith("/$userId/campaign_events/") } }
        // The listener is added only after the session starts, so heard begins with "stop".
        UserWise.addStateListener(listener)
        try {
            UserWise.onStop()
            assertEquals(listOf("stop"), heard)
            // Each module's cache is read from prefs named "userwise_<module>_<userId>", and none
            // of them may be empty after onStop.
            for (module in listOf("events", "messages", "offers", "campaigns", "variables")) {
                assertTrue("$module cache", prefs(module).all.isNotEmpty())
            }

            userId = "other-$userId"
            UserWise.userId = userId
            UserWise.onStart()
            // heard[1] is the first callback after "stop"; false shows the new user starts without
            // the previous session.
            assertEquals("start:false", heard[1])
            idleUntil("the new session") { UserWise.isSessionInitialized() }
            assertTrue(UserWise.sessionId != firstSession)
            assertEquals(UserWise.sessionId, backendUser().sessionIds.single())
        } finally {
            UserWise.removeStateListener(listener)
        }
    }
}
