package com.dorlarex.clock.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.dorlarex.clock.model.Now
import com.dorlarex.clock.model.StopwatchState
import com.dorlarex.clock.model.Store

/**
 * The stopwatch's actions: each applies a StopwatchState transition at the current moment and
 * stores it. While it runs, a checkpoint broadcast comes back now and then, so a run cut short by
 * a restart is restored near its true total.
 */
object Stopwatches {
    const val CHECKPOINT = "com.dorlarex.clock.action.STOPWATCH_CHECKPOINT"
    private const val EVERY_MS = 60_000L

    fun start(ctx: Context) = apply(ctx) { s, now -> s.started(now) }
    fun pause(ctx: Context) = apply(ctx) { s, now -> s.paused(now) }
    fun resume(ctx: Context) = apply(ctx) { s, now -> s.resumed(now) }
    fun lap(ctx: Context) = apply(ctx) { s, now -> s.lapped(now) }
    fun reset(ctx: Context) = apply(ctx) { _, _ -> StopwatchState() }
    fun checkpoint(ctx: Context) = apply(ctx) { s, now -> s.checkpointed(now) }
    fun settle(ctx: Context) = apply(ctx) { s, now -> s.settle(now).first }

    private fun apply(ctx: Context, change: (StopwatchState, Now) -> StopwatchState) {
        val store = Store.get(ctx)
        val s = change(store.stopwatch, Clocks.now(ctx))
        if (s != store.stopwatch) store.stopwatch = s
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(ctx, 0,
            Intent(ctx, AlarmReceiver::class.java).setAction(CHECKPOINT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Not a wake-up: while the device sleeps only a shutdown can cut the run short, and that
        // checkpoints on its own.
        if (s.running) am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + EVERY_MS, pi)
        else am.cancel(pi)
    }
}
