package com.dorlarex.clock.model

import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

/**
 * Single source of truth for the countdown lifecycle.
 *
 * One data class carries the whole timer: the mode is *computed* from this
 * state, not tracked separately, so it can never disagree with the numbers.
 *
 * Reboot recovery is wall-clock based ([endAt]):
 *   • restart finds endAt in the past → the session EXPIRED while off → FINISHED.
 *   • restart finds endAt still ahead → it genuinely CONTINUES running.
 */
data class TimerState(
    val durationMs: Long = PRESETS_MIN[2] * 60_000L, // last-set duration (preset/custom)
    val endAt: Long = 0,            // wall clock when it ends; >0 also = RUNNING flag
    val remainingMs: Long = 0,      // frozen remainder while PAUSED (>0 = PAUSED)
    val label: String = "",
    // ── uptime-based lifetime (immune to wall-clock jumps) ──
    val endElapsed: Long = 0,       // elapsed clock when it ends
    val startElapsed: Long = 0,     // elapsed clock when it started
    val bootId: Int = -1,           // device boot generation it was started under
    // ── FINISHED lifecycle (finishedAt > 0 = FINISHED) ────
    val finishedAt: Long = 0,
    val expired: Boolean = false,   // true = expired while powered off
    val restored: Boolean = false,  // true = wall-clock restored after a reboot
    // ── last custom duration the user entered ──
    val customMs: Long = 0,
) {
    // ── Mode is derived ────────────────────────────────────
    val running  get() = endAt > 0
    /**
     * running is checked first, so a leftover remainingMs never makes a running timer look paused.
     */
    val paused   get() = !running && remainingMs > 0
    val finished get() = !running && !paused && finishedAt > 0
    val idle     get() = !running && !paused && !finished
    val active   get() = running || paused

    /** Is this elapsed snapshot from the CURRENT device session? (else it's a stale value after reboot) */
    fun sameBoot(now: Now) = bootId != -1 && bootId == now.boot && startElapsed <= now.elapsed

    /** Remaining ms right now (uptime-based while same boot, else wall-clock). */
    fun left(now: Now): Long = when {
        // Uptime is immune to wall-clock changes but meaningless after a reboot. A stale or
        // foreign snapshot falls back to endAt.
        running -> if (sameBoot(now)) (endElapsed - now.elapsed).coerceAtLeast(0)
                   else (endAt - now.wall).coerceAtLeast(0)
        paused -> remainingMs
        finished -> 0L
        else -> durationMs
    }
    /** Remaining ms (wall-clock). */
    fun left(now: Long): Long = when {
        running -> (endAt - now).coerceAtLeast(0)
        paused -> remainingMs
        finished -> 0L
        else -> durationMs
    }

    /**
     * Rounds up, so 61_000 ms shows 2 and 0 ms shows 0.
     */
    fun minutesLeft(now: Long): Long = (left(now) + 59_999L) / 60_000L   // ceil

    /**
     * Returns the wall time when the ceiling minute count next drops. For example, 150_000 ms left
     * shows 3, so the next change is at endAt - 120_000, 30 s from now. It returns null within the
     * last minute.
     */
    fun nextMinute(now: Long): Long? =
        if (running && (endAt - now) > 60_000L) endAt - (minutesLeft(now) - 1) * 60_000L else null

    /**
     * A custom duration takes the second preset slot (3 min).
     */
    fun presets(): List<Long> =
        PRESETS_MIN.map { it * 60_000L }.toMutableList().apply { if (customMs > 0) this[1] = customMs }

    // ── Transitions (pure: return a new state) ──

    private fun runFor(ms: Long, now: Now) = copy(
        endAt = now.wall + ms, remainingMs = 0,
        endElapsed = now.elapsed + ms, startElapsed = now.elapsed, bootId = now.boot,
        finishedAt = 0, expired = false, restored = false,
    )

    /**
     * customMs records only durations that are not presets.
     */
    fun started(ms: Long, now: Now, label: String = this.label) = copy(
        durationMs = ms, label = label, endAt = now.wall + ms, remainingMs = 0,
        endElapsed = now.elapsed + ms, startElapsed = now.elapsed, bootId = now.boot,
        finishedAt = 0, expired = false, restored = false,
        customMs = if (ms !in PRESETS_MIN.map { it * 60_000L }) ms else customMs,
    )

    /**
     * remainingMs > 0 is what marks PAUSED, so the remainder is kept at 1 ms or more. A pause at 0
     * ms left would otherwise fall through to idle.
     */
    fun paused(now: Now) = if (!running) this else copy(
        endAt = 0, remainingMs = left(now).coerceAtLeast(1), endElapsed = 0, startElapsed = 0, restored = false,
    )

    fun resumed(now: Now) = if (!paused) this else runFor(remainingMs, now)

    /** Add a minute; a paused timer stays paused, an idle or finished one starts running. */
    fun plusMinute(now: Now): TimerState = when {
        // Same boot: both end anchors shift together. A running timer from another boot is
        // re-anchored to this one instead.
        running && sameBoot(now) -> copy(endAt = endAt + 60_000, endElapsed = endElapsed + 60_000)
        running -> runFor(left(now) + 60_000, now)
        paused -> copy(remainingMs = remainingMs + 60_000)
        else -> runFor(60_000, now)
    }

    fun finishedNow(now: Now) = copy(
        endAt = 0, remainingMs = 0, endElapsed = 0, startElapsed = 0,
        finishedAt = now.wall, expired = false, restored = false,
    )

    /**
     * Keeps duration, label and custom value and resets everything else, including bootId to -1.
     */
    fun cleared() = TimerState(durationMs = durationMs, label = label, customMs = customMs)

    // ── Boot settlement ────────────────────────────────────

    /**
     * Reconcile a RUNNING timer against the current Now. Returns (next, settledKind):
     *  • same boot       → re-anchor endAt to the uptime clock.
     *  • new boot, future→ continue; endElapsed set so ticking resumes instantly.
     *  • new boot, past  → expire while powered off → FINISHED.
     */
    fun settle(now: Now): Pair<TimerState, Settled> {
        if (!running) return this to Settled.NONE
        if (sameBoot(now)) {
            val reanchored = now.wall + (endElapsed - now.elapsed)
            // Within one boot the uptime end is authoritative. endAt is rewritten only when it
            // drifted by a second or more, so small jitter reports NONE.
            return if (abs(reanchored - endAt) >= 1_000)
                copy(endAt = reanchored) to Settled.MOVED else this to Settled.NONE
        }
        // Across a boot only wall time is comparable. finishedAt takes endAt, the moment it
        // actually ended, not the current time.
        return if (endAt <= now.wall)
            copy(endAt = 0, remainingMs = 0, endElapsed = 0, startElapsed = 0,
                 finishedAt = endAt, expired = true, restored = false) to Settled.EXPIRED
        else runFor(endAt - now.wall, now).copy(restored = true) to Settled.RESTORED
    }

    // ── JSON ───────────────────────────────────────────────

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("durationMs", durationMs)
        .put("endAt", endAt)
        .put("remainingMs", remainingMs)
        .put("label", label)
        .put("endElapsed", endElapsed)
        .put("startElapsed", startElapsed)
        .put("bootId", bootId)
        .put("finishedAt", finishedAt)
        .put("expired", expired)
        .put("restored", restored)
        .put("customMs", customMs)

    companion object {
        fun fromJson(o: JSONObject?): TimerState {
            if (o == null) return TimerState()
            return TimerState(
                durationMs  = o.optLong("durationMs", PRESETS_MIN[2] * 60_000L).coerceAtLeast(0),
                endAt       = o.optLong("endAt", 0),
                remainingMs = o.optLong("remainingMs", 0),
                label       = o.optString("label", ""),
                endElapsed  = o.optLong("endElapsed", 0),
                startElapsed = o.optLong("startElapsed", 0),
                bootId      = if (o.has("bootId")) o.optInt("bootId", -1) else -1,
                finishedAt  = o.optLong("finishedAt", 0),
                expired     = o.optBoolean("expired", false),
                restored    = o.optBoolean("restored", false),
                customMs    = o.optLong("customMs", 0),
            )
        }

        // Index 2, 5 minutes, is the default duration.
        val PRESETS_MIN = listOf(1L, 3L, 5L, 10L, 15L, 30L)
    }
}
