/*
 * Shows the stopwatch as a large reading, a status line, action pills and a paged list of laps
 * with lap, split and total columns. render() rebuilds all of this from the stored stopwatch
 * state. The tick Runnable, re-posted on the main looper, updates only the reading about once a
 * second while the page is shown and running. The action pills call Stopwatches and do not
 * re-render the page afterwards; only the local confirm toggles do. lapsSeen follows how far the
 * user has looked, so a "New laps" button can appear when laps arrive on a page that is not
 * showing.
 */
package com.dorlarex.clock.ui

import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.dorlarex.clock.engine.Clocks
import com.dorlarex.clock.engine.Stopwatches
import com.dorlarex.clock.model.Now
import com.dorlarex.clock.model.StopwatchState
import java.time.LocalDate
import kotlin.math.abs

class StopwatchPage(host: MainActivity) : MainActivity.Page(host) {
    override val title = "Stopwatch"

    private val ctx = host
    /**
     * Holds the pending tick. Every render and onHide removes it first, so at most one tick is
     * ever queued.
     */
    private val main = Handler(Looper.getMainLooper())

    private val reading: TextView
    private val status: TextView
    private val lapCount: TextView
    private val newLaps: TextView
    private val lapHead: LinearLayout
    private val list: Design.PagedList
    private val face: LinearLayout
    override val view: View
    override val action: LinearLayout
    private val export: ImageView

    /**
     * True from pressing Reset while stopped until Keep or Reset is chosen. It replaces both the
     * status text and the pills, and it is cleared whenever the state reaches zero.
     */
    private var confirming = false
    /**
     * The message from the last export. It is cleared when new laps arrive or the laps are reset,
     * and confirming outranks it in the status line.
     */
    private var exportNote = ""
    /**
     * Key of the pill set built last. The key for running includes s.full, so filling up rebuilds
     * the pills with Lap disabled.
     */
    private var actionMode = ""

    // How many laps have been seen; -1 until the first render sets it.
    private var lapsSeen = -1

    private fun sw(): StopwatchState = host.store.stopwatch

    /**
     * Whether the last fit used the hour-long template. refitIfLonger compares the current total
     * against it.
     */
    private var fittedLong = false

    // Crossing the hour makes the reading longer, so the size is fitted again.
    private fun refitIfLonger(total: Long) {
        // The inequality also refits when the total drops back below an hour, as after a reset.
        // For example, a total of 3,600,000 ms with fittedLong false triggers a fit.
        if ((total >= 3_600_000L) != fittedLong) fitReading(face.width, face.height)
    }

    private fun fitReading(w: Int, h: Int) {
        // Before the first layout the size is zero, so fitting waits for the layout listener on
        // face.
        if (w <= 0 || h <= 0) return
        // A copy measured at 100px. Text width scales linearly with size, so each bound is the
        // room available times 100 over the measured extent. For example, 900px free for a
        // template measuring 300px gives 300px.
        val p = Paint(reading.paint).apply { textSize = 100f }
        // Sized to a template of the reading's length, so the size does not change
        // as the digits do.
        fittedLong = sw().total(Clocks.now(ctx)) >= 3_600_000L
        val longest = if (fittedLong) "0:00:00" else "00:00"
        val byWidth = (w - Design.dp(ctx, 40f)) * 100f / p.measureText(longest)
        // Capped at 200dp rather than left to fill the panel.
        val byHeight = h * 0.55f / (p.fontMetrics.descent - p.fontMetrics.ascent) * 100f
        val size = minOf(byWidth, byHeight, Design.dp(ctx, 200f).toFloat())
        // Near-equal sizes are not set again, so tiny float differences do not request another
        // layout.
        if (abs(reading.textSize - size) > 1f) reading.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }

