package com.dorlarex.clock

import android.media.AudioManager
import android.view.KeyEvent
import android.widget.EditText
import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.model.Alarm
import com.dorlarex.clock.model.Schedule
import com.dorlarex.clock.ui.Design
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

class AlarmsTest : AppTest() {
    private fun key(a: android.app.Activity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        idle()
    }

    @Test fun anAlarmTypedInTheEditorIsSavedListedAndArmed() {
        val screen = launch().get()
        val root = screen.window.decorView
        assertTrue(shows(root, "No alarms"))
        tap(root, "Add alarm")
        // The keypad opens on the hour: 8, 30, then PM (a 12-hour clock here).
        for (d in "0830") key(screen, KeyEvent.KEYCODE_0 + (d - '0'))
        tap(root, "PM")
        tapDescribed(root, "Mon")
        tapDescribed(root, "Wed")
        all(root).filterIsInstance<EditText>().single().setText("Gym")
        tap(root, "Save")

        val a = store.alarms.single()
        assertEquals(listOf(20, 30, 0b101, "Gym"), listOf(a.hour, a.minute, a.days, a.label))
        assertTrue(a.enabled)
        val at = armed(Scheduler.FIRE).single()
        assertEquals(a.pendingAt, at.triggerAtTime)
        val ring = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(at.triggerAtTime), ZoneId.systemDefault())
        assertEquals(LocalTime.of(20, 30), ring.toLocalTime())
        assertTrue(ring.dayOfWeek in setOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY))
        assertTrue(shows(root, "8:30") && shows(root, "Mon, Wed · Gym"))
        assertFalse(shows(root, "No alarms"))
    }

    @Test fun deleteTakesTwoTaps() {
        Scheduler.save(app, store.newAlarm(6, 0))
        val root = launch().get().window.decorView
        tap(root, "6:00")
        tap(root, "Delete")
        assertEquals(1, store.alarms.size)
        tap(root, "Tap to delete")
        assertTrue(store.alarms.isEmpty())
        assertTrue(armed(Scheduler.FIRE).isEmpty())
        assertTrue(shows(root, "No alarms"))
    }

    @Test fun theListIsSortedAndTheCardNamesTheNextAlarm() {
        val soon = ZonedDateTime.now().plusHours(3).plusMinutes(1)
        Scheduler.save(app, store.newAlarm(23, 59).copy(enabled = false))
        Scheduler.save(app, store.newAlarm(soon.hour, soon.minute).copy(label = "Soon"))
        Scheduler.save(app, store.newAlarm(0, 1).copy(enabled = false))
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0)
        val root = launch().get().window.decorView
        val times = shownTexts(root).filter { it == "12:01" || it == "11:59" || it == "%d:%02d".format((soon.hour + 11) % 12 + 1, soon.minute) }
        assertEquals("12:01", times.first())
        assertEquals("11:59", times.last())
        assertTrue(shownTexts(root).any { it.startsWith("in 3 h") })
        assertTrue(shows(root, "Soon"))
        assertTrue(shows(root, "Alarm volume is off. Alarms will light the screen but make no sound."))
    }

    @Test fun switchingOffDisarmsAndUndoTakesBackASkip() {
        val first = Schedule.nextFire(9, 15, 0x7F, ZonedDateTime.now())
        val daily = store.newAlarm(9, 15).copy(days = 0x7F, skipDay = first.toLocalDate().toEpochDay())
        Scheduler.save(app, daily)
        val off = store.newAlarm(10, 0)
        Scheduler.save(app, off)
        val root = launch().get().window.decorView
        val row = all(root).first { it.contentDescription == "10:00 AM, Once, on" }
        all(row).single { it is Design.OnOff }.performClick()
        idle()
        assertFalse(store.alarm(off.id)!!.enabled)
        assertEquals(0L, store.alarm(off.id)!!.pendingAt)
        assertEquals(listOf(store.alarm(daily.id)!!.pendingAt), armed(Scheduler.FIRE).map { it.triggerAtTime })
        assertEquals(first.plusDays(1).toInstant().toEpochMilli(), store.alarm(daily.id)!!.pendingAt)

        tap(root, "Undo")
        assertEquals(0L, store.alarm(daily.id)!!.skipDay)
        assertEquals(first.toInstant().toEpochMilli(), store.alarm(daily.id)!!.pendingAt)
        assertFalse(shows(root, "Undo"))
    }

    @Test fun pageKeysTurnALongList() {
        repeat(20) { Scheduler.save(app, store.newAlarm(1 + it % 12, it)) }
        val screen = launch().get()
        val root = screen.window.decorView
        val firstPage = shownTexts(root).first { it.contains(" / ") }
        assertTrue(firstPage.startsWith("1 / "))
        key(screen, KeyEvent.KEYCODE_PAGE_DOWN)
        assertTrue(shows(root, "2 / " + firstPage.substringAfter(" / ")))
        key(screen, KeyEvent.KEYCODE_PAGE_UP)
        assertTrue(shows(root, firstPage))
    }

    @Test fun alarmsOutliveTheProcess() {
        val a = store.newAlarm(5, 45).copy(days = 0b11, label = "Run", snoozedUntil = 7L, skipDay = 9L, pendingAt = 11L)
        store.put(a)
        com.dorlarex.clock.model.Store.reset()
        assertEquals(a, store.alarm(a.id))
        assertEquals(a, Alarm.fromJson(a.toJson()))
        assertNull(store.alarm(a.id + 1))
    }
}
