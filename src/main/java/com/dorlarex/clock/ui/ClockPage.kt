/*
 * Builds the clock screen: a header with local time, AM/PM marker, long date and next-alarm line,
 * above a paged list of world-clock rows. render() reads the current instant once and passes it to
 * the header, to Scheduler.next and to every row, so all readouts agree. While the page is shown,
 * a broadcast receiver for minute ticks, clock changes and zone changes calls render; onShow
 * registers it and onHide removes it, with the ticking flag guarding both. Rows are cached by
 * stored city id, created on first use and dropped when their city leaves the store.
 */
package com.dorlarex.clock.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.model.Cities
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The clock page: local time, date and next alarm above a paged list
 *  of world clocks. */
class ClockPage(host: MainActivity) : MainActivity.Page(host) {
    override val title = "Clock"

    private val ctx = host
    private val time = Design.digits(host, "", 84f, 400)
    private val meridiem = Design.text(host, "", size = 26f, weight = 500).also {
        it.setPadding(Design.dp(host, 10f), 0, 0, Design.dp(host, 14f))
    }
    private val date = Design.text(host, "", size = 20f).also {
        it.gravity = Gravity.CENTER
        it.setPadding(0, Design.dp(host, 6f), 0, 0)
    }
    private val next = Design.text(host, "", size = 16f, weight = 500).also {
        it.gravity = Gravity.CENTER
        it.setPadding(0, Design.dp(host, 10f), 0, 0)
    }

    private var zones: List<String> = emptyList()
    private val rows = HashMap<String, Row>()
    private var instant = Instant.now()

    /**
     * Row views are built by index into zones, so render must replace zones and call setCount
     * before list.render asks for rows.
     */
    private val list = Design.PagedList(host, rowHeightDp = 80f) { i -> row(zones[i]).view }
    private val empty = Design.text(host, "No world clocks", size = 18f, weight = 500).also {
        it.gravity = Gravity.CENTER
        it.layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
    }

