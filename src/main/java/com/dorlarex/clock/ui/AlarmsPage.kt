/*
 * Shows the alarm list screen: a summary card naming the soonest upcoming alarm, a warning when
 * the alarm stream volume is zero, and a paged list with one row per alarm. render() reads the
 * host store, sorts the alarms, drops cached rows for alarms that are gone, fills the card,
 * updates every row and then redraws the list. Rows are cached in a map by alarm id and are built
 * the first time the paged list asks for a position. A posted runnable re-renders once the
 * earliest shown skip has passed, and onHide cancels it.
 */
package com.dorlarex.clock.ui

import android.media.AudioManager
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.clock.engine.Notices
import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.model.Alarm
import com.dorlarex.clock.model.Days
import com.dorlarex.clock.model.Schedule
import java.time.Instant
import java.time.ZoneId
import java.util.HashMap

/** Alarms: a "NEXT ALARM" card above a paged list; each row toggles its own
    alarm, and "Undo" puts a skipped one back on. */
class AlarmsPage(host: MainActivity) : MainActivity.Page(host) {

    override val title = "Alarms"
    private val ctx = host

    private val nextLabel = Design.text(host, "NEXT ALARM", 13f, 700).apply { letterSpacing = 0.06f }
    private val nextWhen = Design.digits(host, "", 28f, 500)
    private val nextIn = Design.text(host, "", 17f, 500).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
    private val nextName = Design.text(host, "", 16f).apply { setPadding(0, Design.dp(host, 6f), 0, 0) }
    private val silent = Design.text(host, "Alarm volume is off. Alarms will light the screen but make no sound.", 16f, 700)
        .apply { setPadding(0, Design.dp(host, 8f), 0, 0); setLineSpacing(Design.dpf(host, 4f), 1f) }

