package io.userwise.example

import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend

/**
 * Runs ExampleActivity under Robolectric against the back-end stand-in: starts it, idles the main
 * looper until the session is up and the content has loaded, sends an event, then stops it.
 * Run with `mvn -B -Pexample test`; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun run() {
        StubBackend.start(File("stubs/content.json"))
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val app = controller.get()
        idleUntil { app.sessionStarted && app.loaded.size == 5 }
        app.completeLevel(5)
        idleUntil { app.eventSent }
        controller.pause().stop().destroy()
        println("Example done: the back end kept ${StubBackend.user("example-player").events.size} event(s)")
    }
}
