/*
 * Content implements Schedulable with latches that count down on start and end, so the tests can
 * await each trigger with a timeout. A count still at 1 later means that trigger never fired. The
 * tests check that times already past fire at once, that near times fire on time, and that add
 * calls reject missing times. They check that player-local times use the device's zone, and that
 * removed or reset content never fires.
 */
package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.internal.scheduled.Schedulable
import io.userwise.userwise_sdk.internal.scheduled.SchedulableContentController
import io.userwise.userwise_sdk.internal.scheduled.SchedulableTimezoneType
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** When scheduled content starts and ends: UTC and player-local times, times past, removal. */
@RunWith(RobolectricTestRunner::class)
class SchedulingRulesTest {
    private class Content(
        override val startAtTime: Date?,
        override val endAtTime: Date? = null,
        override val timezoneType: SchedulableTimezoneType? = SchedulableTimezoneType.UTC,
    ) : Schedulable {
        /**
         * A count of 1 means not started, and 0 means started.
         */
        val started = CountDownLatch(1)
        val ended = CountDownLatch(1)
        override fun startTrigger() = started.countDown()
        override fun endTrigger() = ended.countDown()
    }

    /**
     * JUnit makes a new test instance for each test, so each test gets its own controller.
     */
    private val controller = SchedulableContentController(UserWise)
    private fun inMs(ms: Long) = Date(System.currentTimeMillis() + ms)

    @Test
    fun utcAndPastTimesFireAtTheirTime() {
        val past = Content(inMs(-60_000), endAtTime = inMs(-1_000))
        val soon = Content(inMs(800), endAtTime = inMs(1_000))
        // Both calls accept content whose times are already past, and it fires within 300 ms.
        assertTrue(controller.addUpcomingSchedulable(past))
        assertTrue(controller.addEndingSchedulable(past))
        controller.addUpcomingSchedulable(soon)
        controller.addEndingSchedulable(soon)

        assertTrue(past.started.await(300, TimeUnit.MILLISECONDS))
        assertTrue(past.ended.await(300, TimeUnit.MILLISECONDS))
        // soon is 800 ms away, so it has not started after 400 ms but has within the next 2 s.
        assertFalse(soon.started.await(400, TimeUnit.MILLISECONDS))
        assertTrue(soon.started.await(2, TimeUnit.SECONDS))
        assertTrue(soon.ended.await(2, TimeUnit.SECONDS))
        // A null start is rejected.
        assertFalse(controller.addUpcomingSchedulable(Content(null)))
        // This Content has no end time, so adding it as ending is rejected.
        assertFalse(controller.addEndingSchedulable(Content(inMs(0))))
    }

    @Test
    fun playerLocalTimesAreTheDevicesWallClock() {
        val saved = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        try {
            // 2 × 3600 × 1000 = 7,200,000 ms.
            val twoHours = 2 * 3600 * 1000L
            // With the device zone at +2 h, this local start of now plus 2 h 800 ms fires about
            // 800 ms from now.
            val local = Content(inMs(twoHours + 800), timezoneType = SchedulableTimezoneType.PLAYER_LOCAL)
            val utc = Content(inMs(twoHours + 800))
            controller.addUpcomingSchedulable(local)
            controller.addUpcomingSchedulable(utc)
            assertFalse(local.started.await(400, TimeUnit.MILLISECONDS))
            assertTrue(local.started.await(2, TimeUnit.SECONDS))
            // The UTC copy is still 2 h away, so it has not started.
            assertEquals(1, utc.started.count)
        } finally {
            TimeZone.setDefault(saved)
            // Resetting drops the UTC start that is still pending 2 h out.
            controller.resetSchedulables()
        }
    }

    @Test
    fun removedContentNeverFires() {
        val removed = Content(inMs(300), endAtTime = inMs(300))
        val reset = Content(inMs(300))
        controller.addUpcomingSchedulable(removed)
        controller.addEndingSchedulable(removed)
        controller.addUpcomingSchedulable(reset)
        assertTrue(controller.removeSchedulable(removed))
        controller.resetSchedulables()
        // After the reset nothing remains, so removing reset's task finds nothing.
        assertFalse(controller.removeUpcomingScheduledTask(reset))

        // Sleeps past the 300 ms times, and every count must still be 1.
        Thread.sleep(800)
        assertEquals(1, removed.started.count)
        assertEquals(1, removed.ended.count)
        assertEquals(1, reset.started.count)
    }
}