    /**
     * The minimum height keeps the card from shrinking when the name and the volume warning are
     * both hidden.
     */
    private val summary = Design.vertical(host).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(Design.dp(host, 20f), Design.dp(host, 12f), Design.dp(host, 20f), Design.dp(host, 12f))
        minimumHeight = Design.dp(host, 110f)
        addView(nextLabel)
        addView(Design.horizontal(host).apply {
            setPadding(0, Design.dp(host, 6f), 0, 0)
            nextWhen.layoutParams = Design.weighted(); addView(nextWhen); addView(nextIn)
        })
        addView(nextName); addView(silent)
    }
    private val summaryRule = Design.hairline(host)

    /**
     * This is the sorted snapshot from the last render. The paged list indexes into it, so it must
     * be replaced before setCount is called.
     */
    private var alarms: List<Alarm> = emptyList()

    /* Rows keyed by alarm id and reused across renders. There can be many
       alarms, so they page instead of scrolling. */
    private val rows = HashMap<Long, Row>()
    /**
     * The alarm is replaced on every update, so Undo, the switch and the row click all act on the
     * latest copy rather than the one the row was built with.
     */
    private inner class Row(first: Alarm) {
        private var a = first

        val time = Design.digits(ctx, "", 38f, 500)
        val meridiem = Design.text(ctx, "", 17f, 500).apply {
            setPadding(Design.dp(ctx, 6f), 0, 0, Design.dp(ctx, 5f))
        }
        val line = Design.text(ctx, "", 15f).apply {
            setPadding(0, Design.dp(ctx, 4f), 0, 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        }
        // Re-rendering straight after unskip hides the skip line and this button without waiting
        // for another refresh.
        val undo = Design.pill(ctx, "Undo", false, null, height = 40f, textSp = 15f) {
            Notices.unskip(ctx, a.id, null)
            render()
        }.apply { layoutParams = LinearLayout.LayoutParams(Design.dp(ctx, 84f), Design.dp(ctx, 40f)).apply { rightMargin = Design.dp(ctx, 10f) } }
        /* Turning an alarm off also clears its snooze. */
        val onOff = Design.OnOff(ctx, false) { on ->
            Scheduler.save(ctx, if (on) a.copy(enabled = true) else a.copy(enabled = false, snoozedUntil = 0L))
        }

        val view = Design.horizontal(ctx).apply {
            setPadding(Design.dp(ctx, 20f), 0, Design.dp(ctx, 16f), 0)
            // The height grows with the font scale but never drops below 88dp. For example, at
            // scale 1.5 the row is 132dp tall.
            layoutParams = LinearLayout.LayoutParams(-1, Design.dp(ctx, 88f * ctx.resources.configuration.fontScale.coerceAtLeast(1f)))
            background = Design.BottomRule(); isClickable = true
            setOnClickListener { host.openSheet(AlarmEditor(host, a)) }
            addView(Design.vertical(ctx).apply {
                layoutParams = Design.weighted()
                addView(Design.horizontal(ctx).apply { gravity = Gravity.BOTTOM; addView(time); addView(meridiem) })
                addView(line)
            })
            addView(undo); addView(onOff)
        }

        /* Text is only set when it changed. */
        fun update(next: Alarm, now: Long) {
            a = next
            val clock = Format.digits(ctx, a.hour, a.minute)
            if (time.text.toString() != clock) time.text = clock
            val meridiemText = Format.meridiem(ctx, a.hour)
            if (meridiem.text.toString() != meridiemText) meridiem.text = meridiemText
            meridiem.visibility = if (meridiemText.isEmpty()) View.GONE else View.VISIBLE
            val skipped = Schedule.skipped(a, Instant.ofEpochMilli(now), ZoneId.systemDefault())
            val snoozed = a.snoozedUntil > now
            val summary = when {
                snoozed -> "Snoozed until ${Format.time(ctx, a.snoozedUntil)}"
                // Only the first "Today" or "Tomorrow" is lowercased, so the line reads "Skipping
                // today …".
                skipped != null -> "Skipping " + Format.dayAndTime(ctx, skipped.toInstant().toEpochMilli(), now)
                    .replaceFirst("Today", "today").replaceFirst("Tomorrow", "tomorrow")
                else -> listOf(Days.summary(a.days, host.store.settings.weekStart), a.label).filter { it.isNotEmpty() }.joinToString(" · ")
            }
            if (line.text.toString() != summary) line.text = summary
            line.typeface = if (snoozed || skipped != null) Design.BOLD else Design.REGULAR
            // While the alarm is snoozed, the Undo button stays hidden even if a skip exists.
            undo.visibility = if (skipped != null && !snoozed) View.VISIBLE else View.GONE
            val on = a.enabled || snoozed
            if (onOff.on != on) onOff.on = on
            /* The time's weight marks whether the alarm is on. */
            time.typeface = if (on) Design.MEDIUM else Design.REGULAR
            view.contentDescription = Format.time(ctx, a.hour, a.minute) + ", " + summary + ", " + (if (on) "on" else "off")
        }
    }

    /**
     * The list calls this for each visible index, and row() creates the Row on first use.
     */
    private val list = Design.PagedList(host, 88f) { i -> row(alarms[i]).view }
    private val empty = Design.text(host, "No alarms", 20f, 500).apply {
        gravity = Gravity.CENTER; layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
    }

    override val view: View = Design.vertical(host).apply {
        addView(summary, Design.matchWrap()); addView(summaryRule)
        addView(list, LinearLayout.LayoutParams(-1, 0, 1f)); addView(empty)
    }

    override val action: LinearLayout = Design.actionRow(host).apply {
        Design.setActions(this, Design.pill(ctx, "Add alarm", true, Design.Icon.ADD) { host.openSheet(AlarmEditor(host, null)) })
    }

    override fun pageBy(d: Int) = list.pageBy(d)
    override fun onHide() {
        // Cancels the pending re-render so a hidden page does not keep refreshing itself.
        view.removeCallbacks(expire)
    }

    /* Also schedules a re-render for one second after the earliest skip
       shown on the page has passed. */
    override fun render() {
        // Clears any earlier callback so only one re-render is ever pending.
        view.removeCallbacks(expire)
        val s = host.store; val now = System.currentTimeMillis()
        // Sorting ties on id keeps two alarms set for the same time in a stable order.
        alarms = s.alarms.sortedWith(compareBy({ it.hour }, { it.minute }, { it.id }))
        // retainAll on the key set also removes the map entries, which drops the rows of deleted
        // alarms.
        rows.keys.retainAll(alarms.map { it.id }.toSet())
        val none = alarms.isEmpty()
        summary.visibility = if (none) View.GONE else View.VISIBLE
        summaryRule.visibility = summary.visibility
        list.visibility = if (none) View.GONE else View.VISIBLE
        empty.visibility = if (none) View.VISIBLE else View.GONE

        if (!none) {
            val next = Scheduler.next(s, now)
            if (next != null) {
                val (alarm, at) = next
                nextLabel.set("NEXT ALARM")
                nextWhen.set(Format.dayAndTime(ctx, at, now))
                nextIn.set(Schedule.untilText(now, at))
                nextName.set(alarm.label)
            } else {
                nextLabel.set("NEXT ALARM"); nextWhen.set("None on")
                nextIn.set(""); nextName.set("")
            }
            nextName.visibility = if (nextName.text.isEmpty()) View.GONE else View.VISIBLE
            /* Warn when the alarm stream is muted. */
            val volume = ctx.getSystemService(AudioManager::class.java)
                ?.getStreamVolume(AudioManager.STREAM_ALARM) ?: 1
            silent.visibility = if (volume == 0) View.VISIBLE else View.GONE
        }

        // The count is set first, then each cached row is refreshed, then the list draws the rows
        // it needs.
        list.setCount(alarms.size)
        for (a in alarms) row(a).update(a, now)
        list.render()

        // For a skip that ends 60000 ms from now, the re-render is posted 61000 ms ahead.
        alarms.mapNotNull {
            Schedule.skipped(it, Instant.ofEpochMilli(now), ZoneId.systemDefault())
                ?.toInstant()?.toEpochMilli()
        }.minOrNull()?.let { view.postDelayed(expire, it - now + 1000L) }
    }

    /**
     * Skips the assignment when the text is unchanged.
     */
    private fun TextView.set(s: String) {
        if (text.toString() != s) text = s
    }

    private fun row(a: Alarm): Row = rows.getOrPut(a.id) { Row(a) }

    /**
     * A single Runnable instance is used so that removeCallbacks can find and cancel the one that
     * was posted.
     */
    private val expire = Runnable { render() }
}
