/*
 * Robolectric tests of the stopwatch page: start, lap, pause, resume and confirmed reset; the lap
 * list at its 1,000 limit; CSV export through the system's create-document picker; and recovery
 * after a reboot. Time moves only when the test advances the main looper, and the stopwatch's
 * armed Stopwatches.CHECKPOINT is fired by hand through checkpoint(), as AlarmManager would.
 * withLaps writes a StopwatchState into the store before launch, so a page opens on a prepared
 * stopwatch.
 */
package com.dorlarex.clock

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import com.dorlarex.clock.engine.BootReceiver
import com.dorlarex.clock.engine.Clocks
import com.dorlarex.clock.engine.Stopwatches
import com.dorlarex.clock.model.Now
import com.dorlarex.clock.model.StopwatchState
import com.dorlarex.clock.ui.Panel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.time.LocalDate

class StopwatchTest : AppTest() {
    /**
     * Moves the main looper's clock and runs what falls due, which drives the page's ticking.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun checkpoint() {
        // single() fails unless exactly one checkpoint is armed.
        armed(Stopwatches.CHECKPOINT).single().operation!!.send()
        idle()
    }

    /** A stopwatch left with [laps] one second apart, running or paused. */
    private fun withLaps(laps: Int, running: Boolean) {
        val now = Clocks.now(app)
        // Laps fall at 1 s, 2 s and so on, with the third argument half a second past the last;
        // for 2 laps that is 2,500 ms and laps of 1,000 and 2,000.
        store.stopwatch = StopwatchState(running, now.elapsed, laps * 1000L + 500, List(laps) { (it + 1) * 1000L }, now.boot)
    }

    @Test fun startLapPauseResumeAndResetWithAConfirm() {
        val screen = launch(tab = 3)
        // The host gives the shown window focus; only then does Panel ask for e-paper updates.
        screen.windowFocusChanged(true)
        val root = screen.get().window.decorView
        val asked = mutableListOf<Rect>()
        // Collects each rectangle the page asks to refresh, to show that ticking asks for panel
        // updates.
        Panel.sink = { r, _ -> asked += r }
        tap(root, "Start")
        assertTrue(store.stopwatch.running)
        // Starting arms one checkpoint.
        assertEquals(1, armed(Stopwatches.CHECKPOINT).size)

        // At 1.1 s the display reads 0:01.
        advance(1_100)
        assertTrue(shows(root, "0:01"))
        assertTrue(asked.isNotEmpty())
        advance(1_400)
        // Lap lands at about 2.5 s, which whole seconds round down to 2.
        tap(root, "Lap")
        // Each tap's frame moves the looper's clock a few ms on, so whole seconds are compared.
        assertEquals(2L, store.stopwatch.laps.single() / 1000)
        assertTrue(shows(root, "1 lap") && shows(root, "00:02"))

        advance(2_000)
        // At about 4.5 s the checkpoint saves the elapsed time, and 4 whole seconds remain after
        // rounding down.
        checkpoint()
        assertEquals(4L, store.stopwatch.checkpointMs / 1000)

        tap(root, "Pause")
        assertFalse(store.stopwatch.running)
        // Pausing disarms the checkpoint.
        assertTrue(armed(Stopwatches.CHECKPOINT).isEmpty())
        advance(3_000)
        // Three seconds pass while paused, yet the display holds at 0:04.
        assertTrue(shows(root, "0:04"))
        tap(root, "Resume")
        assertTrue(store.stopwatch.running)
        assertEquals(1, armed(Stopwatches.CHECKPOINT).size)
        tap(root, "Pause")

        tap(root, "Reset")
        assertTrue(shows(root, "Reset the stopwatch and its laps?") && shows(root, "Keep"))
        tap(root, "Keep")
        // Keep leaves the lap in place.
        assertEquals(1, store.stopwatch.laps.size)
        tap(root, "Reset")
        // The second Reset is the dialog's confirm button, which shares the label.
        tap(root, "Reset")
        assertTrue(store.stopwatch.zero)
        assertTrue(shows(root, "0:00") && shows(root, "Start"))
        assertFalse(shows(root, "1 lap"))
    }

