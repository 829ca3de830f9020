/*
 * Shows a countdown timer screen that holds either a setup view (hour, minute and second fields
 * plus six preset chips) or a run view (countdown, status and note) inside one scroll box, picked
 * by whether the stored timer is idle. render() reads host.store.timer, attaches the matching
 * view, fills it, then rebuilds the action pills only when their mode changes. Pills call Timers
 * to start, pause, resume or reset, and the Cancel, Reset and Keep pills flip the local confirming
 * flag and re-render. While the page is shown and the timer runs, a tick posted on the main looper
 * refreshes just the digits at each second boundary.
 */
package com.dorlarex.clock.ui

import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.clock.engine.Clocks
import com.dorlarex.clock.engine.Timers
import com.dorlarex.clock.model.DurationEntry
import com.dorlarex.clock.model.TimerState

class TimerPage(host: MainActivity) : MainActivity.Page(host) {
    override val title = "Timer"
    override val view: View
    override val action: LinearLayout = Design.actionRow(host)

    private val ctx = host
    private val main = Handler(Looper.getMainLooper())

    private val setupBox = Design.vertical(host).apply {
        gravity = Gravity.CENTER
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }

    /**
     * Key of the pill set now in action; it starts matching none of the mode strings, so the first
     * renderActions call always builds pills.
     */
    private var actionMode = ""

    /**
     * True while a Cancel or Reset confirmation is pending; it changes both the status line and
     * the pills.
     */
    private var confirming = false

    /**
     * Editable duration, seeded from the stored duration and replaced only on a return to idle.
     */
    private var entry = DurationEntry(host.store.timer.durationMs)

    /**
     * Idle state seen by the previous render, so the entry is reloaded only on a non-idle to idle
     * transition and edits made while idle survive repeated renders.
     */
    private var wasIdle = true

    private val fields = DurationEntry.Field.entries.associateWith { field ->
        val label = when (field) {
            DurationEntry.Field.HOURS -> "Hours"
            DurationEntry.Field.MINUTES -> "Minutes"
            else -> "Seconds"
        }
        Design.NumberField(
            ctx,
            fieldWidth = 52f,
            fieldHeight = 92f,
            label = label,
            lastField = field == DurationEntry.Field.SECONDS,
        ).apply {
            // Makes this field current if it is not, then feeds each typed character to the entry
            // as a digit; the re-render is posted rather than run inline.
            onDigits = { value ->
                if (entry.field != field) entry.tap(field)
                for (c in value) entry.digit(c - '0')
                post { renderSetup(); renderActions(host.store.timer) }
            }
            onDelete = {
                entry.backspace()
                post { renderSetup(); renderActions(host.store.timer) }
            }
            // A touched field becomes the current one; focus gained otherwise re-renders the setup.
            onPicked = { entry.tap(field) }
            onFocus = { renderSetup() }
            // The keyboard action on the seconds field closes the keyboard; on the others it moves
            // the entry to its next field.
            onAction = {
                if (field == DurationEntry.Field.SECONDS) host.hideKeyboard()
                else {
                    entry.next()
                    renderSetup()
                }
            }
        }
    }

    /**
     * Six chips laid out later as two rows of three; each click loads preset i into the entry and
     * refreshes the setup and the pills.
     */
    private val presets = mutableListOf<TextView>().apply {
        repeat(6) { i ->
            val cell = Design.text(ctx, "", 16f, 500)
            cell.gravity = Gravity.CENTER
            cell.layoutParams = LinearLayout.LayoutParams(
                0, Design.dp(ctx, 52f), 1f
            ).apply {
                // Only the second and third chip of a row get a left gap, for example i = 4 gives
                // 4 % 3 = 1.
                if (i % 3 > 0) leftMargin = Design.dp(ctx, 10f)
            }
            cell.isClickable = true
            cell.setOnClickListener {
                entry.set(ctx.store.timer.presets()[i])
                renderSetup()
                renderActions(ctx.store.timer)
            }
            add(cell)
        }
    }

