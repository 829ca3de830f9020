/*
 * Follows an alarm from its armed FIRE broadcast through RingService to the ringing screen and
 * back. It covers tone or sound file, foreground notification, snooze, stop, hardware keys, giving
 * up when unanswered, restart after the service is killed, and fires that must stay quiet. The
 * system's part is played by hand. fire() sends the armed PendingIntent. start() takes the next
 * service start the app asked for and runs onStartCommand on a new or existing controller.
 * screen() builds the RingActivity the app asked to start. Time only moves through the main
 * looper, so idleFor advances it for the silence timeout.
 */
package com.dorlarex.clock

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Looper
import android.view.KeyEvent
import com.dorlarex.clock.engine.RingService
import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.engine.Sounds
import com.dorlarex.clock.model.Alarm
import com.dorlarex.clock.model.Ringing
import com.dorlarex.clock.ui.RingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowService
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

class RingingTest : AppTest() {
    /**
     * Each startCommand gets a new start id from this counter.
     */
    private var starts = 0
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun idleFor(min: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds((min * 60).toLong()))

    /**
     * An alarm whose moment has just come, as AlarmManager delivers it: set for an hour ago and
     * snoozed until now.
     */
    private fun due(days: Int = 0, label: String = ""): Alarm {
        val t = ZonedDateTime.now().minusHours(1)
        // Set an hour ago, the regular ring is tomorrow, so the snooze 5 ms ahead is what gets
        // armed; the 10 ms sleep lets that moment pass before fire() delivers it.
        val a = store.newAlarm(t.hour, t.minute)
            .copy(days = days, label = label, snoozedUntil = System.currentTimeMillis() + 5)
        Scheduler.save(app, a)
        Thread.sleep(10)
        return store.alarm(a.id)!!
    }

    /** Its regular ring after the one answered: tomorrow at the alarm's time. */
    private fun tomorrow(a: Alarm) = ZonedDateTime.now().minusHours(1).truncatedTo(ChronoUnit.MINUTES)
        .withHour(a.hour).withMinute(a.minute).plusDays(1).toInstant().toEpochMilli()

    /** The system's part: deliver the alarm's armed FIRE, then run the service start it asked for. */
    private fun fire(a: Alarm, svc: ServiceController<RingService>? = null): ServiceController<RingService> {
        armed(Scheduler.FIRE).single { shadowOf(it.operation).savedIntent.getLongExtra("id", 0) == a.id }.operation!!.send()
        idle()
        return start(svc)
    }

    private fun start(svc: ServiceController<RingService>? = null): ServiceController<RingService> {
        // The FIRE receiver only asks for a service start; this takes that request, and passing
        // the running controller delivers a second start to the same service.
        val i = shadowOf(app).nextStartedService
        return (svc?.withIntent(i) ?: Robolectric.buildService(RingService::class.java, i).create())
            .startCommand(0, ++starts).also { idle() }
    }

