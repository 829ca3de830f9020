/*
 * Routes AlarmManager broadcasts by action. A fire hands the alarm id to RingService as a
 * foreground service, and an alarm notice refreshes or cancels that alarm's notification. A timer
 * notice redraws the timer notification and re-arms its next update, and a checkpoint goes to
 * Stopwatches.
 */
package com.dorlarex.clock.engine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorlarex.clock.model.Store

/** Receives alarm broadcasts from AlarmManager. */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            Scheduler.FIRE -> {
                val id = intent.getLongExtra("id", Long.MIN_VALUE)
                if (id != Long.MIN_VALUE) {
                    // Take the wake lock before starting the ring service.
                    RingService.holdAwake(ctx)
                    ctx.startForegroundService(
                        Intent(ctx, RingService::class.java)
                            .setAction(RingService.ACTION_RING)
                            .putExtra(RingService.EXTRA_ID, id),
                    )
                }
            }
            Scheduler.NOTICE -> {
                val id = intent.getLongExtra("id", Long.MIN_VALUE)
                // The alarm may have been deleted since its notice was armed. A null lookup, which
                // includes a missing id read as Long.MIN_VALUE, cancels the notification for that
                // id instead.
                val alarm = Store.get(ctx).alarm(id)
                if (alarm != null) Scheduler.syncNotice(ctx, alarm) else Notifier.cancelNotice(ctx, id)
            }
            Scheduler.TIMER_NOTICE -> {
                Notifier.timer(ctx, Store.get(ctx).timer)
                Scheduler.syncTimerNotice(ctx)
            }
            Stopwatches.CHECKPOINT -> Stopwatches.checkpoint(ctx)
        }
    }
}
