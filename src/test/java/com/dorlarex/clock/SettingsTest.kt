/*
 * Robolectric tests of the settings sheet, driven by the shared AppTest helpers: each test
 * launches the main screen, taps the top bar's Settings control, then works the sheet by shown
 * text or content description. The first test changes every control and checks the stored Settings
 * value, the alarm stream volume and the upcoming-alarm notice. The second points the global
 * Sounds.folder at a temp folder of fake ogg files and follows each MediaPlayer that
 * ShadowMediaPlayer reports as it is built. Sounds.folder is shared global state, so it is
 * captured when the class is built and put back after every test.
 */
package com.dorlarex.clock

import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import com.dorlarex.clock.engine.Notifier
import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.engine.Sounds
import com.dorlarex.clock.model.Days
import com.dorlarex.clock.model.Settings
import com.dorlarex.clock.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files
import java.time.DayOfWeek
import java.time.Duration
import java.time.ZonedDateTime

/** The settings sheet, opened from the top bar. */
class SettingsTest : AppTest() {
    /**
     * Captured at construction; JUnit builds a new instance for each test, so this holds the
     * folder as it was before the test changed it.
     */
    private val imageFolder = Sounds.folder
    @After fun restoreFolder() { Sounds.folder = imageFolder }

    /**
     * Returns the launched activity and its decor view, which holds the open sheet once the
     * Settings tap has been handled.
     */
    private fun openSettings(): Pair<MainActivity, View> {
        val screen = launch().get()
        tapDescribed(screen.window.decorView, "Settings")
        return screen to screen.window.decorView
    }

    @Test fun everyControlChangesItsSetting() {
        // Ninety minutes ahead lies inside a 2 h notice window, so the notice appears after the "2
        // h" tap and not after "Never".
        val later = ZonedDateTime.now().plusMinutes(90)
        // Saved through Scheduler so that the notice setting has an armed alarm to act on.
        val a = store.newAlarm(later.hour, later.minute).also { Scheduler.save(app, it) }
        // Starting from Sunday makes the later "Monday" tap show up as a change in the stored
        // weekStart.
        store.settings = store.settings.copy(weekStart = DayOfWeek.SUNDAY)
        val audio = app.getSystemService(AudioManager::class.java)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        // A known start of 3 means one Less gives 2 and two More give 4, as asserted below.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        val (_, root) = openSettings()

        tap(root, "5 min")
        tap(root, "Never")
        // The notice is looked up by its tag and the alarm's id narrowed to Int.
        assertNull(notifications.getNotification(Notifier.TAG_NOTICE, a.id.toInt()))
        tap(root, "2 h")
        assertTrue(notifications.getNotification(Notifier.TAG_NOTICE, a.id.toInt()) != null)
        tapDescribed(root, "Less")
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(shows(root, "2 of $max"))
        tapDescribed(root, "More")
        tapDescribed(root, "More")
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(shows(root, "4 of $max"))
        tap(root, "Start quietly")
        tap(root, "Stop")
        tap(root, "Monday")
        // The whole Settings value is compared, so a tap that changed a field it should not have
        // also fails; 5 and 120 line up with the "5 min" and "2 h" taps.
        assertEquals(Settings(5, 0, false, "", DayOfWeek.MONDAY, 1, 120), store.settings)
        assertTrue(shows(root, "Clock") && shows(root, "Version 1.0"))

        tapDescribed(root, "Close")
        tap(root, "Add alarm")
        // Days.short gives each day's label; the new alarm's row of day toggles must follow the
        // Monday start just chosen.
        val names = DayOfWeek.values().map(Days::short)
        val row = all(root).filter { it.isShown && it.contentDescription?.toString() in names }
        assertEquals(names, row.map { it.contentDescription.toString() })   // values() runs Monday to Sunday
    }

    @Test fun theTestSoundPlaysOnceTheNewAlarmSoundIsPickedAndClosingStopsTheTest() {
        // A fresh temp folder per run, so the sheet lists only the two files written here.
        val dir = Files.createTempDirectory("sounds").toFile()
        Sounds.folder = dir
        // Each file only needs to exist; ShadowMediaPlayer plays from the registered media info,
        // not from the bytes.
        val (bell, chime) = listOf("Bell.ogg", "Chime.ogg").map { File(dir, it).apply { writeText("ogg") } }
        for (f in listOf(bell, chime))
            // One second long with no preparation delay, so the 2 s idle below runs the test sound
            // past its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(1_000, 0))
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        // Records every MediaPlayer as it is built, so the test can reach the one the sheet made.
        ShadowMediaPlayer.setCreateListener { p, s -> players += p to s }
        val (screen, root) = openSettings()

        tap(root, "Test")
        // single() also checks that Test built exactly one player.
        val (test, shadow) = players.single()
        // With no default sound chosen, Test plays Bell, the first of the two files by name.
        assertEquals(DataSource.toDataSource(bell.path), shadow.dataSource)
        assertTrue(test.isPlaying && !test.isLooping)
        // The Test button is hidden while its sound plays and shows again once playback has ended.
        assertFalse(shows(root, "Test"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(ShadowMediaPlayer.State.END, shadow.state)
        assertTrue(shows(root, "Test"))

        // Opens the sound list from the row that shows the current default, then picks Chime and
        // confirms.
        tap(root, "Device sound")
        tap(root, "Chime")
        tap(root, "Done")
        assertEquals(chime.path, store.settings.defaultSound)
        assertTrue(shows(root, "Chime"))
        // A new alarm takes the chosen default sound.
        assertEquals(chime.path, store.newAlarm(7, 0).sound)

        // Closing the sheet, by its Close button or by back, stops a test that still plays.
        for (close in listOf({ tapDescribed(root, "Close") }, { @Suppress("DEPRECATION") screen.onBackPressed(); idle() })) {
            // The first pass starts with the sheet open; after it closes, the second pass has to
            // reopen it.
            if (!shows(root, "Test")) tapDescribed(root, "Settings")
            tap(root, "Test")
            // The newest player is the one this pass's Test tap built.
            val (p, s) = players.last()
            assertEquals(DataSource.toDataSource(chime.path), s.dataSource)
            assertTrue(p.isPlaying)
            close()
            // Either way of closing must take the still playing test player to END.
            assertEquals(ShadowMediaPlayer.State.END, s.state)
        }
    }
}
