/*
 * Robolectric tests of the timer page and its notifications: preset start, ticking, pause and
 * confirmed cancel; a typed duration answered from the ongoing notification; the end ringing
 * through RingService and its buttons; and restore or expiry after a reboot. Notification 2 is
 * read as the ongoing timer notification and 1000 as the expiry notice. ringAtEnd and answer
 * replay the system's part: fire the armed FIRE PendingIntent, build and start RingService from
 * the intent the app asked to start, then send an action's PendingIntent and hand the service
 * intent it produced back to that same instance.
 */
package com.dorlarex.clock

import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import com.dorlarex.clock.engine.BootReceiver
import com.dorlarex.clock.engine.Clocks
import com.dorlarex.clock.engine.RingService
import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.model.Now
import com.dorlarex.clock.ui.Panel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

class TimerTest : AppTest() {
    /**
     * Moves the main looper's clock and runs what falls due, which drives the page's ticking.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Titles of notification [id]'s buttons, or null when it is not posted.
     */
    private fun actions(id: Int) = notifications.getNotification(id)?.actions?.map { it.title.toString() }

    /** Taps the ongoing timer notification's button [title], as the user would. */
    private fun press(title: String) {
        // single() fails unless exactly one button has that title.
        notifications.getNotification(2).actions.single { it.title == title }.actionIntent.send()
        idle()
    }

    /** Runs the clock to the end and delivers the armed FIRE as AlarmManager would. */
    private fun ringAtEnd(): ServiceController<RingService> {
        // Advances by the time left, so the looper clock reaches the end time.
        advance(store.timer.left(Clocks.now(app)))
        // Only one FIRE may be armed; sending it stands for the alarm's delivery.
        armed(Scheduler.FIRE).single().operation!!.send()
        idle()
        // Builds the service from the intent the firing asked to start; start id 1 marks its first
        // start.
        return Robolectric.buildService(RingService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).also { idle() }
    }

    /** Answers the ringing notification with [title]: the system starts the service with it. */
    private fun answer(svc: ServiceController<RingService>, title: String) {
        // Sends the chosen button of the service's foreground notification.
        shadowOf(svc.get()).lastForegroundNotification.actions.single { it.title == title }.actionIntent.send()
        // The button asked to start the service again; that intent goes to the same instance as
        // start 2.
        svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idle()
    }

    @Test fun aPresetRunsTicksPausesAndCancelsWithAConfirm() {
        val screen = launch(tab = 2)
        // The host gives the shown window focus; only then does Panel ask for e-paper updates.
        screen.windowFocusChanged(true)
        val root = screen.get().window.decorView
        val asked = mutableListOf<Rect>()
        Panel.sink = { r, _ -> asked += r }
        tap(root, "3 min")
        tap(root, "Start")

        val t = store.timer
        assertTrue(t.running)
        // Three minutes is 180,000 ms.
        assertEquals(180_000L, t.durationMs)
        val fire = armed(Scheduler.FIRE).single()
        assertEquals(t.endAt, fire.triggerAtTime)
        // The timer's FIRE carries an id extra of -1; the 0 default would show only if the extra
        // were missing.
        assertEquals(-1L, shadowOf(fire.operation).savedIntent.getLongExtra("id", 0))
        // The notice is armed two minutes, 120,000 ms, before the end.
        assertEquals(t.endAt - 120_000, armed(Scheduler.TIMER_NOTICE).single().triggerAtTime)
        assertEquals(listOf("Pause", "Cancel"), actions(2))
        assertTrue(shows(root, "3:00"))

        advance(1_000)
        // One second in, 3:00 has become 2:59.
        assertTrue(shows(root, "2:59"))
        assertTrue(asked.isNotEmpty())

        tap(root, "Pause")
        assertTrue(store.timer.paused)
        assertTrue(shows(root, "Paused"))
        // Pausing disarms both the end and the notice.
        assertTrue(armed(Scheduler.FIRE).isEmpty() && armed(Scheduler.TIMER_NOTICE).isEmpty())
        assertEquals(listOf("Resume", "Cancel"), actions(2))
        // A paused timer does not tick.
        advance(3_000)
        assertTrue(shows(root, "2:59"))

        tap(root, "Resume")
        assertTrue(store.timer.running)
        // Resuming re-arms the end at the new end time.
        assertEquals(store.timer.endAt, armed(Scheduler.FIRE).single().triggerAtTime)
        tap(root, "Cancel")
        assertTrue(shows(root, "Cancel the timer?") && shows(root, "Keep"))
        tap(root, "Keep")
        assertTrue(store.timer.running)
        assertFalse(shows(root, "Cancel the timer?"))
        tap(root, "Cancel")
        // The dialog's confirm button reads Cancel timer, apart from the page's Cancel.
        tap(root, "Cancel timer")
        assertTrue(store.timer.idle)
        assertNull(notifications.getNotification(2))
        assertTrue(armed(Scheduler.FIRE).isEmpty() && armed(Scheduler.TIMER_NOTICE).isEmpty())
        // Back at idle the page shows Start and the chosen preset's minutes again.
        assertTrue(shows(root, "Start") && shows(root, "03"))
    }