    // A row of lap, split and total columns; a head row is shorter and bolder.
    private fun columns(a: String, b: String, c: String, head: Boolean): LinearLayout =
        Design.horizontal(ctx).apply {
            setPadding(Design.dp(ctx, 20f), 0, Design.dp(ctx, 20f), 0)
            layoutParams = LinearLayout.LayoutParams(-1, Design.dp(ctx, if (head) 32f else 48f))
            // Head rows are bold. Data rows use digit views, and the total column is lighter than
            // the split column.
            val weight = if (head) 700 else 500
            addView(Design.text(ctx, a, 15f, weight).apply { layoutParams = Design.weighted(0.6f) })
            addView((if (head) Design.text(ctx, b, 15f, weight) else Design.digits(ctx, b, 18f, weight))
                .apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL; layoutParams = Design.weighted(1f) })
            addView((if (head) Design.text(ctx, c, 15f, weight) else Design.digits(ctx, c, 18f, 400))
                .apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL; layoutParams = Design.weighted(1f) })
        }

    init {
        reading = Design.digits(ctx, "", 76f, 400).apply {
            gravity = Gravity.CENTER
            maxLines = 1
        }
        status = Design.text(ctx, "", 17f, 700).apply {
            gravity = Gravity.CENTER
            setPadding(0, Design.dp(ctx, 8f), 0, 0)
        }
        lapCount = Design.text(ctx, "", 16f, 700).apply { layoutParams = Design.weighted() }
        newLaps = Design.text(ctx, "New laps", 16f, 700).apply {
            gravity = Gravity.CENTER
            setPadding(Design.dp(ctx, 12f), 0, 0, 0)
            layoutParams = LinearLayout.LayoutParams(-2, Design.dp(ctx, 48f))
            isClickable = true
            // Jumps to the page with the newest lap and counts every lap as seen, which hides this
            // button on the next render.
            setOnClickListener {
                list.lastPage()
                lapsSeen = sw().laps.size
                render()
            }
        }
        lapHead = Design.vertical(ctx).apply {
            addView(Design.horizontal(ctx).apply {
                setPadding(Design.dp(ctx, 20f), 0, Design.dp(ctx, 20f), 0)
                layoutParams = LinearLayout.LayoutParams(-1, Design.dp(ctx, 48f))
                addView(lapCount)
                addView(newLaps)
            })
            addView(columns("Lap", "Split", "Total", head = true))
            addView(Design.hairline(ctx))
        }
        // Rows are cached by lap index and rebound each time, so a row object is reused for the
        // same position.
        list = Design.PagedList(ctx, 48f) { i ->
            val row = rows[i] ?: LapRow().also { rows[i] = it }
            row.bind(i, sw().laps)
            row.view
        }.apply {
            // A resize can change how many rows fit on a page, so the list jumps to the last page
            // and the page renders again.
            setOnResize {
                lastPage()
                this@StopwatchPage.render()
            }
            // Changing the page can bring the newest lap into view, which render uses to clear the
            // "New laps" button.
            setOnPage { this@StopwatchPage.render() }
        }
        // No fixed height here: render() sets it once there are laps.
        face = Design.vertical(ctx).apply {
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
            addView(reading)
            addView(status)
            // Refits only when the width or height actually changed, not on every layout pass.
            addOnLayoutChangeListener { _, l, t, r, b, ol, ot, orr, ob ->
                if (r - l != orr - ol || b - t != ob - ot) fitReading(r - l, b - t)
            }
        }
        view = Design.vertical(ctx).apply {
            addView(face)
            addView(Design.hairline(ctx))
            addView(lapHead, Design.matchWrap())
            // The list takes whatever height the face and the head rows leave.
            addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        action = Design.actionRow(ctx)
        export = Design.iconButton(ctx, Design.Icon.EXPORT, 22f) {
            // Nothing is exported while there are no laps.
            if (sw().laps.isNotEmpty()) host.exportLaps("laps-${LocalDate.now()}.csv")
        }.apply { contentDescription = "Export laps" }
    }

    override fun actions(bar: LinearLayout) {
        (export.parent as? ViewGroup)?.removeView(export)
        bar.addView(export)
    }

    override fun pageBy(d: Int) = list.pageBy(d)

    override fun onShow() {
        // shown must be set before render, because render only schedules the tick while shown.
        shown = true
        list.setCount(sw().laps.size)
        list.lastPage()
        lapsSeen = sw().laps.size
        render()
    }

    override fun onHide() {
        shown = false
        // With shown false, a render made while hidden does not schedule a tick either.
        main.removeCallbacks(tick)
    }

    private fun set(v: TextView, s: String) {
        // Skips assigning identical text, which would otherwise request a layout every render.
        if (v.text.toString() != s) v.text = s
    }

    override fun render() {
        // Clears any queued tick, since this render may post a fresh one at its end.
        main.removeCallbacks(tick)
        val s = sw()
        val now = Clocks.now(ctx)

        // At zero there is nothing left to confirm, and the list starts over.
        if (s.zero) {
            confirming = false
            list.page = 0
        }

        set(reading, Format.clock(s.total(now)))

        // On the first render, laps that already exist count as seen.
        if (lapsSeen < 0) lapsSeen = s.laps.size

        // Fewer laps than seen means they were reset.
        if (s.laps.size < lapsSeen) {
            lapsSeen = s.laps.size
            rows.clear()
            exportNote = ""
        }
        // Runs after the reset check, so the list count never exceeds the current laps.
        list.setCount(s.laps.size)
        // New laps count as seen only while the page holding the last one is showing.
        if (s.laps.size > lapsSeen) {
            exportNote = ""
            // If the newest lap sits on the page being shown, the user can see it, so all laps
            // count as seen and no button appears.
            if (list.pageOf(s.laps.size - 1) == list.page) lapsSeen = s.laps.size
        }
        newLaps.isVisible = s.laps.size > lapsSeen
        lapHead.isVisible = s.laps.isNotEmpty()
        // With laps the face gets a fixed height and the list takes the rest;
        // without them the face fills the page.
        val params = face.layoutParams as LinearLayout.LayoutParams
        // A height of 0 paired with weight 1 lets the face fill the page. Otherwise a fixed 260dp
        // height with weight 0 leaves the rest to the list.
        val h = if (s.laps.isEmpty()) 0 else Design.dp(ctx, 260f)
        if (params.height != h) {
            params.height = h
            params.weight = if (h == 0) 1f else 0f
            face.layoutParams = params
        }
        // Crossing an hour lengthens the reading without any resize.
        refitIfLonger(s.total(now))
        // The list is visible exactly when the head rows are.
        list.visibility = lapHead.visibility

        set(lapCount, buildString {
            append(when (s.laps.size) {
                0 -> ""
                1 -> "1 lap"
                else -> "%,d laps".format(s.laps.size)
            })
            if (s.full) append(", the most kept")
        })

        list.render()

        export.isVisible = s.laps.isNotEmpty()
        set(status, when {
            confirming -> if (s.laps.isEmpty())
                "Reset the stopwatch?"
            else "Reset the stopwatch and its laps?"
            exportNote.isNotEmpty() -> exportNote
            s.interrupted -> "Interrupted by a restart"
            else -> ""
        })
        status.isVisible = status.text.isNotEmpty()

        renderActions(s)
        if (shown && s.running) schedule(now)
    }

    private fun renderActions(s: StopwatchState) {
        // When the key matches the last one, the existing pills stay untouched.
        val mode = when {
            confirming -> "confirm"
            s.running -> "running:${s.full}"
            s.zero -> "zero"
            else -> "stopped"
        }
        if (mode == actionMode) return
        actionMode = mode

        if (confirming) {
            Design.setActions(
                action,
                Design.pill(ctx, "Keep", primary = false, icon = null) {
                    confirming = false
                    render()
                },
                Design.pill(ctx, "Reset", primary = true, icon = Design.Icon.RESET) {
                    confirming = false
                    // Reset does not call render itself; confirming is cleared first so the next
                    // render shows the normal pills.
                    Stopwatches.reset(ctx)
                },
            )
            return
        }

        if (s.running) {
            // Lap is disabled once the most laps are kept.
            Design.setActions(
                action,
                Design.pill(ctx, "Pause", primary = true, icon = Design.Icon.PAUSE) { Stopwatches.pause(ctx) },
                Design.pill(ctx, "Lap", primary = false, icon = Design.Icon.LAP, enabled = !s.full) { Stopwatches.lap(ctx) },
            )
        } else if (s.zero) {
            Design.setActions(
                action,
                Design.pill(ctx, "Start", primary = true, icon = Design.Icon.PLAY) { Stopwatches.start(ctx) },
            )
        } else {
            Design.setActions(
                action,
                Design.pill(ctx, "Resume", primary = true, icon = Design.Icon.PLAY) { Stopwatches.resume(ctx) },
                Design.pill(ctx, "Reset", primary = false, icon = Design.Icon.RESET) {
                    confirming = true
                    render()
                },
            )
        }
    }

    private var shown = false

    // Ticks just after the total's next whole second.
    private fun schedule(now: Now) {
        // Fires 15 ms past the total's next whole second. For example, at 12,340 ms the remainder
        // is 340, so the delay is 675 ms and the tick lands at 13,015 ms.
        val l = sw().total(now) % 1000L
        main.postDelayed(tick, 1015L - l)
    }

    private val tick = Runnable {
        // Updates only the reading, not the whole page. It stops re-posting once the page is
        // hidden or the stopwatch is not running.
        if (shown && sw().running) {
            val now = Clocks.now(ctx)
            refitIfLonger(sw().total(now))
            host.panel.digits(reading, Format.clock(sw().total(now)))
            schedule(now)
        }
    }

    /** The laps as CSV: lap number, split and total. */
    fun csv(laps: List<Long>): String = buildString {
        // Gives a header line, then one line per lap numbered from 1.
        appendLine("Lap,Split,Total")
        // The split is not stored; it is read off the lap it came from.
        laps.forEachIndexed { i, total -> appendLine("${i + 1},${Format.lap(split(laps, i))},${Format.lap(total)}") }
    }

    private fun split(laps: List<Long>, i: Int): Long {
        // Both totals are cut to whole seconds before subtracting, so the splits add up to the
        // shown totals. For example, laps at 1,500 and 3,200 give a second split of 2,000, not
        // 1,700.
        val mine = laps[i] / 1000 * 1000
        val before = if (i > 0) laps[i - 1] / 1000 * 1000 else 0L
        return mine - before
    }

    /** Writes the laps to the chosen file and notes how it went. */
    fun exported(uri: Uri?) {
        exportNote = try {
            // A null uri throws here, and a null stream fails on !!. Both land in the catch and
            // produce the failure note.
            checkNotNull(uri) { "no file" }
            // Mode "wt" truncates the file, so an existing file is overwritten rather than
            // appended to.
            ctx.contentResolver.openOutputStream(uri, "wt")!!.use {
                it.write(csv(sw().laps).toByteArray())
            }
            "Laps saved"
        } catch (_: Exception) {
            "Could not save the laps"
        }
        // Renders so the note appears in the status line.
        render()
    }

    /**
     * One reusable lap row. bind fills its three children in the order columns adds them: lap,
     * split, total.
     */
    private inner class LapRow {
        val view = columns("", "", "", head = false).apply {
            // Grows with the font scale, never below 48dp.
            val factor = ctx.resources.configuration.fontScale.coerceAtLeast(1f)
            layoutParams = LinearLayout.LayoutParams(-1, Design.dp(ctx, factor * 48f))
            background = Design.BottomRule()
        }

        fun bind(i: Int, laps: List<Long>) {
            // Indices past the end of the laps are left as they were.
            if (i >= laps.size) return
            set(view.getChildAt(0) as TextView, (i + 1).toString())
            set(view.getChildAt(1) as TextView, Format.lap(split(laps, i)))
            set(view.getChildAt(2) as TextView, Format.lap(laps[i]))
        }
    }

    /**
     * Keyed by lap index. render clears it when the laps are reset.
     */
    private val rows = HashMap<Int, LapRow>()
}
