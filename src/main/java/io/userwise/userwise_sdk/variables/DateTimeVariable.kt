/*
 * Date variable whose value falls back to defaultValue when no Date current value is set.
 */
package io.userwise.userwise_sdk.variables

import io.userwise.userwise_sdk.internal.utils.DateTimeUtils

import java.util.Date

data class DateTimeVariable internal constructor(
    override val name: String,
    override val defaultValue: Date,
) : Variable(name, VariableType.DATETIME, defaultValue) {
    val value get(): Date {
        return getDateTime() ?: defaultValue
    }

    /**
     * Formats the resolved value, so it shows the default date while no current value exists.
     */
    val iso8601: String get() {
        return DateTimeUtils.iso8601FromDate(value)
    }
}
