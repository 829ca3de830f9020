/*
 * Robolectric tests of alarm sound choice: the sound sheet opened from a new alarm, and the Sounds
 * and AlarmPlayer fall-backs when the chosen file or every file is gone. folder() points the
 * global Sounds.folder at a fresh temp folder of fake ogg files registered with ShadowMediaPlayer,
 * and the @After hook puts the captured folder back. Rows are found by their shown title and
 * judged ticked by the image at the row's end.
 */
package com.dorlarex.clock

import android.media.MediaPlayer
import android.media.ToneGenerator
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorlarex.clock.engine.AlarmPlayer
import com.dorlarex.clock.engine.Sounds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.file.Files

/** The alarm sound and the Sounds fall-backs: the sound sheet, the device sound, and the tone when there is nothing. */
class SoundTest : AppTest() {
    /**
     * Captured at construction, before folder() replaces it; JUnit builds a new instance for each
     * test.
     */
    private val imageFolder = Sounds.folder
    @After fun restoreFolder() { Sounds.folder = imageFolder }

    /** A folder of playable sound files, set as the image's alarm sounds. */
    private fun folder(vararg names: String): List<File> {
        val dir = Files.createTempDirectory("sounds").toFile()
        Sounds.folder = dir
        // Five second tracks stay playing long enough for the preview to be checked mid-play.
        return names.map { File(dir, it).apply { writeText("ogg") } }.onEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.path), ShadowMediaPlayer.MediaInfo(5_000, 0))
        }
    }

    /** Whether the sound row titled [title] shows its tick (the row's trailing image). */
    private fun ticked(root: View, title: String): Boolean {
        // The title text sits two levels below its row; single() also fails if the title is shown
        // more than once.
        val row = shown(root, title).single().parent.parent as ViewGroup
        // A row counts as ticked only when its trailing image has a drawable.
        return (row.getChildAt(row.childCount - 1) as ImageView).drawable != null
    }

    @Test fun theSoundSheetListsTicksSavesAndPreviewsOnce() {
        // Only the first file is needed by name; the other two fill out the list.
        val (glory) = folder("Morning_Glory.ogg", "alarm.ogg", "Beep.ogg")
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { p, s -> players += p to s }
        val root = launch().get().window.decorView
        tap(root, "Add alarm")
        tap(root, "Plays")

        // Device sound comes first, then the files by name ignoring case, with the extension
        // dropped and underscores shown as spaces, as Morning_Glory.ogg becomes Morning Glory.
        val titles = listOf("Device sound", "alarm", "Beep", "Morning Glory")
        assertEquals(titles, shownTexts(root).filter { it in titles })
        // A new alarm starts on Device sound.
        assertEquals(listOf(true, false, false, false), titles.map { ticked(root, it) })
        tap(root, "Morning Glory")
        assertEquals(listOf(false, false, false, true), titles.map { ticked(root, it) })
        // Picking a row previews it once; single() shows that only one player was built for it.
        val (preview, shadow) = players.single()
        assertEquals(DataSource.toDataSource(glory.path), shadow.dataSource)
        assertTrue(preview.isPlaying && !preview.isLooping)

        tap(root, "Done")
        // Done ends the preview and releases its player.
        assertEquals(ShadowMediaPlayer.State.END, shadow.state)
        assertTrue(shows(root, "Morning Glory"))
        tap(root, "Save")
        // Save stores the file's full path on the alarm, not its shown title.
        assertEquals(glory.path, store.alarms.single().sound)
    }

    @Test fun aMissingSoundFallsBackToTheDeviceSoundAndNoSoundAtAllToTheTone() {
        val (b, a) = folder("b.ogg", "a.ogg")
        // An empty sound resolves to the device default, here a.ogg, first by name though written
        // second.
        assertEquals(a.path, Sounds.resolve(app, "")!!.path)
        b.delete()
        // A chosen file that is gone falls back to the device default and is labelled Device
        // sound.
        assertEquals(a.path, Sounds.resolve(app, b.path)!!.path)
        assertEquals("Device sound", Sounds.label(app, b.path))

        a.delete()
        // With the folder empty there is no device default, and resolve gives null.
        assertNull(Sounds.deviceDefault(app))
        assertNull(Sounds.resolve(app, ""))
        val player = AlarmPlayer(app)
        // Even with nothing to play the player reports playing, falling back to the ToneGenerator
        // alert tone.
        player.start("", gradual = false, loop = true)
        assertTrue(player.playing)
        assertEquals(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, ShadowToneGenerator.getPlayedTones().last().type())
        var done = false
        // A non-looping start with no file to play calls its completion within start itself and
        // leaves the player stopped.
        player.start(b.path, gradual = false, loop = false) { done = true }
        assertTrue(done)
        assertFalse(player.playing)
    }
}
