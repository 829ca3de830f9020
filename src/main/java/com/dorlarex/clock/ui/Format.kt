package com.dorlarex.clock.ui

import android.content.Context
import android.text.format.DateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Time and duration formatting; 12h vs 24h follows the system setting
 *  (13:00 for 24h, 1:00 PM for 12h). */
object Format {
    /**
     * Read on every call, so a change to the system setting shows on the next render.
     */
    fun is24(ctx: Context) = DateFormat.is24HourFormat(ctx)

    fun time(ctx: Context, hour: Int, minute: Int): String =
        if (is24(ctx)) "%02d:%02d".format(Locale.US, hour, minute)
        else "%d:%02d %s".format(Locale.US, h12(hour), minute, if (hour < 12) "AM" else "PM")

    fun time(ctx: Context, epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val t = Instant.ofEpochMilli(epochMs).atZone(zone)
        return time(ctx, t.hour, t.minute)
    }

    /** Clock-face digits (time + separate AM/PM glyph). */
    fun digits(ctx: Context, hour: Int, minute: Int): String =
        if (is24(ctx)) "%02d:%02d".format(Locale.US, hour, minute)
        else "%d:%02d".format(Locale.US, h12(hour), minute)

    fun meridiem(ctx: Context, hour: Int): String =
        if (is24(ctx)) "" else if (hour < 12) "AM" else "PM"

    /**
     * 0 becomes 12 (midnight reads 12 AM), 13 becomes 1, and 12 stays 12.
     */
    fun h12(hour: Int) = (hour % 12).let { if (it == 0) 12 else it }

    fun longDate(t: ZonedDateTime): String =
        t.format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault()))

    /** "Today 07:00", "Tomorrow 07:00", or "Sat 07:00". */
    fun dayAndTime(ctx: Context, at: Long, nowMs: Long = System.currentTimeMillis()): String {
        // Both instants are placed in the system zone so "Today" and "Tomorrow" follow the local
        // calendar day.
        val zone = ZoneId.systemDefault()
        val d = Instant.ofEpochMilli(at).atZone(zone)
        val now = Instant.ofEpochMilli(nowMs).atZone(zone)
        val tm = time(ctx, d.hour, d.minute)
        return when (d.toLocalDate()) {
            now.toLocalDate() -> "Today $tm"
            now.toLocalDate().plusDays(1) -> "Tomorrow $tm"
            else -> "${d.format(DateTimeFormatter.ofPattern("EEE", Locale.getDefault()))} $tm"
        }
    }

    /** H:MM:SS, or M:SS under an hour. */
    fun clock(ms: Long): String {
        // Truncates: 59,999 ms reads "0:59", and negatives read "0:00".
        val s = (ms.coerceAtLeast(0) / 1000)
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec)
        else "%d:%02d".format(Locale.US, m, sec)
    }

    /** Lap readout: MM:SS under an hour, H:MM:SS past it. */
    fun lap(ms: Long): String {
        val s = ms.coerceAtLeast(0) / 1000
        // Same minute value as (s % 3600) / 60; 65,000 ms reads "01:05".
        val h = s / 3600; val m = (s / 60) % 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec)
        else "%02d:%02d".format(Locale.US, m, sec)
    }

    /** Countdown readout, rounded up to whole seconds. */
    fun countdown(ms: Long): String = clock((ms.coerceAtLeast(0L) + 999L) / 1000L * 1000L)

    /** A bare duration chip: "<30m" under an hour,
     *  "<3h" on the hour, "<2h 30m" with both parts. */
    fun chip(minutes: Long): String {
        // 150 gives "<2h 30m", 180 gives "<3h", and 0 gives "<0m".
        val h = minutes / 60
        val m = minutes % 60
        return "<" + when {
            h == 0L -> "${m}m"
            m == 0L -> "${h}h"
            else -> "${h}h ${m}m"
        }
    }

    /** Elapsed readout, rounded up to whole seconds: MM:SS, or H:MM:SS
     *  past an hour. */
    fun elapsed(ms: Long): String {
        // Rounds up: 1,001 ms reads "00:02", and 0 reads "00:00".
        val s = ((ms.coerceAtLeast(0) + 999) / 1000)
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.US, h, m, sec) else "%02d:%02d".format(Locale.US, m, sec)
    }

    /** Compact duration: "3 h 40 min 20 s" style. */
    fun duration(ms: Long): String {
        // Truncates to whole seconds; 3,725,000 ms gives "1 h 2 min 5 s", and anything under a
        // second gives "0 s".
        val total = (ms / 1000).coerceAtLeast(0)
        val h = total / 3600; val m = (total % 3600) / 60; val s = total % 60
        return listOfNotNull(
            if (h > 0) "$h h" else null,
            if (m > 0) "$m min" else null,
            if (s > 0) "$s s" else null,
        ).joinToString(" ").ifEmpty { "0 s" }
    }
}
