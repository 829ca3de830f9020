/*
 * Robolectric tests of start-up: the Application class and its notification channels, the four
 * tabs and how a tab extra picks the page, and the launcher-icon refresh after a day/night switch.
 * The second test calls App.onConfigurationChanged directly and steps the main looper clock to see
 * when the IconRefresh alias's enabled state changes.
 */
package com.dorlarex.clock

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import com.dorlarex.clock.engine.Notifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class StartTest : AppTest() {
    @Test fun theLauncherStartsTheAppOnTheAlarmsTab() {
        // The manifest's application class is App, so the app object is that type.
        assertTrue(app is App)
        val channels = notifications.notificationChannels.map { it.id }.toSet()
        // Set equality fails on a missing channel and on any extra one.
        assertEquals(setOf(Notifier.CH_RING, Notifier.CH_MISSED, Notifier.CH_TIMER, Notifier.CH_UPCOMING, Notifier.CH_SERVICE), channels)

        val screen = launch()
        val root = screen.get().window.decorView
        for (tab in listOf("Alarms", "Clock", "Timer", "Stopwatch")) assertTrue(tab, shows(root, tab))
        assertTrue(shows(root, "Add alarm"))
        tap(root, "Clock")
        assertTrue(shows(root, "Add city"))
        // The sheet opens over the Clock page and closing it returns there.
        tapDescribed(root, "Settings")
        assertTrue(shows(root, "Snooze for"))
        tapDescribed(root, "Close")
        assertTrue(shows(root, "Add city"))

        // A notification's tab extra picks the page, also for a screen that is already up.
        screen.newIntent(Intent(app, screen.get()::class.java).putExtra("tab", 3))
        idle()
        // The shown page's title stands above it, beside its tab.
        assertEquals(2, shown(root, "Stopwatch").size)
        // Launching with tab 2 opens the Timer page directly, its title again shown beside the
        // tab.
        assertEquals(2, shown(launch(tab = 2).get().window.decorView, "Timer").size)
    }

    @Test fun aDayNightFlipRefreshesTheLauncherIconOnce() {
        // The alias whose enabled state the refresh toggles; it is untouched until a refresh.
        val alias = ComponentName(app, "com.dorlarex.clock.IconRefresh")
        val pm = app.packageManager
        // A copy of the current configuration; its night bits are flipped below.
        val night = Configuration(app.resources.configuration)
        // A change that leaves day and night alone refreshes nothing.
        app.onConfigurationChanged(Configuration(night).apply { fontScale = 1.3f })
        // Three seconds is past the refresh delay seen below, so no refresh is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(alias))

        // Clears the night bits and sets the opposite of the current mode, so the flip works
        // whichever mode the test starts in.
        night.uiMode = (night.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
            (if (night.uiMode and Configuration.UI_MODE_NIGHT_YES != 0) Configuration.UI_MODE_NIGHT_NO else Configuration.UI_MODE_NIGHT_YES)
        app.onConfigurationChanged(night)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One second in, the refresh has not happened yet; it is held back by a delay.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(alias))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // By three seconds the alias is enabled, so the delay lies between one and three seconds.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias))
        // After the refresh the package still has a launcher entry.
        assertTrue(pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.packageName), 0).isNotEmpty())
    }
}
