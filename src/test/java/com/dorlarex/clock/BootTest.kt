/*
 * Drives the app's receivers with system broadcasts and checks what the store, AlarmManager and
 * notifications hold afterwards. The broadcasts are locked and normal boot, shutdown, time and
 * zone changes, package replacement and exact-alarm permission changes. Each test seeds the store
 * directly, so nothing is armed beforehand. Where elapsed time matters, a test swaps the clock
 * through Clocks.fake for a Now built from wall time, uptime and a third value that the tests
 * raise from 1 to 2 across a reboot. The default time zone is changed by some tests and put back
 * after each one.
 */
package com.dorlarex.clock

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.dorlarex.clock.engine.Clocks
import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.model.Alarm
import com.dorlarex.clock.model.Now
import com.dorlarex.clock.model.Ringing
import com.dorlarex.clock.model.Schedule
import com.dorlarex.clock.model.StopwatchState
import com.dorlarex.clock.model.TimerState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone

/** What the system broadcasts after a restart, a clock change or an update settles and re-arms. */
class BootTest : AppTest() {
    /**
     * Read when the test instance is created, before any test body moves the zone, so zoneBack
     * restores the zone the run started with.
     */
    private val zone = TimeZone.getDefault()
    @After fun zoneBack() = TimeZone.setDefault(zone)
    private fun send(action: String) { app.sendBroadcast(Intent(action)); idle() }
    /**
     * Body text of the notification posted under the given id, or null when none is there; the
     * per-alarm reports are read under 1000 plus the alarm id.
     */
    private fun text(id: Long) =
        notifications.getNotification(id.toInt())?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * Trigger times of the FIRE entries whose intent carries this alarm id as its "id" extra.
     */
    private fun armedAt(id: Long) = armed(Scheduler.FIRE)
        .filter { shadowOf(it.operation).savedIntent.getLongExtra("id", 0) == id }.map { it.triggerAtTime }
    /** An alarm stored (not armed) as pending [min] minutes ago, at its own time. */
    private fun pendingAgo(min: Long, days: Int = 0): Alarm {
        // Storing through store.put rather than Scheduler arms nothing, so only the boot handling
        // can act on the past pendingAt.
        val t = ZonedDateTime.now().minusMinutes(min)
        return store.newAlarm(t.hour, t.minute).copy(days = days, pendingAt = t.toInstant().toEpochMilli()).also(store::put)
    }

    @Test fun aRestartReportsMissedAlarmsAndRingsLateOnes() {
        val now = System.currentTimeMillis()
        val once = pendingAgo(30)
        val daily = pendingAgo(30, days = 0x7F)
        val late = pendingAgo(2)
        val rang = store.newAlarm(6, 0).also(store::put)
        // A daily alarm still ringing at its moment two minutes ago: reported once, armed for tomorrow.
        val rangDaily = pendingAgo(2, days = 0x7F)
        store.ringing = Ringing(listOf(rang.id, rangDaily.id), now - 60_000)
        send(Intent.ACTION_LOCKED_BOOT_COMPLETED)

        assertEquals("The device was off or its clock moved past it", text(1000 + once.id))
        assertEquals(false to 0L, store.alarm(once.id)!!.let { it.enabled to it.pendingAt })
        assertTrue(armedAt(once.id).isEmpty())
        val next = Schedule.nextFire(daily.hour, daily.minute, 0x7F, ZonedDateTime.now()).toInstant().toEpochMilli()
        assertTrue(text(1000 + daily.id) != null && store.alarm(daily.id)!!.enabled)
        assertEquals(listOf(next), armedAt(daily.id))
        val soon = store.alarm(late.id)!!.pendingAt
        // Two minutes overdue still rings: the fresh pendingAt must fall 1.5 to 30 seconds after
        // now and be the only FIRE for it, with no report. Since 30 minutes overdue is reported
        // instead, the cutoff lies between those two ages.
        assertTrue(soon - now in 1_500..30_000)
        assertEquals(listOf(soon), armedAt(late.id))
        assertNull(text(1000 + late.id))
        assertEquals("The device restarted while it rang", text(1000 + rang.id))
        assertFalse(store.alarm(rang.id)!!.enabled)
        assertEquals("The device restarted while it rang", text(1000 + rangDaily.id))
        val tomorrow = Schedule.nextFire(rangDaily.hour, rangDaily.minute, 0x7F, ZonedDateTime.now())
        assertEquals(listOf(tomorrow.toInstant().toEpochMilli()), armedAt(rangDaily.id))
        assertTrue(store.ringing.ids.isEmpty())

        // The second boot broadcast of the same boot reports nothing again; the late ring stands.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Everything was cancelled just before, so any notification found now would have been
        // posted by this second broadcast.
        send(Intent.ACTION_BOOT_COMPLETED)
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(store.alarm(late.id)!!.pendingAt >= soon)
        assertEquals(listOf(store.alarm(late.id)!!.pendingAt), armedAt(late.id))
    }

