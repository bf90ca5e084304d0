/*
 * Checks how a chat setting parsed from the shared SETTINGS fixture picks its availability from
 * its own flags and a schedule, how a schedule reads business hours and holidays in its own time
 * zone, and when push notifications count as enabled. Each test starts from the parsed `setting`
 * and varies one thing with `copy`.
 */
package com.dranebex.core.models

import com.dranebex.core.KusDocuments.SETTINGS
import com.dranebex.core.KusDocuments.doc
import com.dranebex.core.KusDocuments.entry
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusChatAvailability.KUS_DISABLED
import com.dranebex.core.models.KusChatAvailability.KUS_OFFLINE
import com.dranebex.core.models.KusChatAvailability.KUS_ONLINE
import com.dranebex.core.models.KusSchedule.KusHoliday
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.util.Date

class KusChatSettingTest {
    /**
     * Parsed once per test instance through the Moshi adapter from the SETTINGS fixture, wrapped
     * as a chat_settings entry with id s1; the `!!` makes construction fail if the adapter answers
     * null.
     */
    private val setting =
        KusServiceLocator.getMoshi().adapter(KusChatSetting::class.java).fromJson(doc(entry("chat_settings", "s1", SETTINGS)))!!

    /**
     * Instant.parse needs a full ISO-8601 instant with a zone, such as a trailing Z, and throws on
     * anything else.
     */
    private fun at(instant: String) = Date.from(Instant.parse(instant))

    @Test
    fun availabilityFollowsTheSettingsAndTheSchedule() {
        val days = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
        // Every weekday gets the single range 0 to 1440, which the asserts treat as open all day;
        // `closed` has no hours at all.
        val open = KusSchedule(timezone = "UTC", hours = days.associateWith { listOf(listOf(0, 1440)) })
        val closed = KusSchedule(timezone = "UTC")
        val holiday = open.copy(holidays = listOf(KusHoliday("All", "2000-01-01", "2999-12-31")))
        // The fixture stores KUS_OFFLINE. The asserts trace the order: enabled = false gives
        // KUS_DISABLED even when open, a stored KUS_ONLINE wins even when closed, and otherwise a
        // null or open schedule gives KUS_ONLINE while closed or holiday hours give KUS_OFFLINE.
        assertEquals(KUS_OFFLINE, setting.availability)
        assertEquals(KUS_DISABLED, setting.copy(enabled = false).isChatAvailable(open))
        assertEquals(KUS_ONLINE, setting.copy(availability = KUS_ONLINE).isChatAvailable(closed))
        assertEquals(KUS_ONLINE, setting.isChatAvailable(null))
        assertEquals(KUS_ONLINE, setting.isChatAvailable(open))
        assertEquals(KUS_OFFLINE, setting.isChatAvailable(closed))
        assertEquals(KUS_OFFLINE, setting.isChatAvailable(holiday))
    }

    @Test
    fun businessHoursAreReadInTheScheduleTimeZone() {
        // Monday 2 March 2026 in New York (UTC-5): 8:30, 10:00 and 17:00.
        val schedule = KusSchedule(timezone = "America/New_York", hours = mapOf("monday" to listOf(listOf(540, 1020))))
        // The asserts read the pairs as minutes from local midnight: 13:30Z is 8:30 in New York,
        // before 540 (9:00), so the shop is closed.
        assertFalse(schedule.isActiveBusinessHours(at("2026-03-02T13:30:00Z")))
        assertTrue(schedule.isActiveBusinessHours(at("2026-03-02T15:00:00Z")))
        // 22:00Z is 17:00 local, exactly 1020, and counts as closed, so the end of a range is
        // exclusive.
        assertFalse(schedule.isActiveBusinessHours(at("2026-03-02T22:00:00Z")))
        // The holiday runs to the Monday itself and still closes it, so its end date is inclusive.
        val holiday = schedule.copy(holidays = listOf(KusHoliday(null, "2026-03-01", "2026-03-02")))
        assertFalse(holiday.isActiveBusinessHours(at("2026-03-02T15:00:00Z")))
        // The next Monday falls after the daylight-saving change, so New York is at UTC-4 and
        // 14:00Z is 10:00 local, inside the hours.
        assertTrue(holiday.isActiveBusinessHours(at("2026-03-09T14:00:00Z")))
    }

    @Test
    fun pushNeedsAnOrgKeySet() {
        // The fixture's setting has no org key sets; an empty list still disables push, and one
        // key set enables it.
        assertFalse(setting.isPushNotificationEnabled())
        assertFalse(setting.copy(orgPubNubKeysets = emptyList()).isPushNotificationEnabled())
        assertTrue(setting.copy(orgPubNubKeysets = listOf(setting.sharedPubNubKeySet)).isPushNotificationEnabled())
    }
}
