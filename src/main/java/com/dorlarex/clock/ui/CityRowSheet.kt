/*
 * Shows one stored world clock and keeps it current by posting a runnable on the body that redraws
 * at each minute boundary and reposts itself; closing the sheet removes that runnable so it stops.
 */
package com.dorlarex.clock.ui

import android.view.Gravity
import com.dorlarex.clock.model.Cities
import java.time.Instant
import java.time.ZoneId

/** One world clock: its time, date and distance from here, and Remove. */
class CityRowSheet(private val host: MainActivity, private val stored: String) :
    Design.Sheet(host, Cities.entry(stored).name, { host.closeSheet() }),
    MainActivity.Refreshable, MainActivity.Closable {

    private val zone = ZoneId.of(Cities.entry(stored).zone)
    private val time = Design.digits(host, "", 56f).apply { gravity = Gravity.CENTER }
    private val date = Design.text(host, "", 18f).apply { gravity = Gravity.CENTER }
    private val offset = Design.text(host, "", 18f, 500).apply {
        gravity = Gravity.CENTER
        setPadding(0, Design.dp(host, 8f), 0, 0)
    }
    private val tick = Runnable { render() }

    init {
        body.addView(Design.vertical(host).apply {
            setPadding(Design.dp(host, 20f), Design.dp(host, 32f), Design.dp(host, 20f), Design.dp(host, 16f))
            addView(time, Design.matchWrap())
            addView(date, Design.matchWrap())
            addView(offset, Design.matchWrap())
        })
        footer(Design.pill(host, "Remove", false, Design.Icon.DELETE) {
            // Drops every stored entry equal to this one, so duplicates go too.
            host.store.cities = host.store.cities.filter { it != stored }
            host.closeSheet()
        })
        render()
    }

    override fun refresh() = render()

    // Without this, the pending tick would keep redrawing the closed sheet every minute.
    override fun onClosed() {
        body.removeCallbacks(tick)
    }

    private fun render() {
        val now = Instant.now()
        time.text = Format.time(host, now.toEpochMilli(), zone)
        date.text = Format.longDate(now.atZone(zone))
        offset.text = Cities.offsetText(zone.id, now)
        // Redrawn as the next minute begins.
        body.removeCallbacks(tick)
        // The delay reaches the next whole minute: at 12:00:45.300, 45300 ms into the minute, it
        // waits 14700 ms.
        body.postDelayed(tick, 60_000L - now.toEpochMilli() % 60_000L)
    }
}