    /** Taps the Lap pill (the lap list's head says "Lap" too). */
    private fun lap(root: View): View = (shown(root, "Lap").last().parent as View).also { it.performClick(); idle() }

    @Test fun newLapsOnAnotherPageAndTheMostKept() {
        // 998 laps is two short of the 1,000 limit, so two taps reach it and a third is refused.
        withLaps(998, running = true)
        val screen = launch(tab = 3).get()
        val root = screen.window.decorView
        // The first shown text with " / " is kept, so the page-up below can be seen to move away
        // from it.
        val last = shownTexts(root).first { it.contains(" / ") }
        assertTrue(shows(root, "998 laps"))
        assertFalse(shows(root, "New laps"))
        // Page up scrolls the lap list back from the newest laps.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP))
        idle()
        assertFalse(shows(root, last))

        lap(root)
        // A lap added while scrolled back raises New laps; tapping it returns to the newest, where
        // both sides of " / " match.
        tap(root, "New laps")
        assertFalse(shows(root, "New laps"))
        val lastNow = shownTexts(root).first { it.contains(" / ") }
        assertEquals(lastNow.substringAfter(" / "), lastNow.substringBefore(" / "))
        assertTrue(shows(root, "999"))

        lap(root)
        assertEquals(1000, store.stopwatch.laps.size)
        // The count is shown with a grouping comma.
        assertTrue(shows(root, "1,000 laps, the most kept"))
        // At the limit the Lap button is disabled and the tap adds nothing.
        assertFalse(lap(root).isEnabled)
        assertEquals(1000, store.stopwatch.laps.size)
    }

    @Test fun lapsAreExportedAsCsvThroughThePicker() {
        withLaps(2, running = false)
        val activity = launch(tab = 3).get()
        val root = activity.window.decorView
        tapDescribed(root, "Export laps")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        assertEquals("text/csv", pick.intent.type)
        // The suggested file name carries today's date.
        assertEquals("laps-${LocalDate.now()}.csv", pick.intent.getStringExtra(Intent.EXTRA_TITLE))

        val file = File.createTempFile("laps", ".csv")
        // Hands the picker's result to the activity as the system would, with a file it can write.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
        // Each split is the gap from the lap before and each total the lap's own time, both as
        // mm:ss.
        assertEquals("Lap,Split,Total\n1,00:01,00:01\n2,00:01,00:02\n", file.readText())
        assertTrue(shows(root, "Laps saved"))

        tapDescribed(root, "Export laps")
        // The folder does not exist, so the write fails and the page reports it.
        val nowhere = Uri.fromFile(File(file.parentFile, "no-such-dir/laps.csv"))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(nowhere))
        idle()
        assertTrue(shows(root, "Could not save the laps"))
    }

    @Test fun aRunCutShortByARestartShowsItsCheckpoint() {
        val root = launch(tab = 3).get().window.decorView
        tap(root, "Start")
        // Seven seconds run and are saved by the checkpoint; the five after it are never saved.
        advance(7_000)
        checkpoint()
        advance(5_000)
        // The device comes back on another boot, its uptime starting over.
        Clocks.fake = { Now(System.currentTimeMillis(), 1_000, Clocks.bootId(app) + 1) }
        // The boot broadcast goes straight to BootReceiver, as the system sends it at start-up.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        idle()
        assertFalse(store.stopwatch.running)
        assertTrue(store.stopwatch.interrupted)
        // Only the checkpointed 7 s survives, so the display reads 0:07.
        assertTrue(shows(root, "Interrupted by a restart") && shows(root, "0:07"))
        assertTrue(shows(root, "Resume") && shows(root, "Reset"))
        // The stopped run leaves no checkpoint armed.
        assertTrue(armed(Stopwatches.CHECKPOINT).isEmpty())
    }
}
