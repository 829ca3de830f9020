/*
 * Builds and posts every notification the app shows: channel setup, the ringing notification
 * (returned for the caller to post), missed-alarm and missed-timer notes, the ongoing timer, and
 * the one notice per alarm. Buttons are PendingIntents to RingService, ActionReceiver or
 * MainActivity. The request codes are offset by 100 for activities, 200 for services and 300 for
 * broadcasts, so the kinds stay apart. Every post names a channel created in channels().
 */
package com.dorlarex.clock.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.dorlarex.clock.R
import com.dorlarex.clock.model.Alarm
import com.dorlarex.clock.model.Schedule
import com.dorlarex.clock.model.TimerState
import com.dorlarex.clock.ui.Format
import com.dorlarex.clock.ui.MainActivity
import com.dorlarex.clock.ui.RingActivity

/** Every notification this app posts, and the pending intents behind them. */
object Notifier {
    const val ID_RING = 1
    const val ID_TIMER = 2
    /**
     * A missed alarm posts under ID_MISSED plus its id, so alarm 7 uses 1007. A missed timer uses
     * 1000 itself.
     */
    private const val ID_MISSED = 1000

    /**
     * Once a channel exists on a device, Android keeps its importance and sound. Changing these
     * settings in channels() does not alter a channel already created.
     */
    const val CH_RING = "ringing"
    const val CH_MISSED = "missed"
    const val CH_TIMER = "timer_running"
    const val CH_SERVICE = "service"
    /** A single slot under this tag per alarm, shared by the upcoming note,
     *  the skipped note and the snoozed note, so posting one replaces the other. */
    const val TAG_NOTICE = "notice"
    const val CH_UPCOMING = "upcoming"

    /** The notification shown while alarms are being checked. */
    fun quiet(ctx: Context): Notification =
        Notification.Builder(ctx, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle("Checking alarms")
            .setOngoing(true)
            .build()

    /** Extra that asks the system to promote an ongoing notification. */
    private const val EXTRA_REQUEST_PROMOTED = "android.requestPromotedOngoing"

    /** Timer channel of earlier versions, deleted on setup. */
    private const val OLD_CH_TIMER = "timer"

    /**
     * Creating a channel whose id already exists only updates its name and description, so this
     * can run on every start.
     */
    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return

        NotificationChannel(CH_RING, "Ringing alarms and timers", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Shows the alarm screen when an alarm or timer goes off"
            // Every channel is silent and still, so the channel itself never makes a sound or
            // vibrates.
            setSound(null, null)
            enableVibration(false)
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }.also(nm::createNotificationChannel)

        NotificationChannel(CH_MISSED, "Missed alarms", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "An alarm that rang with no answer, or came due while the device was off"
            setSound(null, null)
            enableVibration(false)
        }.also(nm::createNotificationChannel)

        NotificationChannel(CH_TIMER, "Running timer", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "The time left while a timer runs, in the status bar and the notifications"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }.also(nm::createNotificationChannel)

        NotificationChannel(CH_UPCOMING, "Upcoming and snoozed alarms", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "An alarm that rings soon, with Skip, and a snoozed alarm, with Dismiss"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }.also(nm::createNotificationChannel)

        NotificationChannel(CH_SERVICE, "Alarm checks", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Shown for a moment while an alarm that is no longer due is checked and let go"
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
        }.also(nm::createNotificationChannel)

        // runCatching keeps a failed deletion from throwing out of setup after the channels above
        // are made.
        runCatching { nm.deleteNotificationChannel(OLD_CH_TIMER) }
    }

