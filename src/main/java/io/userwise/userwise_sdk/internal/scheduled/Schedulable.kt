package io.userwise.userwise_sdk.internal.scheduled

import java.util.Date

/**
 * Content that starts and ends at given times; SchedulableContentController fires the triggers.
 */
interface Schedulable {
    val startAtTime: Date?
    val endAtTime: Date?
    val timezoneType: SchedulableTimezoneType?

    fun startTrigger()
    fun endTrigger()
}