    @Test fun theStopwatchIsCheckpointedAtShutdownAndATimerThatEndedWhileOffExpires() {
        val now = System.currentTimeMillis()
        var clock = Now(now - 600_000, 10_000, 1)
        Clocks.fake = { clock }
        store.timer = TimerState().started(300_000, clock)
        store.stopwatch = StopwatchState().started(clock)
        clock = Now(now - 60_000, 550_000, 1)
        send(Intent.ACTION_SHUTDOWN)
        // The checkpoint is the uptime at shutdown minus the uptime at start: 550,000 − 10,000 =
        // 540,000 ms.
        assertEquals(540_000L, store.stopwatch.checkpointMs)

        // Uptime starts over after the reboot. The expected finishedAt follows the wall clock: a
        // timer started at now − 600,000 for 300,000 ms ended at now − 300,000, while the device
        // was off.
        clock = Now(now, 3_000, 2)
        send(Intent.ACTION_BOOT_COMPLETED)
        val t = store.timer
        assertTrue(t.finished && t.expired)
        assertEquals(now - 300_000, t.finishedAt)
        assertTrue(notifications.getNotification(1000) != null)
        assertTrue(armedAt(Ringing.TIMER_ID).isEmpty())
        val s = store.stopwatch
        assertEquals(listOf(false, true, 540_000L), listOf(s.running, s.interrupted, s.accumulatedMs))
        assertTrue(shows(launch(tab = 2).get().window.decorView, "Expired"))
    }

    @Test fun aTimerAheadIsRestoredAndClockChangesUpdatesAndPermissionReArm() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val now = System.currentTimeMillis()
        var clock = Now(now - 60_000, 10_000, 1)
        Clocks.fake = { clock }
        store.timer = TimerState().started(600_000, clock)
        // A one-shot two hours ahead: after the move to +5:30 its time has passed today.
        val inTwoHours = ZonedDateTime.now().plusHours(2)
        val a = store.newAlarm(inTwoHours.hour, inTwoHours.minute).also(store::put)
        clock = Now(now, 2_000, 2)
        send(Intent.ACTION_BOOT_COMPLETED)
        assertTrue(store.timer.running && store.timer.restored)
        // A 600,000 ms timer started a minute before the reboot has 540,000 ms left, so its FIRE
        // is expected at now + 540,000.
        assertEquals(listOf(now + 540_000), armedAt(Ringing.TIMER_ID))
        assertTrue(notifications.getNotification(2) != null)

        val am = app.getSystemService(AlarmManager::class.java)
        // Armed once, at its trigger in the zone now in force.
        fun rearmedBy(action: String) {
            // Cancelling through the real AlarmManager empties the shadow's list, so the check
            // after the broadcast sees only what that broadcast armed.
            alarmManager.scheduledAlarms.forEach { am.cancel(it.operation!!) }
            send(action)
            val at = store.alarm(a.id)!!.pendingAt
            // The expected trigger is computed for the fixed instant now in whatever zone is
            // default at that moment, so one helper checks both the UTC and the Kolkata runs.
            val trigger = Schedule.trigger(store.alarm(a.id)!!, Instant.ofEpochMilli(now), ZoneId.systemDefault())
            assertTrue(action, at == trigger?.toEpochMilli() && armedAt(a.id) == listOf(at))
        }
        // The wall clock jumps an hour while the uptime runs on: the timer keeps its time left.
        clock = Now(now + 3_600_000, 2_000, 2)
        rearmedBy(Intent.ACTION_TIME_CHANGED)
        // Uptime stays at 2,000 while the wall clock moves an hour, so the timer keeps its 540,000
        // ms left and its trigger shifts by exactly that hour.
        assertEquals(listOf(now + 3_600_000 + 540_000), armedAt(Ringing.TIMER_ID))
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        // rearmedBy cancels everything before each send, so each of these three broadcasts must
        // re-arm the alarm on its own.
        for (action in listOf(Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) rearmedBy(action)
    }
}
