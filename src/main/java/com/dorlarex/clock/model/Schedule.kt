package com.dorlarex.clock.model

import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * All the rules for when an alarm next rings. Every function takes `now` and
 * `zone` as arguments — nothing reads the system clock.
 */
object Schedule {

    /**
     * The first moment at `hour:minute` strictly after `after` on a matching
     * day. days==0 means once. Re-derived from zoned wall-clock time rather
     * than shifted by 24 h, so the next fire stays at the same hour across a
     * daylight-saving change.
     */
    fun nextFire(hour: Int, minute: Int, days: Int, after: ZonedDateTime): ZonedDateTime {
        val zone = after.zone
        val time = LocalTime.of(hour, minute)
        val anchor = after.toLocalDate()
        // Only the low seven bits are day flags. A mask of 0 lets every date match, which gives a
        // one-shot alarm.
        val mask = days and 0x7F
        // Offset 7 is needed when the only matching day is today and its time has already passed.
        for (offset in 0L..8L) {
            val date = anchor.plusDays(offset)
            if (mask != 0 && !Days.has(mask, date.dayOfWeek)) continue
            // In a daylight-saving gap, java.time moves the time forward. In an overlap, it keeps
            // the earlier offset.
            val candidate = ZonedDateTime.of(date, time, zone)
            // Strict >, never >=: the exact instant just fired must not match
            // again. A repeat always lands within a week, so there is no 9th case
            // to reach.
            if (candidate.isAfter(after)) return candidate
        }
        error("unreachable: every week has each day in it")
    }

    private fun first(a: Alarm, now: Instant, zone: ZoneId): ZonedDateTime =
        nextFire(a.hour, a.minute, a.days, now.atZone(zone))

    /**
     * The occurrence this repeating alarm is skipping, or null when its first
     * occurrence is not the skipped day.
     */
    fun skipped(a: Alarm, now: Instant, zone: ZoneId): ZonedDateTime? {
        if (!a.enabled || !a.repeats || a.skipDay == 0L) return null
        val at = first(a, now, zone)
        // skipDay is compared as an epoch day in the given zone.
        return if (at.toLocalDate().toEpochDay() == a.skipDay) at else null
    }

    /**
     * Next time this alarm should ring, passing over a skipped occurrence, or
     * null if the alarm is disabled.
     */
    fun nextRing(a: Alarm, now: Instant, zone: ZoneId): ZonedDateTime? {
        if (!a.enabled) return null
        // Searches strictly after the skipped occurrence, so the result falls on the next matching
        // day.
        skipped(a, now, zone)?.let { return nextFire(a.hour, a.minute, a.days, it) }
        return first(a, now, zone)
    }

    /**
     * The skipped day, in epoch days, while it is not before the first
     * occurrence, else 0.
     */
    fun liveSkip(a: Alarm, now: Instant, zone: ZoneId): Long {
        if (!a.enabled || !a.repeats || a.skipDay == 0L) return 0L
        // A skip day before the first occurrence has already passed and is reported as 0.
        return if (a.skipDay >= first(a, now, zone).toLocalDate().toEpochDay()) a.skipDay else 0L
    }

    /**
     * When an alarm next needs to wake the device: its nearer of snooze-end and
     * next ring, or null for never.
     */
    fun trigger(a: Alarm, now: Instant, zone: ZoneId): Instant? {
        // A snooze that has already ended adds no trigger.
        val snooze: Instant? =
            if (a.snoozedUntil > now.toEpochMilli()) Instant.ofEpochMilli(a.snoozedUntil) else null
        val ring: Instant? = nextRing(a, now, zone)?.toInstant()
        return listOfNotNull(snooze, ring).minOrNull()
    }

    /**
     * Which notice to show now for this alarm, and when to check again; a
     * snooze ending more than a minute out takes precedence.
     */
    fun notice(a: Alarm, nowMs: Long, zone: ZoneId, leadMs: Long): NoticePlan {
        val now = Instant.ofEpochMilli(nowMs)
        // A snooze ending within a minute does not suppress. At nowMs + 30_000 the normal notice
        // still shows.
        val suppressed = a.snoozedUntil > nowMs + 60_000L
        if (!a.enabled || leadMs <= 0)
            return NoticePlan(if (suppressed) Notice.Snoozed(a.snoozedUntil) else null, null)
        val skip = skipped(a, now, zone)
        // The lead window starts before the skipped occurrence when there is one, so the notice
        // appears before the skipped time.
        val watched = (skip ?: first(a, now, zone)).toInstant().toEpochMilli()
        // Non-null because a.enabled was checked above.
        val ringAt = nextRing(a, now, zone)!!.toInstant().toEpochMilli()
        val show = when {
            suppressed -> Notice.Snoozed(a.snoozedUntil)
            nowMs < watched - leadMs -> null
            skip != null -> Notice.Skipped(watched, ringAt)
            else -> Notice.Upcoming(ringAt)
        }
        // Recheck at the earliest lead point still in the future, or never when both have passed.
        val again = listOf(watched - leadMs, ringAt - leadMs).filter { it > nowMs }.minOrNull()
        return NoticePlan(show, again)
    }

    /** What to do with an alarm whose pending ring time has passed. */
    fun missedOnBoot(a: Alarm, nowMs: Long, graceMs: Long): Late = when {
        // pendingAt <= 0 means nothing is pending.
        a.pendingAt <= 0 || a.pendingAt > nowMs -> Late.NONE
        // The grace bound is inclusive.
        nowMs - a.pendingAt <= graceMs -> Late.RING
        else -> Late.MISSED
    }

    fun untilText(nowMs: Long, at: Long): String {
        val diff = at - nowMs
        if (diff < 60_000L) return "in less than a minute"
        // Rounds up to whole minutes: 61_000 ms gives 2 min. Once a day is shown, minutes are
        // dropped, so 1 day 2 h 5 min reads "in 1 day 2 h".
        val m = (diff + (60_000L - 1)) / 60_000L
        val d = m / (24 * 60)
        val h = m % (24 * 60) / 60
        val min = m % 60
        val parts = buildList {
            if (d > 0) add(if (d == 1L) "1 day" else "$d days")
            if (h > 0) add("$h h")
            if (min > 0 && d == 0L) add("$min min")
        }
        return "in ${parts.joinToString(" ")}"
    }

    sealed interface Notice {
        data class Upcoming(val ringAt: Long) : Notice
        data class Skipped(val skippedAt: Long, val nextAt: Long) : Notice
        data class Snoozed(val until: Long) : Notice
    }

    data class NoticePlan(val show: Notice?, val lookAgainAt: Long?)

    enum class Late { NONE, RING, MISSED }
}
