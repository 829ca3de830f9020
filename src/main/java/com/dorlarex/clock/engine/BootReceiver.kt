/*
 * Maps system broadcasts to Boot. Both boot actions run afterRestart, and time or zone changes run
 * clockChanged. A package replacement or an exact-alarm permission change runs resync, and
 * shutdown checkpoints the stopwatches.
 */
package com.dorlarex.clock.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_LOCKED_BOOT_COMPLETED,   // delivered before the user unlocks
            Intent.ACTION_BOOT_COMPLETED -> Boot.afterRestart(ctx)

            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED -> Boot.clockChanged(ctx)

            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED" -> Boot.resync(ctx)

            // Checkpoint the stopwatches before the device shuts down.
            Intent.ACTION_SHUTDOWN -> Stopwatches.checkpoint(ctx)
        }
    }
}