    @Test fun aTypedTimerTakesTheCustomSlotAndAnswersTheNotificationButtons() {
        val screen = launch(tab = 2).get()
        val root = screen.window.decorView
        // Focuses the minutes field so that typed digits go into it.
        tapDescribed(root, "Minutes")
        for (d in "1234") {
            // KEYCODE_0 plus the digit's offset gives KEYCODE_1 to KEYCODE_4; typed in order, 1,
            // 2, 3, 4 read as 12:34.
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (d - '0')))
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + (d - '0')))
            idle()
        }
        tap(root, "Start")
        // 12 min 34 s is 720 + 34 = 754 s.
        assertEquals(754_000L, store.timer.durationMs)
        assertTrue(shows(root, "12:34"))

        press("Pause")
        assertTrue(store.timer.paused)
        assertTrue(shows(root, "Paused"))
        press("Resume")
        assertTrue(store.timer.running)
        // Taken before the swipe, since the notification is gone afterwards.
        val cancel = notifications.getNotification(2).actions.single { it.title == "Cancel" }.actionIntent
        // Swiping the notification away stops its minute updates; the timer runs on.
        notifications.getNotification(2).deleteIntent.send()
        idle()
        assertNull(notifications.getNotification(2))
        assertTrue(armed(Scheduler.TIMER_NOTICE).isEmpty() && store.timer.running)
        // The saved Cancel intent still works after the notification is gone.
        cancel.send()
        idle()
        assertTrue(store.timer.idle)
        assertNull(notifications.getNotification(2))
        // The custom duration now stands in the second preset cell, chosen.
        assertTrue(all(root).any { it.contentDescription == "12 min 34 s, chosen" })
        // The 3 min preset has given its cell to the custom duration.
        assertFalse(shows(root, "3 min"))
    }

    @Test fun theEndRingsAndIsAnswered() {
        val root = launch(tab = 2).get().window.decorView
        tap(root, "1 min")
        tap(root, "Start")

        var svc = ringAtEnd()
        val ringing = shadowOf(svc.get()).lastForegroundNotification
        assertEquals("Time is up", ringing.extras.getString("android.title"))
        assertEquals(listOf("+1 min", "Stop"), ringing.actions.map { it.title.toString() })
        // At the end the timer is finished and the page offers Restart and Done.
        assertTrue(store.timer.finished)
        assertTrue(shows(root, "Time is up") && shows(root, "Restart") && shows(root, "Done"))

        // +1 min runs the timer again for one minute and stops the ringing.
        answer(svc, "+1 min")
        assertTrue(store.timer.running)
        assertTrue(shows(root, "1:00"))
        assertEquals(store.timer.endAt, armed(Scheduler.FIRE).single().triggerAtTime)
        // Answering leaves no id in the service's ringing set.
        assertTrue(RingService.ringingIds.isEmpty())

        svc = ringAtEnd()
        answer(svc, "Stop")
        assertTrue(store.timer.idle)
        assertTrue(shows(root, "Start"))

        // Restarted from the page while it rings, Stop only silences it.
        tap(root, "Start")
        svc = ringAtEnd()
        // Restarting from the page while it rings leaves a running timer for Stop to keep.
        tap(root, "Restart")
        answer(svc, "Stop")
        assertTrue(store.timer.running)
        assertTrue(shows(root, "1:00"))
    }

    @Test fun aRestartRestoresARunningTimerOrExpiresIt() {
        // The default is the 5 min preset.
        val root = launch(tab = 2).get().window.decorView
        // Starts the default 5 min preset, fixing the end time the restarts are measured from.
        tap(root, "Start")
        val end = store.timer.endAt
        // The device comes back up on another boot, its uptime starting over, at [wall].
        fun restart(wall: Long, boot: Int) {
            Clocks.fake = { Now(wall, 1_000, boot) }
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
            idle()
        }

        // Two minutes before the end, the restore keeps the same end and shows 2:00 left.
        restart(end - 120_000, 41)
        assertTrue(store.timer.running && store.timer.restored)
        assertEquals(end, armed(Scheduler.FIRE).single().triggerAtTime)
        assertTrue(shows(root, "2:00"))
        assertTrue(shownTexts(root).any { it.endsWith("Restored after a restart") })

        // A minute past the end the timer is marked expired rather than ringing, and notice 1000
        // replaces the ongoing notification.
        restart(end + 60_000, 42)
        assertTrue(store.timer.finished && store.timer.expired)
        assertTrue(shows(root, "Expired") && shows(root, "Restart"))
        assertTrue(armed(Scheduler.FIRE).isEmpty())
        assertNull(notifications.getNotification(2))
        assertEquals("It ran out while the device was off",
            notifications.getNotification(1000).extras.getString("android.text"))
    }
}
