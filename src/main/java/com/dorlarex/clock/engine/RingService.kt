package com.dorlarex.clock.engine

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import com.dorlarex.clock.model.Ringing
import com.dorlarex.clock.model.Store
import com.dorlarex.clock.ui.Format
import com.dorlarex.clock.ui.RingActivity

/**
 * Foreground service that plays ringing alarms and finished timers, and handles
 * the snooze, dismiss and timer answers to them.
 */
class RingService : Service() {

    private lateinit var player: AlarmPlayer
    private val main = Handler(Looper.getMainLooper())
    private val silence = Runnable { giveUp() }
    private var lock: PowerManager.WakeLock? = null
    private var foreground = false
    private var lastStartId = 0

    override fun onCreate() {
        super.onCreate()
        player = AlarmPlayer(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        when (intent?.action) {
            ACTION_RING -> ring(intent!!.getLongExtra(EXTRA_ID, 0))
            ACTION_DISMISS -> dismiss()
            ACTION_SNOOZE -> snooze()
            ACTION_ADD_MINUTE -> addMinute()
            ACTION_STOP_TIMER -> stopTimer()
            null -> recover()
            else -> if (ringingIds.isEmpty()) stop()
        }
        // Sticky: after the process is killed the system restarts the service with a null intent,
        // which leads to recover().
        return START_STICKY
    }

    // ── starting ───────────────────────────────────────────────────────────

    private fun ring(id: Long) {
        val store = Store.get(this)
        val now = System.currentTimeMillis()
        val alarm = if (id == TIMER_ID) null else store.alarm(id)

        // Reached on time: ring, and play the tone. Reached late, switched off or
        // already handled: stay quiet behind a notification.
        val onTime = if (id == TIMER_ID) {
            // The timer counts as on time only if it is running and within PUNCTUAL_MS (2 s) of
            // its end. An alarm counts only while enabled or snoozed and due within one minute.
            val timer = store.timer
            timer.running && timer.left(Clocks.now(this)) <= PUNCTUAL_MS
        } else alarm != null
            && (alarm.enabled || alarm.snoozedUntil > 0)
            && alarm.pendingAt <= now + 60_000L

        if (!onTime) {
            // Even a quiet start goes foreground once, with the quiet notification. stop() removes
            // it again.
            if (!foreground) {
                // The same fallback as goForeground when the exempted type is refused.
                try {
                    startForeground(NOTIFICATION_ID, Notifier.quiet(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
                } catch (_: Exception) {
                    startForeground(NOTIFICATION_ID, Notifier.quiet(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                }
                foreground = true
            }
            // The start lock is released on both paths, once the request has been handled.
            letGo()
            if (ringingIds.isEmpty()) stop() else refresh()
            return
        }

        // Moving the id to the end keeps each id once and makes the last entry the newest, which
        // picks the notification text and the tune.
        ringingIds = ringingIds.filterNot { it == id } + id
        startRinging(now)

        // Clearing snoozedUntil uses up the snooze, so the next ring follows the normal schedule.
        if (alarm != null) Scheduler.save(this, alarm.copy(snoozedUntil = 0))
        else Timers.finish(this)
        // The list is saved so that recover() can pick it up after a restart.
        store.ringing = Ringing(ringingIds, now)
        armSilence(now)
        letGo()
    }

    private fun startRinging(now: Long) {
        val store = Store.get(this)
        goForeground(now)

        // The newest ringing alarm with its own sound picks the tune.
        if (!player.playing) {
            val sound = ringingIds.asReversed().firstNotNullOfOrNull { store.alarm(it)?.sound }
            player.start(sound ?: store.settings.defaultSound, store.settings.gradual)
        }

        hold()
        refresh()
        showScreen()
    }

    /** Called on a null intent: the system restarted the sticky service. */
    private fun recover() {
        // The in-memory list is already set, so there is nothing to recover.
        if (ringingIds.isNotEmpty()) return
        val store = Store.get(this)
        val saved = store.ringing
        // The ids of alarms deleted since are dropped. The timer id is always kept.
        val ids = saved.ids.filter { it == TIMER_ID || store.alarm(it) != null }
        if (ids.isEmpty()) {
            // Nothing left that can ring: clear the saved record.
            if (saved.ids.isNotEmpty()) store.ringing = Ringing()
            stop()
            return
        }

        val now = System.currentTimeMillis()
        val limit = store.settings.silenceMin * 60_000L
        // Take the survivors first, so give-up runs with them and not with an empty list.
        ringingIds = ids
        // If the silence window ran out while the service was down, give up at once. For example,
        // a 10 min window and a start 12 min ago gives up.
        if (limit > 0 && now - saved.since >= limit) { giveUp(); return }
        // If ringing cannot start again, give up instead of crashing.
        try { startRinging(now) } catch (_: Exception) { giveUp(); return }
        // Resume the silence countdown against the original start.
        armSilence(saved.since)
    }

    private fun goForeground(now: Long) {
        val notification = notification(now)
        if (!foreground) {
            try {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
            } catch (_: Exception) {
                // Fall back to media playback when the exempted type is refused.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            }
            foreground = true
        } else {
            // Already foreground: re-posting under the same id updates the notification in place.
            val nm = getSystemService(NotificationManager::class.java)
            nm?.notify(NOTIFICATION_ID, notification)
        }
    }

    private fun anyAlarm() = ringingIds.any { it != TIMER_ID }

    private fun notification(now: Long): Notification {
        val store = Store.get(this)
        val last = ringingIds.lastOrNull()
        // The title and body follow the newest entry, so a timer that joins last shows as the
        // timer.
        val timer = last == TIMER_ID
        val alarm = if (last != null && !timer) store.alarm(last) else null
        val title = when {
            timer -> "Time is up"
            alarm != null && alarm.label.isNotEmpty() -> alarm.label
            else -> "Alarm"
        }
        val body = when {
            timer -> store.timer.label.ifEmpty { Format.duration(store.timer.durationMs) + " timer" }
            alarm != null -> Format.time(this, alarm.hour, alarm.minute)
            else -> Format.time(this, now)
        }
        return Notifier.ringing(this, title, body, timer, anyAlarm(), store.settings.snoozeMin)
    }

    /** Re-post the notification and tell the screen. Cheap, so do it on every change. */
    private fun refresh() {
        if (foreground) goForeground(System.currentTimeMillis())
        // Copy under the lock so a listener may unlisten while the callbacks run.
        val snapshot = synchronized(listeners) { listeners.toList() }
        main.post { snapshot.forEach { it() } }
    }

    private fun showScreen() {
        // If the screen cannot be started, the notification stays and ringing goes on.
        try {
            startActivity(Intent(this, RingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION))
        } catch (_: Exception) {}
    }

    // ── holding it up ──────────────────────────────────────────────────────

    private fun hold() {
        // Not reference counted: one release frees it, and a new acquire only resets the timeout.
        if (lock == null) {
            lock = getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BookedClock:ring")
                ?.apply { setReferenceCounted(false) }
        }
        // With silenceMin 0 the hold is 61 min; with 5 it is 6 min.
        val holdMin = Store.get(this).settings.silenceMin
        // Never hold forever: past the silence window it stops on its own.
        lock?.acquire(((if (holdMin > 0) holdMin else 60) + 1) * 60_000L)
    }

    private fun armSilence(sinceMs: Long) {
        main.removeCallbacks(silence)
        val silenceMin = Store.get(this).settings.silenceMin
        // A window of zero or less means ring until answered.
        if (silenceMin <= 0) return
        // For example, a 10 min window that began 4 min ago leaves 6 min. A window already past
        // fires at once.
        val left = silenceMin * 60_000L - (System.currentTimeMillis() - sinceMs)
        main.postDelayed(silence, left.coerceAtLeast(0))
    }

    private fun giveUp() {
        val store = Store.get(this)
        // The timer gets no missed notice.
        ringingIds.filter { it != TIMER_ID }.forEach {
            val alarm = store.alarm(it) ?: return@forEach
            // The saved start time is used if there is one, else now.
            val began = store.ringing.since.takeIf { s -> s > 0 } ?: System.currentTimeMillis()
            Notifier.missed(this, alarm, began, "Rang for ${store.settings.silenceMin} min with no answer")
            // A repeating alarm stays on; a one-shot one is switched off.
            if (!alarm.repeats) Scheduler.save(this, alarm.copy(enabled = false, snoozedUntil = 0))
        }
        stop()
    }

    // ── answering ──────────────────────────────────────────────────────────

    private fun snooze() {
        val store = Store.get(this)
        // For example, snoozeMin 10 gives now + 600,000 ms.
        val until = System.currentTimeMillis() + store.settings.snoozeMin * 60_000L
        // Every ringing alarm snoozes to the same moment.
        ringingIds.filter { it != TIMER_ID }.mapNotNull { store.alarm(it) }
            .forEach { Scheduler.save(this, it.copy(snoozedUntil = until)) }
        stop()
    }

    private fun dismiss() {
        val store = Store.get(this)
        // Dismissing resets a finished timer.
        if (ringingIds.contains(TIMER_ID) && store.timer.finished) Timers.reset(this)

        ringingIds.filter { it != TIMER_ID }.forEach { id ->
            val alarm = store.alarm(id) ?: return@forEach
            // A one-shot alarm is switched off once dismissed.
            Scheduler.save(this, if (alarm.repeats) alarm.copy(snoozedUntil = 0)
                                 else alarm.copy(enabled = false, snoozedUntil = 0))
        }
        stop()
    }

    /** Hand the timer one more minute and let it go quiet. */
    private fun addMinute() {
        // No timer is ringing, so ignore the request. Stop only if nothing rings at all.
        if (!ringingIds.contains(TIMER_ID)) { if (ringingIds.isEmpty()) stop(); return }
        Timers.addMinute(this)
        dropTimer()
    }

    /** The timer is done and we heard it: put it back and let the rest ring. */
    private fun stopTimer() {
        if (!ringingIds.contains(TIMER_ID)) { if (ringingIds.isEmpty()) stop(); return }
        if (Store.get(this).timer.finished) Timers.reset(this)
        dropTimer()
    }

    private fun dropTimer() {
        // Ids are unique, so this removes the timer entry.
        ringingIds = ringingIds - TIMER_ID
        if (ringingIds.isEmpty()) { stop(); return }
        // Other alarms still ring: keep the saved list in step.
        val store = Store.get(this)
        store.ringing = store.ringing.copy(ids = ringingIds)
        refresh()
    }

    private fun stop() {
        // Cancel the countdown first so giveUp cannot run after the stop.
        main.removeCallbacks(silence)
        player.stop()
        ringingIds = emptyList()
        val store = Store.get(this)
        // Clearing the saved record keeps recover() from ringing again after a restart.
        if (store.ringing.ids.isNotEmpty()) store.ringing = Ringing()
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            foreground = false
        }
        lock?.let { if (it.isHeld) it.release() }
        // Listeners are told after the list is empty, so they see the end.
        refresh()
        // Passing the last start id leaves the service running if a newer start has already
        // arrived.
        stopSelf(lastStartId)
    }

    override fun onDestroy() {
        main.removeCallbacks(silence)
        player.stop()
        lock?.let { if (it.isHeld) it.release() }
        // The saved record is kept so a sticky restart can resume through recover().
        if (ringingIds.isNotEmpty()) {
            // Only the in-memory list is cleared; the saved record stays.
            ringingIds = emptyList()
            val snapshot = synchronized(listeners) { listeners.toList() }
            main.post { snapshot.forEach { it() } }
        }
        super.onDestroy()
    }

    companion object {
        const val ACTION_RING = "com.dorlarex.clock.action.RING"
        const val ACTION_DISMISS = "com.dorlarex.clock.action.DISMISS"
        const val ACTION_SNOOZE = "com.dorlarex.clock.action.SNOOZE"
        const val ACTION_ADD_MINUTE = "com.dorlarex.clock.action.ADD_MINUTE"
        const val ACTION_STOP_TIMER = "com.dorlarex.clock.action.STOP_TIMER"
        const val EXTRA_ID = "id"
        private const val PUNCTUAL_MS = 2_000L
        private const val NOTIFICATION_ID = Notifier.ID_RING

        // The id that stands for the timer rather than an alarm.
        private const val TIMER_ID = Ringing.TIMER_ID

        /**
         * It is read from outside the service, for example by the screen.
         */
        @Volatile
        var ringingIds: List<Long> = emptyList()
            private set

        // Called on the main thread after every change.
        private val listeners = mutableSetOf<() -> Unit>()
        fun listen(l: () -> Unit) { synchronized(listeners) { listeners.add(l) } }
        fun unlisten(l: () -> Unit) { synchronized(listeners) { listeners.remove(l) } }

        // Keeps the CPU awake from the start request until ring() has handled it.
        private var startLock: PowerManager.WakeLock? = null

        fun holdAwake(ctx: Context) = synchronized(this) {
            if (startLock == null) startLock = ctx.getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BookedClock:start")
                ?.apply { setReferenceCounted(false) }
            // The 30 s timeout bounds the hold if ring() is never reached.
            startLock?.acquire(30_000)
        }
        private fun letGo() = synchronized(this) { startLock?.let { if (it.isHeld) it.release() } }

        fun send(ctx: Context, action: String) {
            ctx.startService(Intent(ctx, RingService::class.java).setAction(action))
        }

        /** Wipe the static state between unit tests — it normally lives as long as the process. */
        internal fun forgetForTest() {
            ringingIds = emptyList()
            synchronized(listeners) { listeners.clear() }
        }
    }
}
