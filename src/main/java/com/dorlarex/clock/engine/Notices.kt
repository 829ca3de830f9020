/*
 * Each action reloads the alarm by id and checks the notice's timestamp against the alarm as it
 * stands now. If they still agree, the changed alarm goes to Scheduler.save. If not, the alarm is
 * left alone and Scheduler.syncNotice only refreshes its notice. An id with no stored alarm just
 * clears the notice.
 */
package com.dorlarex.clock.engine

import android.content.Context
import com.dorlarex.clock.model.Alarm
import com.dorlarex.clock.model.Schedule
import com.dorlarex.clock.model.Store
import java.time.Instant
import java.time.ZoneId

/**
 * Applies the Skip / Dismiss / Undo actions on the upcoming and snoozed
 * notices.
 *
 * Each entry point takes the epoch millisecond the notice was posted for and
 * refuses to act once that is no longer true. A notice can linger in the
 * shade, so these buttons may report on a moment that has already passed;
 * in that case the notice is only brought up to date.
 *
 * Skipping a repeating alarm moves it past the occurrence. Skipping a
 * one-shot turns it off; there is no single occurrence left to step over.
 */
object Notices {
    /** Skip the occurrence at `at`. */
    fun skip(ctx: Context, id: Long, at: Long, nowMs: Long = System.currentTimeMillis()) {
        // A deleted alarm leaves a stray notice behind, so clearing it is all there is to do.
        val alarm = Store.get(ctx).alarm(id) ?: return Notifier.cancelNotice(ctx, id)
        val next = Schedule.nextRing(alarm, Instant.ofEpochMilli(nowMs), ZoneId.systemDefault())
        // The skip holds only when no snooze is still ahead (snoozedUntil after nowMs) and the
        // next ring lands on exactly the notice's millisecond.
        val current = alarm.snoozedUntil <= nowMs &&
            next?.toInstant()?.toEpochMilli() == at
        // Here next is non-null, because the equality with at could only hold for a non-null next.
        if (current) {
            Scheduler.save(
                ctx,
                if (alarm.repeats) {
                    // Step over it.
                    alarm.copy(skipDay = next!!.toLocalDate().toEpochDay())
                } else {
                    // A one-shot has no following occurrence: switch it off.
                    alarm.copy(enabled = false, snoozedUntil = 0, skipDay = 0)
                },
                nowMs,
            )
        } else {
            // The schedule has moved on since this notice was posted, so the
            // occurrence it names is no longer the next one.
            Scheduler.syncNotice(ctx, alarm, nowMs)
        }
    }

    /** Take back a skip. */
    fun unskip(ctx: Context, id: Long, at: Long?, nowMs: Long = System.currentTimeMillis()) {
        val alarm = Store.get(ctx).alarm(id) ?: return Notifier.cancelNotice(ctx, id)
        val skipped = Schedule.skipped(alarm, Instant.ofEpochMilli(nowMs), ZoneId.systemDefault())
        // A null at accepts whatever occurrence is skipped now. Otherwise the skipped occurrence
        // must match at to the millisecond.
        val current = skipped != null &&
            (at == null || skipped.toInstant().toEpochMilli() == at)
        // Resetting skipDay to 0 takes back the value skip set.
        if (current) Scheduler.save(ctx, alarm.copy(skipDay = 0), nowMs)
        else Scheduler.syncNotice(ctx, alarm, nowMs)
    }

    /** Let a snoozed alarm go without ringing again, keeping any schedule. */
    fun unsnooze(ctx: Context, id: Long, at: Long, nowMs: Long = System.currentTimeMillis()) {
        val alarm = Store.get(ctx).alarm(id) ?: return Notifier.cancelNotice(ctx, id)
        // It refuses while RingService is ringing this alarm, when the snooze has been replaced,
        // or once the snooze time has come (at equal to nowMs already counts as due).
        val current = alarm.id !in RingService.ringingIds &&
            alarm.snoozedUntil == at &&
            at > nowMs
        // A repeating alarm only loses its snooze. A one-shot is switched off as well.
        if (current) Scheduler.save(
            ctx,
            if (alarm.repeats) alarm.copy(snoozedUntil = 0)
            else alarm.copy(enabled = false, snoozedUntil = 0),
            nowMs,
        )
        else Scheduler.syncNotice(ctx, alarm, nowMs)
    }
}
