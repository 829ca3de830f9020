/*
 * Dispatches notification action broadcasts by their action string. Alarm actions read an alarm id
 * and a moment from the extras and hand them to Notices. Timer actions ignore the extras and go to
 * Timers, and a hidden timer notification stops its scheduled updates and is then cancelled.
 */
package com.dorlarex.clock.engine

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles notification actions for alarms and the timer. */
class ActionReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // Long.MIN_VALUE marks a missing id, so alarm actions without one are dropped. A missing
        // "at" reads as 0 and is passed on unchanged.
        val id = intent.getLongExtra(EXTRA_ID, Long.MIN_VALUE)
        val at = intent.getLongExtra(EXTRA_AT, 0L)
        // Actions not listed here fall through the when and do nothing.
        when (intent.action) {
            ALARM_UNSKIP  -> if (id != Long.MIN_VALUE) Notices.unskip(ctx, id, at)
            ALARM_SKIP    -> if (id != Long.MIN_VALUE) Notices.skip(ctx, id, at)
            ALARM_UNSNOOZE -> if (id != Long.MIN_VALUE) Notices.unsnooze(ctx, id, at)
            TIMER_PAUSE   -> Timers.pause(ctx)
            TIMER_RESUME  -> Timers.resume(ctx)
            TIMER_CANCEL  -> Timers.reset(ctx)
            TIMER_HIDDEN  -> {
                // The timer notification was hidden: stop its updates and clear it.
                Scheduler.stopTimerNotice(ctx)
                ctx.getSystemService(NotificationManager::class.java)?.cancel(Notifier.ID_TIMER)
            }
        }
    }

    /**
     * Callers attach the alarm id under EXTRA_ID as a Long and the moment under EXTRA_AT as a
     * Long, because getLongExtra returns the default for an extra stored as another type.
     */
    companion object {
        const val ALARM_UNSKIP = "com.dorlarex.clock.action.ALARM_UNSKIP"
        const val ALARM_SKIP = "com.dorlarex.clock.action.ALARM_SKIP"
        const val ALARM_UNSNOOZE = "com.dorlarex.clock.action.ALARM_UNSNOOZE"
        const val TIMER_PAUSE = "com.dorlarex.clock.action.TIMER_PAUSE"
        const val TIMER_RESUME = "com.dorlarex.clock.action.TIMER_RESUME"
        const val TIMER_CANCEL = "com.dorlarex.clock.action.TIMER_CANCEL"
        const val TIMER_HIDDEN = "com.dorlarex.clock.action.TIMER_HIDDEN"
        const val EXTRA_ID = "id"
        const val EXTRA_AT = "at"
    }
}
