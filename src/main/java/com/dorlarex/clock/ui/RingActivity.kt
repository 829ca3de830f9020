/*
 * Shows a full-screen ringing view whenever RingService reports something ringing, over the lock
 * screen and with the display kept on. Each render reads RingService.ringingIds, lets the last id
 * choose between timer and alarm presentation, and rebuilds the whole layout from Store data and
 * the current time. A minute-tick receiver and a RingService listener are attached in onResume and
 * detached in onPause. While attached, they repaint the view or finish the activity once nothing
 * rings. Buttons and the listed hardware keys only send actions to RingService, and the resulting
 * state comes back through the listener.
 */
package com.dorlarex.clock.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.LinearLayout
import com.dorlarex.clock.engine.RingService
import com.dorlarex.clock.model.Ringing
import com.dorlarex.clock.model.Settings
import com.dorlarex.clock.model.Store
import java.time.ZonedDateTime

/** The full-screen ringing takeover. */
class RingActivity : Activity() {

    /**
     * Assigned in onCreate before the first render; render and the key handlers read alarms, timer
     * and settings from it.
     */
    private lateinit var store: Store
    /**
     * Root container that render empties and refills on every call.
     */
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show over the lock screen and wake the display.
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        store = Store.get(this)
        box = Design.vertical(this).apply {
            setBackgroundColor(Design.PAPER)
            gravity = Gravity.CENTER_HORIZONTAL
        }
        Design.insetForSystemBars(box)
        setContentView(box)
        Design.holdKeyFocus(box)
        render()
    }

    private val tick = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = render()
    }
    override fun onResume() {
        super.onResume()
        RingService.listen(onRingChange)
        // Repainted each minute so the shown time stays current.
        registerReceiver(tick, IntentFilter(Intent.ACTION_TIME_TICK), RECEIVER_NOT_EXPORTED)
        // The listener is detached while paused, so ringing may have stopped unseen; checking here
        // finishes instead of showing stale content.
        if (RingService.ringingIds.isEmpty()) finish() else render()
    }
    override fun onPause() {
        RingService.unlisten(onRingChange)
        // Any exception from unregistering is swallowed, so pausing goes on even if the receiver
        // is not registered.
        try { unregisterReceiver(tick) } catch (_: Exception) {}
        super.onPause()
    }

    /**
     * Held in a field so the same function reference is passed to both listen and unlisten.
     */
    private val onRingChange: () -> Unit = {
        if (RingService.ringingIds.isEmpty()) finish() else render()
    }

    private fun render() {
        val ringing = RingService.ringingIds
        // With nothing ringing, the previous views are left as they are. Only the newest id picks
        // the mode: for ids [5, TIMER_ID] the timer icon and text show, yet alarms still holds
        // alarm 5, so Snooze is offered.
        val last = ringing.lastOrNull() ?: return
        val isTimer = last == Ringing.TIMER_ID

        // Ids with no stored alarm are dropped here, so alarms can be empty even when ringingIds
        // is not.
        val alarms = ringing.filter { it != Ringing.TIMER_ID }.mapNotNull { store.alarm(it) }
        val now = ZonedDateTime.now()

        box.removeAllViews()

        // Top cap — pushes content down.
        val top = Design.gap(this, 0f)
        // The spacer weights 1 and 1.3 split the spare height, so about 43% lies above the content
        // and 57% below it, placing it slightly above centre.
        top.layoutParams = LinearLayout.LayoutParams(1, 0, 1f)
        box.addView(top)

        box.addView(Design.icon(this, if (isTimer) Design.Icon.TIMER else Design.Icon.ALARM, 56f))

        val labelText = when {
            isTimer -> "Time is up"
            // With several alarms, each one shows its label or, if that is blank, its set time,
            // joined with commas.
            alarms.size > 1 -> alarms.joinToString(", ") { it.label.ifEmpty { Format.time(this, it.hour, it.minute) } }
            else -> alarms.firstOrNull()?.label?.ifEmpty { "Alarm" } ?: "Alarm"
        }
        box.addView(Design.text(this, labelText, 28f, 700).apply {
            gravity = Gravity.CENTER; setPadding(Design.dp(context, 24f), Design.dp(context, 18f), Design.dp(context, 24f), 0)
        })

        // The current time, with the meridiem beside it when the format has one.
        box.addView(Design.horizontal(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            setPadding(0, Design.dp(context, 18f), 0, 0)
            addView(Design.digits(context, Format.digits(context, now.hour, now.minute), 96f, 400))
            val mer = Format.meridiem(context, now.hour)
            if (mer.isNotEmpty()) addView(Design.text(context, mer, 30f, 500).apply {
                setPadding(Design.dp(context, 12f), 0, 0, Design.dp(context, 20f))
            })
        })
        // The timer shows its label, or its formatted duration followed by "timer"; alarms show
        // today's long date.
        box.addView(Design.text(this, if (isTimer) store.timer.label.ifEmpty { "${Format.duration(store.timer.durationMs)} timer" } else Format.longDate(now), 21f).apply { gravity = Gravity.CENTER })

        val mid = Design.gap(this, 0f)
        mid.layoutParams = LinearLayout.LayoutParams(1, 0, 1.3f)
        box.addView(mid)

        // Actions.
        box.addView(Design.vertical(this).apply {
            setPadding(Design.dp(context, 28f), 0, Design.dp(context, 28f), Design.dp(context, 36f))
            // -1 and -2 are match_parent and wrap_content.
            layoutParams = LinearLayout.LayoutParams(-1, -2)
            // Snooze appears only when a stored alarm rings; a lone timer gets +1 min instead.
            if (alarms.isNotEmpty()) {
                addView(Design.pill(this@RingActivity, "Snooze ${store.settings.snoozeMin} min", false, Design.Icon.SNOOZE, 84f, 24f) {
                    RingService.send(this@RingActivity, RingService.ACTION_SNOOZE)
                }.apply { layoutParams = LinearLayout.LayoutParams(-1, Design.dp(context, 84f)) })
            } else {
                addView(Design.pill(this@RingActivity, "+1 min", false, Design.Icon.ADD, 84f, 24f) {
                    RingService.send(this@RingActivity, RingService.ACTION_ADD_MINUTE)
                }.apply { layoutParams = LinearLayout.LayoutParams(-1, Design.dp(context, 84f)) })
            }
            addView(Design.pill(this@RingActivity, "Stop", true, Design.Icon.CLOSE, 84f, 24f) {
                RingService.send(this@RingActivity, RingService.ACTION_DISMISS)
            }.apply {
                layoutParams = LinearLayout.LayoutParams(-1, Design.dp(context, 84f)).apply { topMargin = Design.dp(context, 16f) }
            })
        })
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the first press of a held key acts; repeats are swallowed.
        if (keyCode !in hardwareKeys) return super.onKeyDown(keyCode, event)
        if (event.repeatCount == 0) {
            // Under any other setting the key still counts as handled but sends nothing.
            when (store.settings.buttons) {
                // Snoozes if any alarm rings; only with the timer alone does the key stop it.
                Settings.BUTTONS_SNOOZE -> RingService.send(this, if (RingService.ringingIds.any { it != Ringing.TIMER_ID })
                    RingService.ACTION_SNOOZE else RingService.ACTION_STOP_TIMER)
                Settings.BUTTONS_STOP -> RingService.send(this, RingService.ACTION_DISMISS)
            }
        }
        return true
    }

    /**
     * Consuming volume key-ups keeps those keys from changing the volume here; page and d-pad
     * key-ups pass through.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (keyCode in setOf(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN)) true
        else super.onKeyUp(keyCode, event)

    /**
     * Back is ignored, so only an action sent to RingService can end the screen.
     */
    @Deprecated("the platform's back path; the manifest keeps it in force (enableOnBackInvokedCallback=false)")
    override fun onBackPressed() = Unit

    private val hardwareKeys = setOf(
        KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN,
        KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
    )
}
