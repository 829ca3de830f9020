package com.dorlarex.clock

import android.app.Application
import android.content.ComponentCallbacks
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper

/**
 * Refreshes the launcher icon when the system switches between day and night theme, by disabling
 * and re-enabling the refresh alias component.
 */
object IconTheme {

    private const val ALIAS = "com.dorlarex.clock.IconRefresh"
    /**
     * Every flip cancels the pending refresh and restarts this delay, so a burst of flips within 2
     * s causes a single refresh, 2 s after the last one.
     */
    private const val SETTLE_MS = 2000L

    private val main = Handler(Looper.getMainLooper())

    /** UI_MODE_NIGHT_* bits; -1 until armed. */
    private var night = -1

    private var pending: Runnable? = null

    /** Subscribes to configuration changes from the Application. */
    fun install(app: Application) {
        // Recording the theme before registering means the first callback is compared against it
        // instead of only arming the tracker.
        start(app)
        app.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(c: Configuration) = configChanged(app, c)
            @Deprecated("Deprecated in Java") override fun onLowMemory() = Unit
        })
    }

    /** Records the starting theme. */
    fun start(ctx: Context) {
        // Only the first call records a value; later calls leave the tracked theme alone.
        if (night < 0) night = ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    }

    /**
     * Refreshes the icon when the theme actually flips. The callback also fires for other
     * configuration changes that leave the uiMode bits alone; those are ignored. The first reported
     * setting only arms the tracker.
     */
    fun configChanged(ctx: Context, c: Configuration) {
        val mode = c.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val prev = night
        if (prev < 0) { night = mode; return }   // first reported setting: arm, nothing actually changed yet
        if (mode == prev) return                  // no theme change: nothing to retheme
        night = mode

        // The delayed runnable keeps only the application context, never the caller's context.
        val app = ctx.applicationContext
        pending?.let(main::removeCallbacks)       // debounce
        val r = Runnable { pending = null; redraw(app) }
        pending = r
        main.postDelayed(r, SETTLE_MS)
    }

    private fun redraw(ctx: Context) {
        val cn = ComponentName(ctx.packageName, ALIAS)
        val pm = ctx.packageManager
        try {
            // Disabling and then enabling the alias makes the launcher reload the icon.
            // DONT_KILL_APP keeps the running process alive across both changes.
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        } catch (_: Exception) { /* the refresh is cosmetic: failures are ignored */ }
    }
}
