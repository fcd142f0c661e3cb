/*
 * Converts between Date and UTC timestamps of the form yyyy-MM-ddTHH:mm:ssZ using one shared
 * formatter, whose time zone each method sets to UTC before use.
 */
package io.userwise.userwise_sdk.internal.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

internal object DateTimeUtils {
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

    internal fun dateFromISO8601(dateStr: String): Date? {
        var date: Date? = null
        var formatedDate = dateStr
        // A +00:00 suffix is rewritten to Z, so 2020-01-02T03:04:05+00:00 parses like the Z form;
        // input still lacking a Z, such as a +05:00 offset, returns null.
        if (formatedDate.contains("+00:00"))
            formatedDate = formatedDate.replace("+00:00", "Z")
        if (formatedDate.contains("Z") == false)
            return null

        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        try {
            date = dateFormatter.parse(formatedDate)
        } catch (exception: ParseException) {
            // unparseable input yields null
        }
        return date
    }

    internal fun iso8601FromDate(date: Date): String {
        dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormatter.format(date)
    }
}
