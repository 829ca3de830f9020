/*
 * Launches MainActivity as the home screen would, by resolving the package's single launcher entry
 * to its target activity, then draws the decor view into an ARGB bitmap and writes it to
 * target/screen.png. The @Config qualifiers fix a 360 by 640 dp medium-density screen, so every
 * run draws at the same size.
 */
package com.dorlarex.clock

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.dorlarex.clock.ui.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Starts the app as the launcher would and saves what the phone would show in target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher's entry is the IconRefresh alias; it opens its target, MainActivity.
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails if the package has no launcher entry or more than one.
        val entry = app.packageManager.queryIntentActivities(home, 0).single().activityInfo
        // An alias carries a targetActivity; a plain activity has none, so its own name is used
        // instead.
        val intent = Intent(home).setClassName(app, entry.targetActivity ?: entry.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs the main looper's pending work so tasks posted during setup have run before
        // drawing.
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        // The decor view must already be laid out; a zero width or height would make createBitmap
        // throw.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        val out = File("target/screen.png")
        // PNG is lossless, so the quality value of 100 has no effect.
        out.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(out.length() > 0)
    }
}
