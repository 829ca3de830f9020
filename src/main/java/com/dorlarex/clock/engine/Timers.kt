package com.dorlarex.clock.engine

import android.content.Context
import com.dorlarex.clock.model.Now
import com.dorlarex.clock.model.Ringing
import com.dorlarex.clock.model.Settled
import com.dorlarex.clock.model.Store
import com.dorlarex.clock.model.TimerState

/**
 * The timer's actions: each applies a TimerState transition at the current moment, stores it,
 * arms or cancels the end (a FIRE broadcast for the timer's id) and brings the ongoing
 * notification and its minute updates up to date.
 */
object Timers {
    fun start(ctx: Context, ms: Long) = apply(ctx) { t, now -> t.started(ms, now) }
    fun pause(ctx: Context) = apply(ctx) { t, now -> t.paused(now) }
    fun resume(ctx: Context) = apply(ctx) { t, now -> t.resumed(now) }
    fun reset(ctx: Context) = apply(ctx) { t, _ -> t.cleared() }
    fun addMinute(ctx: Context) = apply(ctx) { t, now -> t.plusMinute(now) }
    fun finish(ctx: Context) = apply(ctx) { t, now -> t.finishedNow(now) }

    /** Reconciles a running timer with the clocks after a restart or a clock change. */
    fun settle(ctx: Context) {
        val (t, how) = Store.get(ctx).timer.settle(Clocks.now(ctx))
        if (how == Settled.NONE) return
        apply(ctx) { _, _ -> t }
        // It ran out while the device was off: no ring from the past, a note instead.
        if (how == Settled.EXPIRED) Notifier.missedTimer(ctx, t.finishedAt)
    }

    private fun apply(ctx: Context, change: (TimerState, Now) -> TimerState) {
        val store = Store.get(ctx)
        val t = change(store.timer, Clocks.now(ctx))
        store.timer = t
        Scheduler.arm(ctx, Scheduler.FIRE, Ringing.TIMER_ID, t.endAt.takeIf { t.running })
        Notifier.timer(ctx, t)
        if (t.running) Scheduler.syncTimerNotice(ctx) else Scheduler.stopTimerNotice(ctx)
    }
}
