package com.dranebex.core.models

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Ordered so that Calendar.DAY_OF_WEEK minus one indexes it: Sunday is 1, giving index 0.
 */
private val WEEKDAYS = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")

/**
 * A business schedule: weekly opening [hours] in the schedule's [timezone], and [holidays] (read
 * from the document's included entries).
 *
 * [hours] maps a weekday name ("monday") to its open ranges, each a pair of minutes of the day
 * with the end excluded: `{"monday": [[540, 1020]]}` is open from 9:00 to 17:00.
 */
data class KusSchedule(
    var id: String? = null,
    val timezone: String? = null,
    val hours: Map<String, List<List<Int>>> = emptyMap(),
    var holidays: List<KusHoliday> = emptyList(),
    var rawJson: Any? = null,
) {
    /**
     * A holiday: closed from [startDate] to [endDate], both days included ("2026-12-25").
     */
    data class KusHoliday(
        val name: String? = null,
        val startDate: String,
        val endDate: String,
    )

    /**
     * Whether the schedule is open at [now]: not on a holiday and within an open range of that
     * weekday, both in the schedule's time zone (UTC when it has none).
     */
    fun isActiveBusinessHours(now: Date = Date()): Boolean {
        /**
         * TimeZone.getTimeZone falls back to GMT for an unknown zone id rather than failing.
         */
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone ?: "UTC")).apply { time = now }
        val day = String.format(
            Locale.US, "%04d-%02d-%02d",
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)
        )
        // ISO dates compare in date order as plain strings.
        if (holidays.any { day >= it.startDate && day <= it.endDate }) return false
        /**
         * Minutes since midnight: 9:30 is 9 * 60 + 30 = 570, which lies in [540, 1020).
         */
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        /**
         * A weekday with no entry is closed all day; a range without exactly two numbers is
         * ignored.
         */
        return hours[WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - 1]].orEmpty().any {
            it.size == 2 && minute >= it[0] && minute < it[1]
        }
    }
}
