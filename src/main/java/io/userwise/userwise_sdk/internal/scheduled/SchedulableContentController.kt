/*
 * Schedules start and end triggers for Schedulable items on a thread pool and keeps one pending
 * future per item in each of two maps. Each add turns the item's start or end time into a
 * millisecond delay, adjusted by the device timezone for player-local items. Each task removes its
 * own map entry after firing. Removing an item cancels whatever is still pending in both maps, and
 * a listener on the UserWise instance clears everything when a start arrives without an
 * initialized session.
 */
package io.userwise.userwise_sdk.internal.scheduled

import io.userwise.userwise_sdk.UserWise
import io.userwise.userwise_sdk.UserWiseStateListener
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class SchedulableContentController (
    private val userWise: UserWise,
) {
    /**
     * The core pool has 10 threads, so up to 10 triggers can run at once.
     */
    private val executor: ScheduledThreadPoolExecutor = ScheduledThreadPoolExecutor(10)
    private val scheduledUpcomingTasks = ConcurrentHashMap<Schedulable, ScheduledFuture<*>>()
    private val scheduledEndingTasks = ConcurrentHashMap<Schedulable, ScheduledFuture<*>>()

    init {
        userWise.addStateListener(object : UserWiseStateListener {
            override fun onStart(isSessionInitialized: Boolean) {
                // Only a fresh start clears pending tasks; a start within a session keeps them
                // scheduled.
                if (!isSessionInitialized) {
                    resetSchedulables()
                }
            }

            override fun onStop() {

            }

            override fun onSessionInitialized(sessionId: String) {

            }

        })
    }

    fun resetSchedulables() {
        // iterate over copies, removeSchedulable modifies the maps
        scheduledUpcomingTasks.keys.toList().forEach { removeSchedulable(it) }
        scheduledEndingTasks.keys.toList().forEach { removeSchedulable(it) }
    }

    /**
     * Always returns true, whether or not anything was scheduled.
     */
    fun removeSchedulable(schedulable: Schedulable): Boolean {
        removeUpcomingScheduledTask(schedulable)
        removeEndingScheduledTask(schedulable)
        return true
    }

    fun addUpcomingSchedulable(schedulable: Schedulable): Boolean {
        // Items with no start time are not scheduled and report false.
        val startAt = schedulable.startAtTime ?: return false

        var startsAtMs: Long = startAt.time

        val nowMs = Date().time


        val delay = when (schedulable.timezoneType) {
            SchedulableTimezoneType.UTC -> {
                startsAtMs - nowMs
            }
            SchedulableTimezoneType.PLAYER_LOCAL -> {
                val timezone = TimeZone.getDefault()
                // The instant is shifted back by the local UTC offset. On a UTC+2 device, a start
                // stored as 12:00 UTC fires at 10:00 UTC, which is 12:00 local.
                val offset = -timezone.getOffset(startsAtMs).toLong()
                startsAtMs += offset
                startsAtMs - nowMs
            }
            else -> 0L
        }


        // Times already past give a negative delay, which is clamped to zero so the trigger runs
        // at once.
        val scheduledFuture = executor.schedule({
            schedulable.startTrigger()
            removeUpcomingScheduledTask(schedulable)
        }, delay.coerceAtLeast(0), TimeUnit.MILLISECONDS)

        scheduledUpcomingTasks[schedulable] = scheduledFuture
        return true
    }

    fun removeUpcomingScheduledTask(schedulable: Schedulable): Boolean {
        // Returns false when nothing is stored for this item.
        val scheduledTask = scheduledUpcomingTasks[schedulable] ?: return false
        scheduledUpcomingTasks.remove(schedulable)
        if (!scheduledTask.isCancelled && !scheduledTask.isDone) {
            // cancel(false) does not interrupt a trigger that is already running.
            scheduledTask.cancel(false)
        }
        return true
    }

    fun addEndingSchedulable(schedulable: Schedulable): Boolean {
        // Mirrors addUpcomingSchedulable, using the end time and endTrigger.
        val endAt = schedulable.endAtTime ?: return false

        var endsAtMs = endAt.time
        val nowMs = Date().time

        val delay = when (schedulable.timezoneType) {
            SchedulableTimezoneType.UTC -> {
                endsAtMs - nowMs
            }
            SchedulableTimezoneType.PLAYER_LOCAL -> {
                val timezone = TimeZone.getDefault()
                val offset = -timezone.getOffset(endsAtMs).toLong()
                endsAtMs += offset
                endsAtMs - nowMs
            }
            else -> 0L
        }


        val scheduledFuture = executor.schedule({
            schedulable.endTrigger()
            removeEndingScheduledTask(schedulable)
        }, delay.coerceAtLeast(0), TimeUnit.MILLISECONDS)

        scheduledEndingTasks[schedulable] = scheduledFuture
        return true
    }

    fun removeEndingScheduledTask(schedulable: Schedulable): Boolean {
        val scheduledTask = scheduledEndingTasks[schedulable] ?: return false
        scheduledEndingTasks.remove(schedulable)
        if (!scheduledTask.isCancelled && !scheduledTask.isDone) {
            scheduledTask.cancel(false)
        }
        return true
    }
}
