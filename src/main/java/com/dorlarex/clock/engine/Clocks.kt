package com.dorlarex.clock.engine

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.dorlarex.clock.model.Now

/**
 * Reads wall time, elapsed realtime and the boot count. When [fake] is set, its value is used instead.
 */
object Clocks {

    /**
     * Volatile, so a fake set on one thread is seen by readers on other threads.
     */
    @Volatile
    var fake: (() -> Now)? = null

    fun now(ctx: Context): Now = fake?.invoke() ?: Now(
        wall = System.currentTimeMillis(),
        elapsed = SystemClock.elapsedRealtime(),
        boot = bootId(ctx),
    )

    fun bootId(ctx: Context): Int =
        try {
            // Both a missing setting and a failed read give 0. Because elapsed restarts at each
            // boot, bootId tells which boot an elapsed value belongs to.
            Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT, 0)
        } catch (_: Exception) {
            0
        }
}
