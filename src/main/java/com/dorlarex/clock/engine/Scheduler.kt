package com.dorlarex.clock.engine

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorlarex.clock.model.Alarm
import com.dorlarex.clock.model.Ringing
import com.dorlarex.clock.model.Schedule
import com.dorlarex.clock.model.Store
import com.dorlarex.clock.ui.MainActivity
import java.time.Instant
import java.time.ZoneId

/**
 * Stores alarms and arms AlarmManager for them: each alarm's ring, each alarm's next notice check,
 * the timer's end and the timer notice's next minute. Every armed moment is a broadcast to
 * AlarmReceiver whose intent data names its kind and id, so arming one never replaces another.
 */
object Scheduler {
    const val FIRE = "com.dorlarex.clock.action.FIRE"
    const val NOTICE = "com.dorlarex.clock.action.NOTICE"
    const val TIMER_NOTICE = "com.dorlarex.clock.action.TIMER_NOTICE"

    /** Stores [alarm] with its next trigger as pendingAt, arms it and brings its notice up to date. */
    fun save(ctx: Context, alarm: Alarm, nowMs: Long = System.currentTimeMillis()) {
        val now = Instant.ofEpochMilli(nowMs)
        val zone = ZoneId.systemDefault()
        // A skip whose day has passed is dropped, so it cannot swallow an occurrence a year on.
        val live = alarm.copy(skipDay = Schedule.liveSkip(alarm, now, zone))
        val a = live.copy(pendingAt = Schedule.trigger(live, now, zone)?.toEpochMilli() ?: 0L)
        Store.get(ctx).put(a)
        arm(ctx, FIRE, a.id, a.pendingAt.takeIf { it > 0 }, clock = true)
        syncNotice(ctx, a, nowMs)
    }

    fun delete(ctx: Context, id: Long) {
        arm(ctx, FIRE, id, null)
        arm(ctx, NOTICE, id, null)
        Notifier.cancelNotice(ctx, id)
        Store.get(ctx).remove(id)
    }

    /** The alarm that rings next and when, or null when none is on. */
    fun next(store: Store, nowMs: Long): Pair<Alarm, Long>? {
        val now = Instant.ofEpochMilli(nowMs)
        val zone = ZoneId.systemDefault()
        return store.alarms.mapNotNull { a -> Schedule.trigger(a, now, zone)?.let { a to it.toEpochMilli() } }
            .minByOrNull { it.second }
    }

    /** Posts or clears the alarm's notice and arms the moment to look at it again. */
    fun syncNotice(ctx: Context, alarm: Alarm, nowMs: Long = System.currentTimeMillis()) {
        val lead = Store.get(ctx).settings.upcomingMin * 60_000L
        val plan = Schedule.notice(alarm, nowMs, ZoneId.systemDefault(), lead)
        Notifier.notice(ctx, alarm, plan.show, nowMs)
        arm(ctx, NOTICE, alarm.id, plan.lookAgainAt)
    }

    fun syncNotices(ctx: Context) {
        val nowMs = System.currentTimeMillis()
        Store.get(ctx).alarms.forEach { syncNotice(ctx, it, nowMs) }
    }

    /**
     * Re-arms every alarm, notice and the timer after Boot has settled them. A pendingAt at most
     * 1.5 s ahead was set by the settling to ring late (this run's or the other boot broadcast's),
     * so it stands. Every other alarm is saved with its trigger in the current zone: a clock or
     * zone change leaves its old moment behind.
     */
    fun syncAll(ctx: Context, nowMs: Long) {
        val store = Store.get(ctx)
        for (a in store.alarms) {
            if (a.pendingAt - nowMs in 1..1500) {
                arm(ctx, FIRE, a.id, a.pendingAt, clock = true)
                syncNotice(ctx, a, nowMs)
            } else save(ctx, a, nowMs)
        }
        val t = store.timer
        arm(ctx, FIRE, Ringing.TIMER_ID, t.endAt.takeIf { t.running })
        syncTimerNotice(ctx)
    }

    /** While the timer runs, looks again when its minute count next drops. */
    fun syncTimerNotice(ctx: Context) {
        arm(ctx, TIMER_NOTICE, 0, Store.get(ctx).timer.nextMinute(System.currentTimeMillis()))
    }

    fun stopTimerNotice(ctx: Context) = arm(ctx, TIMER_NOTICE, 0, null)

    /**
     * Arms the broadcast of [action] for [id] at [at], or cancels it when [at] is null. An alarm's
     * ring goes through setAlarmClock, which the system shows as the next alarm; the rest are
     * exact when the app may schedule exact alarms, else as close as the system allows.
     */
    internal fun arm(ctx: Context, action: String, id: Long, at: Long?, clock: Boolean = false) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(ctx, AlarmReceiver::class.java).setAction(action)
            .setData(Uri.parse("clock://$action/$id"))
            .putExtra("id", id)
        val pi = PendingIntent.getBroadcast(ctx, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        if (at == null) { am.cancel(pi); return }
        when {
            !am.canScheduleExactAlarms() -> am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
            clock -> am.setAlarmClock(AlarmManager.AlarmClockInfo(at, show(ctx)), pi)
            else -> am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    /** What the system opens when the next alarm is tapped: the Alarms tab. */
    private fun show(ctx: Context): PendingIntent = PendingIntent.getActivity(
        ctx, 1, Intent(ctx, MainActivity::class.java).putExtra("tab", 0),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