    private fun screen() = Robolectric.buildActivity(RingActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

    @Test fun anArmedAlarmRingsWithNotificationScreenAndToneAndSnoozesFromTheScreen() {
        val a = due(label = "Wake")
        val svc = fire(a)
        assertEquals(listOf(a.id), RingService.ringingIds)
        val n = shadowOf(svc.get()).lastForegroundNotification
        assertEquals("Wake", title(n))
        assertEquals(listOf("Snooze 10 min", "Stop"), n.actions.map { it.title.toString() })
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
        val ring = screen()
        val root = ring.window.decorView
        assertTrue(shows(root, "Wake") && shows(root, "Stop"))

        val t0 = System.currentTimeMillis()
        // The tap only asks for a service start; the following start() runs it, and the checks
        // come after that.
        tap(root, "Snooze 10 min")
        start(svc)
        val b = store.alarm(a.id)!!
        // The snooze must be ten minutes (600,000 ms) from some moment during the tap.
        assertTrue(b.snoozedUntil - 600_000 in t0..System.currentTimeMillis())
        // The snooze replaces any other FIRE: it is the only entry armed.
        assertEquals(listOf(b.snoozedUntil), armed(Scheduler.FIRE).map { it.triggerAtTime })
        assertTrue(RingService.ringingIds.isEmpty() && store.ringing.ids.isEmpty())
        assertTrue(shadowOf(svc.get()).isForegroundStopped && ring.isFinishing)
    }

    @Test fun stopFromTheNotificationEndsAOneShotAndMovesARepeatingOneToItsNextDay() {
        val dir = kotlin.io.path.createTempDirectory().toFile()
        val file = File(dir, "Morning_Glory.ogg").apply { writeText("ogg") }
        // Registering the file with a 5,000 ms duration lets the shadow player prepare and play
        // it; Sounds.folder is pointed at the temp folder and restored in finally.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(5000, 0))
        val players = mutableListOf<Pair<android.media.MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { mp, sh -> players += mp to sh }
        val folder = Sounds.folder
        Sounds.folder = dir
        try {
            val once = due()
            val daily = due(days = 0x7F)
            val svc = fire(once)
            fire(daily, svc)
            assertEquals(listOf(once.id, daily.id), RingService.ringingIds)
            // Two alarms ringing in the same service share a single player, looping the file.
            val (mp, player) = players.single()
            assertEquals(DataSource.toDataSource(file.path), player.dataSource)
            assertTrue(player.isReallyPlaying && mp.isLooping)

            shadowOf(svc.get()).lastForegroundNotification.actions.single { it.title == "Stop" }.actionIntent.send()
            idle()
            start(svc)
            assertFalse(store.alarm(once.id)!!.enabled)
            val d = store.alarm(daily.id)!!
            assertTrue(d.enabled)
            // The daily alarm's next ring is tomorrow at its time, and that is the only FIRE left.
            assertEquals(tomorrow(daily), d.pendingAt)
            assertEquals(listOf(d.pendingAt), armed(Scheduler.FIRE).map { it.triggerAtTime })
            assertFalse(player.isReallyPlaying)
            assertTrue(RingService.ringingIds.isEmpty())
        } finally {
            Sounds.folder = folder
            dir.deleteRecursively()
        }
    }

    @Test fun hardwareKeysFollowThePageButtonsSetting() {
        fire(due())
        val ring = screen()
        // Sets the buttons setting, sends a key down and up, and returns the action of the service
        // start this asked for, or null when none. The down event must be consumed in every case.
        fun press(code: Int, buttons: Int, repeat: Int = 0): String? {
            store.settings = store.settings.copy(buttons = buttons)
            assertTrue(ring.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat)))
            ring.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            return shadowOf(app).nextStartedService?.action
        }
        // With buttons 2 volume up does nothing, with 0 page down snoozes, a repeated key press
        // does nothing, and with 1 volume down dismisses.
        assertNull(press(KeyEvent.KEYCODE_VOLUME_UP, 2))
        assertEquals(RingService.ACTION_SNOOZE, press(KeyEvent.KEYCODE_PAGE_DOWN, 0))
        assertNull(press(KeyEvent.KEYCODE_PAGE_UP, 0, repeat = 1))
        assertEquals(RingService.ACTION_DISMISS, press(KeyEvent.KEYCODE_VOLUME_DOWN, 1))
    }

    @Test fun unansweredRingingGivesUpAfterTheSetMinutesWithAMissedNotice() {
        store.settings = store.settings.copy(silenceMin = 5)
        val a = due()
        val svc = fire(a)
        // With silenceMin 5 the alarm still rings at 4.5 minutes and has given up by 5.5.
        idleFor(4.5)
        assertEquals(listOf(a.id), RingService.ringingIds)
        idleFor(1.0)
        assertTrue(RingService.ringingIds.isEmpty())
        val missed = notifications.getNotification(1000 + a.id.toInt())
        assertTrue(title(missed).startsWith("Missed alarm"))
        assertFalse(store.alarm(a.id)!!.enabled)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)
    }

    @Test fun aKilledServiceRingsAgainOrGivesUpWhenItsWindowRanOut() {
        fun restart(r: Ringing): RingService {
            store.ringing = r
            // Clearing the in-process state makes the new service rely only on the stored ringing
            // record; onStartCommand gets a null intent.
            RingService.forgetForTest()
            return Robolectric.buildService(RingService::class.java).create().get()
                .also { it.onStartCommand(null, 0, 1); idle() }
        }
        val a = due()
        // Began 2 of its 10 minutes ago; a deleted alarm in the record is dropped.
        val svc = restart(Ringing(listOf(a.id, 999L), System.currentTimeMillis() - 120_000))
        assertEquals(listOf(a.id), RingService.ringingIds)
        assertEquals("Alarm", title(shadowOf(svc).lastForegroundNotification))
        // The record began 2 minutes ago, so 8 of the 10 minutes remain; 8.5 minutes of idling
        // passes the end.
        idleFor(8.5)
        assertTrue(RingService.ringingIds.isEmpty())
        assertFalse(store.alarm(a.id)!!.enabled)

        val daily = due(days = 0x7F)
        // Begun 11 minutes ago, past the 10-minute window: it gives up at once, reports a missed
        // alarm and leaves the daily alarm enabled.
        restart(Ringing(listOf(daily.id), System.currentTimeMillis() - 11 * 60_000))
        assertTrue(RingService.ringingIds.isEmpty() && store.ringing.ids.isEmpty())
        assertTrue(title(notifications.getNotification(1000 + daily.id.toInt())).startsWith("Missed alarm"))
        assertTrue(store.alarm(daily.id)!!.enabled)
    }

    /** The system as the manifest has it: only mediaPlayback is declared, so systemExempted is refused. */
    @Implements(Service::class)
    class ExemptionRefused : ShadowService() {
        /**
         * Fails the test when the service asks for the systemExempted type, so quiet fires must go
         * foreground with another type.
         */
        @Implementation override fun startForeground(id: Int, notification: Notification, foregroundServiceType: Int) {
            require(foregroundServiceType != ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED) { "type not in the manifest" }
            super.startForeground(id, notification, foregroundServiceType)
        }
    }

    @Config(shadows = [ExemptionRefused::class])
    @Test fun aFireForAnAlarmSwitchedOffOrNotYetDueStaysQuiet() {
        val off = due()
        // The FIRE PendingIntent captured before switching off is the only entry armed at this
        // point.
        val stale = armed(Scheduler.FIRE).single().operation!!
        // Switched off as the list's switch does it, snooze and all.
        Scheduler.save(app, off.copy(enabled = false, snoozedUntil = 0))
        val t = ZonedDateTime.now().plusHours(3)
        val later = store.newAlarm(t.hour, t.minute).also { Scheduler.save(app, it) }
        stale.send(); idle()
        // start() runs first and consumes the stale FIRE's service start; fire(later) then
        // delivers an alarm three hours early. Both services must go foreground and then stop
        // themselves.
        for (svc in listOf(start(), fire(later))) {
            val s = shadowOf(svc.get())
            assertTrue(s.isForegroundStopped && s.isStoppedBySelf)
        }
        assertTrue(RingService.ringingIds.isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())
        // The switched-off alarm is left as saved, with pendingAt 0.
        assertEquals(off.copy(enabled = false, snoozedUntil = 0, pendingAt = 0), store.alarm(off.id))

        // While another alarm rings, a stale FIRE leaves it ringing.
        val a = due()
        val svc = fire(a)
        stale.send(); idle()
        start(svc)
        assertEquals(listOf(a.id), RingService.ringingIds)
        assertFalse(shadowOf(svc.get()).isStoppedBySelf)
    }
}