    /**
     * The request code is req plus 100, so open(ctx, 0, 92) uses 192. FLAG_UPDATE_CURRENT rewrites
     * the tab extra on any existing PendingIntent with that code.
     */
    private fun open(ctx: Context, tab: Int, req: Int): PendingIntent =
        PendingIntent.getActivity(
            ctx, req + 100, Intent(ctx, MainActivity::class.java)
                .putExtra("tab", tab)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * The ringing buttons pass 1, 2 and 3 here, giving codes 201 to 203.
     */
    private fun service(ctx: Context, action: String, req: Int): PendingIntent =
        PendingIntent.getService(
            ctx, req + 200,
            Intent(ctx, RingService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * The timer buttons pass 1 to 4 here, giving codes 301 to 304.
     */
    private fun receiver(ctx: Context, action: String, req: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, req + 300,
            Intent(ctx, ActionReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * This only builds the notification and never posts it.
     */
    fun ringing(
        ctx: Context,
        title: String,
        text: String,
        timer: Boolean,
        anyAlarm: Boolean,
        snoozeMin: Int,
    ): Notification {
        // The request code 2 is below the 100 that open adds, so this intent stays apart from the
        // ones open makes.
        val full = PendingIntent.getActivity(
            ctx, 2, Intent(ctx, RingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return Notification.Builder(ctx, CH_RING)
            .setSmallIcon(if (timer) R.drawable.ic_stat_timer else R.drawable.ic_stat_alarm)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(Notification.CATEGORY_ALARM)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setShowWhen(false)
            .setFullScreenIntent(full, true)
            .setContentIntent(full)
            .apply {
                // An alarm offers a snooze; a timer alone offers another minute.
                if (anyAlarm) addAction(
                    Notification.Action.Builder(null, "Snooze ${snoozeMin} min",
                        service(ctx, RingService.ACTION_SNOOZE, 2)).build())
                else addAction(Notification.Action.Builder(null, "+1 min",
                    service(ctx, RingService.ACTION_ADD_MINUTE, 1)).build())
                // Stop is present on every ringing notification, whether an alarm or a timer set
                // it off.
                addAction(Notification.Action.Builder(null, "Stop",
                    service(ctx, RingService.ACTION_DISMISS, 3)).build())
            }
            .build()
    }

    /** One missed alarm. No fullScreenIntent: a miss never starts the ring activity. */
    fun missed(ctx: Context, a: Alarm, at: Long, why: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val time = Format.time(ctx, at)
        // One slot per alarm: a fresh miss replaces the last one rather than piling up.
        val id = ID_MISSED + a.id.toInt()

        nm.notify(id, Notification.Builder(ctx, CH_MISSED)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setContentTitle("Missed alarm, $time")
            .setContentText(listOf(a.label, why).filter { it.isNotEmpty() }.joinToString(" · "))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setWhen(at)
            .setShowWhen(true)
            .setAutoCancel(true)
            // Codes 200 to 455 stay clear of the timer's 190 and 191, which open the Timer tab.
            .setContentIntent(open(ctx, 0, 100 + (a.id.toInt() and 0xff)))
            .build())
    }

    /** A timer that was due while the device was off. */
    fun missedTimer(ctx: Context, at: Long) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // A later timer miss replaces the earlier one in this slot.
        nm.notify(ID_MISSED, Notification.Builder(ctx, CH_MISSED)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle("Timer ended, ${Format.time(ctx, at)}")
            .setContentText("It ran out while the device was off")
            .setWhen(at)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setContentIntent(open(ctx, 2, 90))
            .build())
    }

    /**
     * The running or paused timer as an ongoing notification; cancelled once
     * the timer is no longer active.
     */
    fun timer(ctx: Context, t: TimerState, nowMs: Long = System.currentTimeMillis()) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An inactive timer only has its notification cancelled.
        if (!t.active) return nm.cancel(ID_TIMER)

        // Reposting on each update stays quiet because of setOnlyAlertOnce. Swiping the
        // notification away sends TIMER_HIDDEN to ActionReceiver.
        val n = Notification.Builder(ctx, CH_TIMER)
            .setSmallIcon(R.drawable.ic_stat_timer)
            .setContentTitle(t.label.ifEmpty { "Timer" })
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .setContentIntent(open(ctx, 2, 91))
            .setDeleteIntent(receiver(ctx, ActionReceiver.TIMER_HIDDEN, 4))

        // body is the short text for the status chip, used only on SDK 36 and above.
        val body: String
        if (t.running) {
            body = Format.chip(t.minutesLeft(nowMs))
            // The system draws the countdown from the end instant.
            n.setUsesChronometer(true)
                .setChronometerCountDown(true)
                .setWhen(t.endAt)
                .setShowWhen(true)
                .setContentText("Ends at " + Format.time(ctx, t.endAt))
                .addAction(Notification.Action.Builder(null, "Pause",
                    receiver(ctx, ActionReceiver.TIMER_PAUSE, 1)).build())
        } else {
            // A paused timer has no end instant, so the text is built from the frozen remainingMs
            // instead of a chronometer.
            body = "Paused " + Format.elapsed(t.remainingMs)
            n.setShowWhen(false)
                .setContentText("Paused, " + Format.duration(t.remainingMs) + " left")
                .addAction(Notification.Action.Builder(null, "Resume",
                    receiver(ctx, ActionReceiver.TIMER_RESUME, 2)).build())
        }
        n.addAction(Notification.Action.Builder(null, "Cancel",
            receiver(ctx, ActionReceiver.TIMER_CANCEL, 3)).build())

        // setShortCriticalText exists only from SDK 36, so the check must come before the call.
        if (Build.VERSION.SDK_INT >= 36) {
            // Ask for promotion, with the short text as the status chip.
            n.setShortCriticalText(body)
            n.addExtras(Bundle().apply { putBoolean(EXTRA_REQUEST_PROMOTED, true) })
        }

        // Reusing ID_TIMER makes each post replace the previous one instead of adding another.
        nm.notify(ID_TIMER, n.build())
    }

    /**
     * Post or clear the one contextual notice under an alarm. Each notice times
     * out at its own deadline.
     */
    fun notice(ctx: Context, a: Alarm, show: Schedule.Notice?, nowMs: Long = System.currentTimeMillis()) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // The Long id is cut to Int here and in cancelNotice alike, so both reach the same slot
        // under TAG_NOTICE.
        val id = a.id.toInt()
        if (show == null) return nm.cancel(TAG_NOTICE, id)

        val n = Notification.Builder(ctx, CH_UPCOMING)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setOnlyAlertOnce(true)
            .setContentIntent(open(ctx, 0, 92))

        when (show) {
            is Schedule.Notice.Snoozed -> {
                // Ongoing: the snooze holds until it is answered or runs out.
                n.setContentTitle("Snoozed until ${Format.time(ctx, show.until)}")
                n.setWhen(show.until).setShowWhen(true).setOngoing(true)
                    .setTimeoutAfter((show.until - nowMs).coerceAtLeast(1L))
                if (a.label.isNotEmpty()) n.setContentText(a.label)
                // The Dismiss button carries the snooze end as at, the value Notices.unsnooze
                // requires to equal snoozedUntil.
                n.addAction(action(ctx, "Dismiss", ActionReceiver.ALARM_UNSNOOZE,
                    a.id, show.until))
            }
            is Schedule.Notice.Skipped -> {
                n.setContentTitle("Skipped: alarm at ${Format.time(ctx, show.skippedAt)}")
                val next = "Next: " + Format.dayAndTime(ctx, show.nextAt, nowMs)
                // For example, an empty label leaves only the Next text. A set label follows after
                // a dot.
                n.setContentText(listOf(next, a.label).filter { it.isNotEmpty() }.joinToString(" · "))
                    .setShowWhen(false)
                    // The note lapses at the skipped occurrence's time.
                    .setTimeoutAfter((show.skippedAt - nowMs).coerceAtLeast(1L))
                // Undo carries the skipped instant, which Notices.unskip compares with the
                // occurrence skipped now.
                n.addAction(action(ctx, "Undo", ActionReceiver.ALARM_UNSKIP,
                    a.id, show.skippedAt))
            }
            is Schedule.Notice.Upcoming -> {
                n.setContentTitle("Alarm at ${Format.time(ctx, show.ringAt)}")
                n.setWhen(show.ringAt).setShowWhen(true)
                    .setTimeoutAfter((show.ringAt - nowMs).coerceAtLeast(1L))
                if (a.label.isNotEmpty()) n.setContentText(a.label)
                // The label follows what Notices.skip does: a repeating alarm steps over the
                // occurrence, and a one-shot is switched off.
                n.addAction(action(ctx,
                    if (a.repeats) "Skip this one" else "Turn off",
                    ActionReceiver.ALARM_SKIP, a.id, show.ringAt))
            }
        }
        // Posting under the same tag and id replaces any earlier upcoming, skipped or snoozed
        // notice for this alarm.
        nm.notify(TAG_NOTICE, id, n.build())
    }

    /** Remove the alarm's notice. */
    fun cancelNotice(ctx: Context, id: Long) {
        ctx.getSystemService(NotificationManager::class.java)
            ?.cancel(TAG_NOTICE, id.toInt())
    }

    private fun action(
        ctx: Context, label: String, what: String, id: Long, at: Long,
    ): Notification.Action {
        // Every action uses request code 0. Intent matching compares the data but not the extras,
        // so the URI with id and at keeps each alarm's button separate. Without it,
        // FLAG_UPDATE_CURRENT would overwrite one alarm's id and at with another's.
        val intent = Intent(ctx, ActionReceiver::class.java).setAction(what)
            .setData(Uri.parse("clock://notice/$id/$at"))
            .putExtra(ActionReceiver.EXTRA_ID, id)
            .putExtra(ActionReceiver.EXTRA_AT, at)
        return Notification.Action.Builder(
            null, label,
            PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT),
        ).build()
    }
}