    private val setup = Design.vertical(ctx).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = Design.matchWrap()
        val row = Design.horizontal(ctx)
        row.gravity = Gravity.CENTER
        row.setPadding(0, Design.dp(ctx, 8f), 0, Design.dp(ctx, 28f))
        // Each field is followed by its unit letter, with a 10dp spacer before every field except
        // the first.
        DurationEntry.Field.entries.forEachIndexed { i, field ->
            if (i > 0) {
                row.addView(
                    View(ctx).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            Design.dp(ctx, 10f), 1
                        )
                    }
                )
            }
            row.addView(fields.getValue(field))
            row.addView(
                Design.text(
                    ctx,
                    when (field) {
                        DurationEntry.Field.HOURS -> "h"
                        DurationEntry.Field.MINUTES -> "m"
                        else -> "s"
                    },
                    22f,
                    500,
                ).apply { setPadding(Design.dp(ctx, 5f), 0, 0, 0) }
            )
        }
        addView(row)
        // g = 0 takes chips 0 to 2 and g = 1 takes chips 3 to 5, and the second row gets 10dp of
        // top padding.
        for (g in 0..1) {
            val line = Design.horizontal(ctx)
            line.setPadding(
                Design.dp(ctx, 20f),
                if (g == 0) 0 else Design.dp(ctx, 10f),
                Design.dp(ctx, 20f),
                0,
            )
            line.layoutParams = Design.matchWrap()
            for (j in 0..2) line.addView(presets[g * 3 + j])
            addView(line)
        }
    }

    private val clock = Design.digits(ctx, "", 84f, 400).apply {
        gravity = Gravity.CENTER
    }
    private val status = Design.text(ctx, "", 18f, 500).apply {
        gravity = Gravity.CENTER
        setPadding(0, Design.dp(ctx, 12f), 0, 0)
    }
    private val note = Design.text(ctx, "", 16f).apply {
        gravity = Gravity.CENTER
        setPadding(0, Design.dp(ctx, 10f), 0, 0)
    }
    private val run = Design.vertical(ctx).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(Design.dp(ctx, 20f), 0, Design.dp(ctx, 20f), 0)
        layoutParams = Design.matchWrap()
        addView(clock)
        addView(status)
        addView(note)
    }

    init {
        view = Design.scroll(ctx, setupBox)
    }

    override fun render() {
        // Any pending tick is dropped first, so a render never leaves two ticks queued.
        main.removeCallbacks(tick)
        val timer = ctx.store.timer
        // A pending confirmation only applies while the timer is active.
        if (!timer.active) confirming = false
        if (timer.idle) {
            // Coming back to idle reloads the stored duration into the entry.
            if (!wasIdle) entry = DurationEntry(timer.durationMs)
            wasIdle = true
            // The view is swapped only when it is not already attached, so repeated renders keep
            // the same children and field focus.
            if (setup.parent == null) {
                setupBox.removeAllViews()
                setupBox.addView(setup)
            }
            renderSetup()
        } else {
            wasIdle = false
            ctx.hideKeyboard()
            if (run.parent == null) {
                setupBox.removeAllViews()
                setupBox.addView(run)
            }
            renderRun(timer)
        }
        renderActions(timer)
        // Ticking starts only when the page is visible and the timer is running; a paused or
        // finished timer shows a static value.
        if (shown && timer.running) schedule()
    }

    override fun onShow() {
        // shown must be set before render(), since render() checks it to decide whether to
        // schedule.
        shown = true
        render()
    }

    override fun onHide() {
        shown = false
        main.removeCallbacks(tick)
    }

    private var shown = false

    /**
     * Assigns text only when it differs, which avoids needless text updates on every render and
     * tick.
     */
    private fun set(v: TextView, s: String) {
        if (v.text?.toString() != s) v.text = s
    }

    private fun renderSetup() {
        // The current field is only followed and highlighted while one of the fields has focus.
        val live = fields.values.any { it.hasFocus() }
        // follow() is called on the current field only while a field has focus.
        if (live) fields.getValue(entry.field).follow()
        for ((field, box) in fields) {
            box.show(entry.text(field), live && entry.field == field)
        }
        // The chip matching the entered value is highlighted.
        for ((n, ms) in ctx.store.timer.presets().withIndex()) {
            // A chip is chosen when its duration equals the entered one exactly, so a hand-typed
            // value equal to a preset also lights it.
            val on = ms == entry.ms
            val label = Format.duration(ms)
            val cell = presets[n]
            set(cell, label)
            cell.contentDescription = label + if (on) ", chosen" else ""
            cell.isSelected = on
            cell.setTextColor(if (on) Design.PAPER else Design.INK)
            cell.background = Design.rounded(
                ctx, if (on) Design.INK else Design.PAPER, if (on) null else Design.INK, 26f, 1.5f
            )
        }
    }

    private fun renderRun(t: TimerState) {
        val left = t.left(Clocks.now(ctx))
        // The finished text is shrunk to 48sp bold, and the else branch restores 84sp regular
        // because the same TextView is reused.
        if (t.finished) {
            clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f)
            clock.typeface = Design.BOLD
            set(clock, if (t.expired) "Expired" else "Time is up")
            set(
                status,
                if (t.expired)
                    "Ran out at ${Format.time(ctx, t.finishedAt)} while the device was off"
                else "Ended " + Format.time(ctx, t.finishedAt),
            )
        } else {
            clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 84f)
            clock.typeface = Design.REGULAR
            set(clock, Format.countdown(left))
            // A pending confirmation takes the place of the end time.
            set(
                status,
                when {
                    confirming -> if (t.running) "Cancel the timer?" else "Reset the timer?"
                    t.running -> "Ends " + Format.time(ctx, t.endAt)
                    else -> "Paused"
                }
            )
        }
        set(
            note,
            buildList {
                if (t.label.isNotEmpty()) add(t.label)
                add(Format.duration(t.durationMs) + " timer")
                if (t.restored && t.running) add("Restored after a restart")
            }.joinToString(" \u00b7 ")
        )
    }

    private fun renderActions(t: TimerState) {
        // The Start pill is enabled only for a positive entry.
        val ready = entry.ms > 0L
        // Idle is keyed by enablement too, so the Start pill is rebuilt when the entry becomes
        // empty or non-empty.
        val mode = when {
            t.idle -> "idle:$ready"
            t.finished -> "finished"
            confirming -> if (t.running) "confirm-cancel" else "confirm-reset"
            t.running -> "running"
            else -> "paused"
        }
        // An unchanged mode leaves the existing pills alone, so only a mode change rebuilds them.
        if (mode == actionMode) return
        actionMode = mode
        when (mode) {
            "idle:false", "idle:true" -> Design.setActions(
                action,
                Design.pill(ctx, "Start", true, Design.Icon.PLAY, enabled = ready) {
                    // The entry is checked again at click time rather than relying on the enabled
                    // flag captured when the pill was built.
                    if (entry.ms > 0L) {
                        ctx.hideKeyboard()
                        Timers.start(ctx, entry.ms)
                    }
                }
            )

            "running" -> Design.setActions(
                action,
                Design.pill(ctx, "Pause", true, Design.Icon.PAUSE) { Timers.pause(ctx) },
                Design.pill(ctx, "Cancel", false, Design.Icon.CLOSE) {
                    // Only the local flag changes here; render() then shows the confirmation text
                    // and the Keep and Cancel timer pills.
                    confirming = true
                    render()
                },
            )

            "paused" -> Design.setActions(
                action,
                Design.pill(ctx, "Resume", true, Design.Icon.PLAY) { Timers.resume(ctx) },
                Design.pill(ctx, "Reset", false, Design.Icon.RESET) {
                    confirming = true
                    render()
                },
            )

            "confirm-cancel" -> Design.setActions(
                action,
                Design.pill(ctx, "Keep", false, null) { confirming = false; render() },
                Design.pill(ctx, "Cancel timer", true, Design.Icon.CLOSE) {
                    // The flag is cleared before the reset, so the page does not keep a
                    // confirmation once the timer is idle.
                    confirming = false
                    Timers.reset(ctx)
                },
            )

            "confirm-reset" -> Design.setActions(
                action,
                Design.pill(ctx, "Keep", false, null) { confirming = false; render() },
                Design.pill(ctx, "Reset", true, Design.Icon.RESET) {
                    confirming = false
                    Timers.reset(ctx)
                },
            )

            "finished" -> Design.setActions(
                action,
                Design.pill(ctx, "Restart", false, Design.Icon.RESET) {
                    // Restart reuses the stored duration, not the entry being edited.
                    Timers.start(ctx, ctx.store.timer.durationMs)
                },
                Design.pill(ctx, "Done", true, Design.Icon.CHECK) { Timers.reset(ctx) },
            )
        }
    }

    /**
     * Updates only the countdown digits through ctx.panel.digits instead of a full render, then
     * re-arms itself; once the page is hidden or the timer is not running, it stops rescheduling.
     */
    private val tick = Runnable {
        val t = ctx.store.timer
        if (shown && t.running) {
            ctx.panel.digits(clock, Format.countdown(t.left(Clocks.now(ctx))))
            schedule()
        }
    }

    /**
     * Delays until just past the next whole-second change of the remaining time. For example, left
     * = 3250 gives to = 250 and a 265ms delay, so the next tick sees about 2985; left = 3000 gives
     * to = 0 and a 1015ms delay. The 15ms margin makes the tick land after the boundary, and when
     * left is zero or less nothing is posted, which ends the loop.
     */
    private fun schedule() {
        val left = ctx.store.timer.left(Clocks.now(ctx))
        if (left <= 0L) return
        val to = left % 1000L
        main.postDelayed(tick, (if (to == 0L) 1000L else to) + 15L)
    }
}