    override val view: View = Design.vertical(host).apply {
        addView(Design.vertical(host).apply {
            gravity = Gravity.CENTER
            setPadding(Design.dp(host, 20f), 0, Design.dp(host, 20f), 0)
            layoutParams = LinearLayout.LayoutParams(-1, Design.dp(host, 204f))
            addView(Design.horizontal(host).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                addView(time)
                addView(meridiem)
            })
            addView(date)
            addView(next)
        })
        addView(Design.hairline(host))
        addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(empty)
    }

    override val action: LinearLayout = Design.actionRow(host).also {
        Design.setActions(it, Design.pill(host, "Add city", primary = true, icon = Design.Icon.ADD) {
            host.openSheet(CitySheet(host))
        })
    }

    override fun pageBy(d: Int) = list.pageBy(d)

    private var ticking = false
    private val tick = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = render()
    }

    override fun onShow() {
        // A second onShow without onHide returns here, so only one receiver is ever registered;
        // ticking also tells onHide whether there is one to remove.
        if (ticking) return
        ctx.registerReceiver(tick, IntentFilter().apply {
            addAction(Intent.ACTION_TIME_TICK)
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }, Context.RECEIVER_NOT_EXPORTED)
        ticking = true
        render()
    }

    override fun onHide() {
        if (ticking) {
            // Any exception from unregistering is ignored so hiding never throws, and the flag is
            // cleared either way.
            try { ctx.unregisterReceiver(tick) } catch (_: Exception) {}
            ticking = false
        }
    }

    /**
     * Assigning only when the string differs skips redundant text updates on each tick, such as
     * the date line, which changes once a day.
     */
    private fun TextView.set(v: String) { if (text.toString() != v) text = v }

    override fun render() {
        instant = Instant.now()
        val now = instant.atZone(ZoneId.systemDefault())
        time.set(Format.digits(ctx, now.hour, now.minute))
        meridiem.set(Format.meridiem(ctx, now.hour))
        // In 24-hour mode Format.meridiem returns an empty string, so the marker is hidden and
        // takes no space beside the digits.
        meridiem.visibility = if (meridiem.text.isEmpty()) View.GONE else View.VISIBLE
        date.set(Format.longDate(now))

        val nxt = Scheduler.next(host.store, instant.toEpochMilli())
        // The same epoch millis serve as now for the Today/Tomorrow wording, so the alarm day
        // matches the header date.
        next.set(nxt?.let { "Next alarm ${Format.dayAndTime(ctx, it.second, instant.toEpochMilli())}" } ?: "No alarm on")

        // Keep only cities whose zone resolves; cached rows are updated in place.
        zones = host.store.cities.filter {
            // ZoneId.of throws for an unknown zone id; the catch also covers a failing
            // Cities.entry, and such cities are left out of zones.
            try {
                ZoneId.of(Cities.entry(it).zone)
                true
            } catch (_: Exception) {
                false
            }
        }
        // Removing keys from the map's key set removes their rows, so cities no longer stored are
        // not kept in the cache.
        rows.keys.retainAll(zones.toSet())
        list.visibility = if (zones.isEmpty()) View.GONE else View.VISIBLE
        empty.visibility = if (zones.isEmpty()) View.VISIBLE else View.GONE
        // The count is set before rows are updated and rendered, so the list never indexes past
        // the new zones.
        list.setCount(zones.size)
        for (id in zones) row(id).update(instant, now)
        list.render()
    }

    /**
     * getOrPut builds a Row only for an id not yet cached; later renders reuse its views and just
     * call update.
     */
    private fun row(id: String) =
        rows.getOrPut(id) { Row(id) }

    private inner class Row(val stored: String) {
        private val entry = Cities.entry(stored)
        private val zone = entry.zone
        private val name = Design.text(ctx, entry.name, size = 19f, weight = 500).also {
            it.maxLines = 1
            it.ellipsize = TextUtils.TruncateAt.END
        }
        private val sub = Design.text(ctx, "", size = 15f).also {
            it.setPadding(0, Design.dp(ctx, 5f), 0, 0)
        }
        private val clock = Design.digits(ctx, "", 26f, 500)
        val view: LinearLayout = Design.horizontal(ctx).apply {
            setPadding(Design.dp(ctx, 20f), 0, Design.dp(ctx, 20f), 0)
            // Height follows the font scale but never drops below 80 dp: fontScale 1.3 gives 104
            // dp, 0.85 stays at 80 dp.
            layoutParams = LinearLayout.LayoutParams(-1,
                Design.dp(ctx, maxOf(1f, ctx.resources.configuration.fontScale) * 80f))
            background = Design.BottomRule()
            isClickable = true
            setOnClickListener { host.openSheet(CityRowSheet(host, stored)) }

            addView(Design.vertical(ctx).apply {
                layoutParams = Design.weighted()
                addView(name)
                addView(sub)
            })
            addView(clock)
        }

        fun update(now: Instant, local: ZonedDateTime) {
            val here = now.atZone(ZoneId.of(zone))
            // Compares the city's calendar date with the device's: at 23:30 locally, a zone two
            // hours ahead is on the next date and shows Tomorrow; dates further apart show the
            // short weekday.
            val day = when (here.toLocalDate()) {
                local.toLocalDate() -> "Today"
                local.toLocalDate().plusDays(1) -> "Tomorrow"
                local.toLocalDate().minusDays(1) -> "Yesterday"
                else -> here.format(DateTimeFormatter.ofPattern("EEE", Locale.getDefault()))
            }
            sub.set("$day · ${Cities.offsetShort(zone, now)}")
            clock.set(Format.time(ctx, here.hour, here.minute))
            // Built after both setters run, so the description reads the fresh time and day text.
            view.contentDescription = "${entry.name}, ${clock.text}, ${sub.text}"
        }
    }
}
