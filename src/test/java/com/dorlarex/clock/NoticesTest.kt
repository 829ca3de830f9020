/*
 * Exercises the notice posted ahead of an alarm under the tag "notice" and the alarm's id. It
 * checks the notice's title, its when time and its action buttons. Buttons are pressed by sending
 * their PendingIntents and then running the looper, as the system would. ahead() saves through
 * Scheduler.save with a chosen save time, so a test can have the notice posted at once or only
 * later by the NOTICE entry. The lead in these tests is one hour: 30 minutes away gets the notice
 * on saving, while 180 minutes away gets a NOTICE armed at pendingAt − 3,600,000.
 */
package com.dorlarex.clock

import android.app.Notification
import android.app.NotificationManager
import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.model.Alarm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

class NoticesTest : AppTest() {
    private fun notice(id: Long): Notification? = notifications.getNotification("notice", id.toInt())
    private fun title(n: Notification?) = n!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun press(n: Notification?, label: String) {
        n!!.actions.single { it.title == label }.actionIntent.send()
        idle()
    }
    private fun at(action: String, id: Long) = armed(action)
        .filter { shadowOf(it.operation).savedIntent.getLongExtra("id", 0) == id }.map { it.triggerAtTime }

    /** An alarm [min] minutes ahead (at its whole minute), saved as the editor saves it. */
    private fun ahead(min: Long, days: Int, nowMs: Long = System.currentTimeMillis()): Alarm {
        // Truncating to the minute makes the expected ring instant match what an hour-and-minute
        // alarm can hold.
        val t = ZonedDateTime.now().plusMinutes(min).truncatedTo(ChronoUnit.MINUTES)
        val a = store.newAlarm(t.hour, t.minute).copy(days = days)
        Scheduler.save(app, a, nowMs)
        return store.alarm(a.id)!!
    }

    @Test fun aRepeatingAlarmWithinTheLeadIsSkippedFromItsNoticeAndTheSkipUndone() {
        val a = ahead(30, 0x7F)
        val up = notice(a.id)
        assertTrue(title(up).startsWith("Alarm at "))
        assertEquals(a.pendingAt, up!!.`when`)
        press(up, "Skip this one")

        val ring = ZonedDateTime.ofInstant(Instant.ofEpochMilli(a.pendingAt), ZoneId.systemDefault())
        assertEquals(ring.toLocalDate().toEpochDay(), store.alarm(a.id)!!.skipDay)
        // Skipping keeps the alarm but moves its only FIRE to the same wall time on the next day,
        // computed in the system zone.
        assertEquals(listOf(ring.plusDays(1).toInstant().toEpochMilli()), at(Scheduler.FIRE, a.id))
        val skipped = notice(a.id)
        assertTrue(title(skipped).startsWith("Skipped: "))
        press(skipped, "Undo")
        // Undo must restore the stored alarm field for field and leave Skip as the only button.
        assertEquals(a, store.alarm(a.id))
        assertEquals(listOf(a.pendingAt), at(Scheduler.FIRE, a.id))
        assertEquals(listOf("Skip this one"), notice(a.id)!!.actions.map { it.title.toString() })
    }

    @Test fun aOneShotIsTurnedOffAndASnoozeDismissedFromTheirNotices() {
        val once = ahead(30, 0)
        press(notice(once.id), "Turn off")
        assertFalse(store.alarm(once.id)!!.enabled)
        assertTrue(at(Scheduler.FIRE, once.id).isEmpty())
        assertNull(notice(once.id))

        val until = System.currentTimeMillis() + 600_000
        // The regular ring is three hours off, but a snooze ten minutes ahead is armed instead and
        // falls inside the lead, so a notice appears.
        val z = ahead(180, 0x7F).copy(snoozedUntil = until).also { Scheduler.save(app, it) }
        assertEquals(listOf(until), at(Scheduler.FIRE, z.id))
        val snoozed = notice(z.id)
        assertTrue(title(snoozed).startsWith("Snoozed until "))
        press(snoozed, "Dismiss")
        val b = store.alarm(z.id)!!
        assertEquals(0L, b.snoozedUntil)
        assertTrue(b.enabled && b.pendingAt > until)
        assertEquals(listOf(b.pendingAt), at(Scheduler.FIRE, z.id))
        assertNull(notice(z.id))
    }

    @Test fun aStaleButtonOnlyRefreshesTheNotice() {
        val a = ahead(30, 0x7F)
        val old = notice(a.id)
        val t = ZonedDateTime.now().plusMinutes(40)
        Scheduler.save(app, a.copy(hour = t.hour, minute = t.minute))
        val moved = store.alarm(a.id)!!
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // The old notice's button was built for the alarm's earlier time. Pressing it must not
        // skip the moved alarm, only repost the notice with the new time; everything was cancelled
        // first so the repost can be seen.
        press(old, "Skip this one")
        assertEquals(moved, store.alarm(a.id))
        assertEquals(listOf(moved.pendingAt), at(Scheduler.FIRE, a.id))
        assertEquals(moved.pendingAt, notice(a.id)!!.`when`)
    }

    @Test fun theNoticeIsArmedForTheLeadPointAndDeletingClearsItAll() {
        val far = ahead(180, 0x7F)
        assertNull(notice(far.id))
        assertEquals(listOf(far.pendingAt - 3_600_000), at(Scheduler.NOTICE, far.id))

        // Saved an hour ago: its lead point has come since, so the armed check posts the notice.
        val a = ahead(30, 0, System.currentTimeMillis() - 3_600_000)
        // At the save time an hour ago the ring was 90 minutes off, beyond the lead, so no notice
        // was posted; its NOTICE was armed for 30 minutes ago and is sent by hand.
        assertNull(notice(a.id))
        val check = armed(Scheduler.NOTICE).single { it.triggerAtTime == a.pendingAt - 3_600_000 }
        check.operation!!.send()
        idle()
        assertEquals(a.pendingAt, notice(a.id)!!.`when`)

        val old = notice(a.id)
        Scheduler.delete(app, a.id)
        Scheduler.delete(app, far.id)
        assertNull(notice(a.id))
        // Deleting removes both the FIRE and the NOTICE entries, leaving AlarmManager empty.
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        // A button from a deleted alarm's notice must neither recreate the alarm nor post a
        // notice.
        press(old, "Turn off")
        assertTrue(store.alarms.isEmpty())
        assertNull(notice(a.id))
    }
}
