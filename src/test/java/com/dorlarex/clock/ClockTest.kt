/*
 * Checks the world-clock page opened as tab 1. It covers searching for a city and adding it, the
 * time and offset lines of its row, and removing it. It also checks that the big clock follows the
 * default zone, that the next-alarm line appears, and how Cities words offsets.
 */
package com.dorlarex.clock

import android.content.Intent
import android.widget.EditText
import com.dorlarex.clock.model.Cities
import com.dorlarex.clock.ui.Format
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone

class ClockTest : AppTest() {
    private val zone = TimeZone.getDefault()

    @After fun zoneBack() = TimeZone.setDefault(zone)

    private fun search(root: android.view.View, q: String) {
        // The page is expected to show exactly one search field while searching; single() fails
        // otherwise.
        all(root).filterIsInstance<EditText>().single { it.isShown }.setText(q)
        idle()
    }

    @Test fun aCityIsFoundAddedShownAndRemoved() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
        val root = launch(tab = 1).get().window.decorView
        assertTrue(shows(root, "No world clocks"))
        assertTrue(shows(root, "No alarm on"))
        tap(root, "Add city")
        // A query matching no city must leave Tokyo out of the results.
        search(root, "qqxz")
        assertFalse(shows(root, "Tokyo"))
        search(root, "tok")
        tap(root, "Tokyo")
        // Cities are stored as zone ids, not as the names shown.
        assertEquals(listOf("Asia/Tokyo"), store.cities)

        val now = Instant.now()
        val there = now.atZone(ZoneId.of("Asia/Tokyo"))
        assertTrue(shows(root, "Tokyo"))
        assertTrue(shows(root, Format.time(app, there.hour, there.minute)))
        // The row's second line ends with " · " and the short offset, e.g. "+9" style text for
        // Tokyo.
        assertTrue(shownTexts(root).any { it.endsWith(" · " + Cities.offsetShort("Asia/Tokyo", now)) })

        tap(root, "Tokyo")
        val ahead = Cities.offsetText("Asia/Tokyo", Instant.now())
        // London is UTC+0 or +1 depending on the season and Tokyo is +9, so this reads "9 h ahead"
        // or "8 h ahead"; the regex accepts any whole hours.
        assertTrue(ahead, ahead.matches(Regex("\\d+ h ahead")))
        assertTrue(shows(root, ahead))
        tap(root, "Remove")
        assertTrue(store.cities.isEmpty())
        assertTrue(shows(root, "No world clocks"))
    }

    @Test fun thePageFollowsTheClockAndTheNextAlarm() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val root = launch(tab = 1).get().window.decorView
        val utc = ZonedDateTime.now(ZoneId.of("UTC"))
        assertTrue(shows(root, Format.digits(app, utc.hour, utc.minute)))
        assertTrue(shows(root, Format.longDate(utc)))

        // A zone change reaches the page at once.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"))
        app.sendBroadcast(Intent(Intent.ACTION_TIMEZONE_CHANGED))
        idle()
        val kathmandu = ZonedDateTime.now(ZoneId.of("Asia/Kathmandu"))
        // Kathmandu is UTC+5:45, so both the hour and the minute differ from UTC and the shown
        // digits prove the change took effect.
        assertTrue(shows(root, Format.digits(app, kathmandu.hour, kathmandu.minute)))

        val at = kathmandu.plusHours(2)
        com.dorlarex.clock.engine.Scheduler.save(app, store.newAlarm(at.hour, at.minute))
        idle()
        // The alarm keeps only hour and minute, so the expected instant drops seconds and nanos
        // before formatting.
        assertTrue(shows(root, "Next alarm " + Format.dayAndTime(app, at.withSecond(0).withNano(0).toInstant().toEpochMilli())))
    }

    @Test fun offsetsReadInWords() {
        // A January date keeps New York on standard time and London on GMT, so the offsets are −5,
        // 0, +5:30 and +9.
        val now = Instant.parse("2026-01-15T12:00:00Z")
        val utc = ZoneId.of("UTC")
        assertEquals("9 h ahead", Cities.offsetText("Asia/Tokyo", now, utc))
        assertEquals("5 h 30 min ahead", Cities.offsetText("Asia/Kolkata", now, utc))
        assertEquals("5 h behind", Cities.offsetText("America/New_York", now, utc))
        assertEquals("Same time", Cities.offsetText("Europe/London", now, utc))
        assertEquals("+5 30 min", Cities.offsetShort("Asia/Kolkata", now, utc))
    }
}
