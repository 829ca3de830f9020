package com.dorlarex.clock.engine

import android.content.Context
import com.dorlarex.clock.model.Alarm
import com.dorlarex.clock.model.Ringing
import com.dorlarex.clock.model.Schedule
import com.dorlarex.clock.model.Store

/**
 * Resync after a reboot, a clock or time-zone change, an app update or an exact-alarm permission
 * change: past moments are settled and everything is re-armed.
 */
object Boot {

    /**
     * After a reboot: alarms that were still ringing when the device went down are reported as
     * missed, then everything is settled and re-armed.
     */
    fun afterRestart(ctx: Context, nowMs: Long = System.currentTimeMillis()) {
        val store = Store.get(ctx)
        // After a reboot no service is ringing, so any stored ringing ids are stale. While a
        // service still rings, the stored state is left alone.
        if (store.ringing.ids.isNotEmpty() && RingService.ringingIds.isEmpty()) {
            store.ringing.ids.forEach { aid ->
                val a = store.alarm(aid) ?: return@forEach
                Notifier.missed(ctx, a, store.ringing.since, "The device restarted while it rang")
                // pendingAt 0 clears the moment it rang, so settle neither reports nor rings it
                // again. One-shot alarms are disabled; repeating ones stay enabled so that syncAll
                // arms their next occurrence.
                store.put(if (a.repeats) a.copy(pendingAt = 0L) else a.copy(enabled = false, pendingAt = 0L))
            }
            // Clearing the stored state keeps a later run from reporting these alarms again.
            store.ringing = Ringing()
        }
        // Settling comes before syncAll, so re-arming sees the updated pendingAt values.
        settle(ctx, nowMs)
        Timers.settle(ctx)
        Stopwatches.settle(ctx)
        Scheduler.syncAll(ctx, nowMs)
        Notifier.timer(ctx, store.timer)
    }

    /** A time-zone or clock change. */
    fun clockChanged(ctx: Context, nowMs: Long = System.currentTimeMillis()) {
        // Timers are settled against the changed clock before alarms are resynced.
        Timers.settle(ctx)
        resync(ctx, nowMs)
    }

    /** Settles past moments and re-arms everything. */
    fun resync(ctx: Context, nowMs: Long = System.currentTimeMillis()) {
        settle(ctx, nowMs)
        Scheduler.syncAll(ctx, nowMs)
        Notifier.timer(ctx, Store.get(ctx).timer)
    }

    /** silenceMin in milliseconds for Schedule.missedOnBoot; 10 minutes when not set above 0. */
    private fun grace(ctx: Context): Long =
        (Store.get(ctx).settings.silenceMin.takeIf { it > 0 } ?: 10) * 60_000L

    /**
     * Past moments: the answer is written back to the store so it holds on the next look as well.
     */
    private fun settle(ctx: Context, nowMs: Long) {
        val store = Store.get(ctx)
        val grace = grace(ctx)
        for (a in store.alarms) {
            if (a.id in RingService.ringingIds) continue   // live state outranks the stored pendingAt
            when (Schedule.missedOnBoot(a, nowMs, grace)) {
                Schedule.Late.RING -> {
                    // Still within the grace period: ring shortly.
                    store.put(a.copy(pendingAt = nowMs + 1500))
                }
                Schedule.Late.MISSED -> {
                    // Missed while the device was off: notification instead of noise from the past.
                    Notifier.missed(ctx, a, a.pendingAt, "The device was off or its clock moved past it")
                    // pendingAt 0 clears the stale moment; only one-shot alarms are also disabled.
                    if (a.repeats) store.put(a.copy(pendingAt = 0)) else store.put(a.copy(enabled = false, pendingAt = 0))
                }
                Schedule.Late.NONE -> Unit
            }
        }
    }
}
