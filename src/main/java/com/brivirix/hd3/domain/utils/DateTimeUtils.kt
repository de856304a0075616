/*
 * Turns epoch milliseconds into a Calendar set to UTC, whatever the device zone.
 */
package com.brivirix.hd3.domain.utils

import java.util.Calendar
import java.util.TimeZone

object DateTimeUtils {
    @JvmStatic
    fun createCalendar(millis: Long): Calendar =
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = millis }
}
