/*
 * Checks the day bitmask helpers in Days and Schedule, and how Scheduler.save, next and delete
 * manage FIRE entries. Days uses bit 0 for Monday through bit 6 for Sunday, and summary lists days
 * from the given first day of the week. The second test saves four alarms at a fixed now and
 * checks which get a pendingAt and an armed FIRE.
 */
package com.dorlarex.clock

import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.model.Days
import com.dorlarex.clock.model.Schedule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

class ScheduleTest : AppTest() {
    @Test fun daysAreBitsFromMondayAndReadInWeekOrder() {
        var days = 0
        for (d in listOf(DayOfWeek.MONDAY, DayOfWeek.SUNDAY, DayOfWeek.WEDNESDAY)) days = Days.toggle(days, d)
        // Monday is bit 0, Wednesday bit 2 and Sunday bit 6: 1 + 4 + 64 = 0b1000101.
        assertEquals(0b1000101, days)
        assertEquals("Sun, Mon, Wed", Days.summary(days, DayOfWeek.SUNDAY))
        assertEquals("Mon, Wed, Sun", Days.summary(days, DayOfWeek.MONDAY))
        assertEquals(listOf("Once", "Every day", "Weekdays", "Weekends"),
            listOf(0, 0x7F, 0x1F, 0x60).map { Days.summary(it, DayOfWeek.MONDAY) })
        // A week starting Saturday ends on Friday.
        assertEquals(DayOfWeek.FRIDAY, Days.week(DayOfWeek.SATURDAY).last())
        assertEquals(0b1000001, Days.toggle(days, DayOfWeek.WEDNESDAY))
        // Schedule reads the same bits: a Monday alarm rings on a Monday.
        val after = ZonedDateTime.of(2026, 3, 4, 12, 0, 0, 0, ZoneId.of("UTC"))
        // 4 March 2026 is a Wednesday, so a Monday-only alarm at 7:00 next rings on 9 March.
        assertEquals(LocalDate.of(2026, 3, 9), Schedule.nextFire(7, 0, 0b1, after).toLocalDate())
    }

    @Test fun savingArmsEachAlarmApartAndNextTakesTheNearest() {
        val now = System.currentTimeMillis()
        val a = store.newAlarm(3, 0)
        val b = store.newAlarm(4, 0).copy(snoozedUntil = now + 60_000L, enabled = false)
        val c = store.newAlarm(5, 0).copy(enabled = false)
        // A skip whose day has passed is dropped on saving.
        val d = store.newAlarm(6, 0).copy(days = 0x7F, skipDay = LocalDate.now().minusDays(3).toEpochDay())
        // All four are saved at the same fixed now, so the snooze instant is known exactly.
        for (x in listOf(a, b, c, d)) Scheduler.save(app, x, now)

        assertEquals(0L, store.alarm(c.id)!!.pendingAt)
        assertEquals(0L, store.alarm(d.id)!!.skipDay)
        // A disabled alarm with a snooze still gets the snooze as its pendingAt and stays armed,
        // while c, disabled without one, gets none.
        assertEquals(now + 60_000L, store.alarm(b.id)!!.pendingAt)
        assertEquals(setOf(store.alarm(a.id)!!.pendingAt, now + 60_000L, store.alarm(d.id)!!.pendingAt),
            armed(Scheduler.FIRE).map { it.triggerAtTime }.toSet())
        // next returns the alarm and its instant; the one-minute snooze is expected to be nearest.
        assertEquals(b.id to now + 60_000L, Scheduler.next(store, now)?.let { it.first.id to it.second })

        Scheduler.delete(app, b.id)
        assertEquals(2, armed(Scheduler.FIRE).size)
        // Disabling the last two leaves nothing armed and next returns null.
        for (x in listOf(a, d)) Scheduler.save(app, store.alarm(x.id)!!.copy(enabled = false), now)
        assertNull(Scheduler.next(store, now))
        assertEquals(0, armed(Scheduler.FIRE).size)
    }
}
