package com.dorlarex.clock.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stopwatch persistence model.
 *
 * Elapsed = accumulatedMs + (now.elapsed - startElapsed) while running.
 */
data class StopwatchState(
    val running: Boolean = false,
    val startElapsed: Long = 0L,
    val accumulatedMs: Long = 0L,
    val laps: List<Long> = emptyList(),
    val bootId: Int = -1,
    /** Exact live total at the last same-boot checkpoint; the restore floor
     *  when a run is interrupted. */
    val checkpointMs: Long = 0L,
    val interrupted: Boolean = false,
) {
    val zero: Boolean get() = !running && accumulatedMs == 0L && laps.isEmpty() && !interrupted
    val paused: Boolean get() = !running && !zero
    val full: Boolean get() = laps.size >= MAX_LAPS

    /**
     * A start time ahead of the clock, or a bootId of -1, counts as another boot, since elapsed
     * values then cannot be compared.
     */
    fun sameBoot(now: Now): Boolean =
        bootId != -1 && bootId == now.boot && startElapsed <= now.elapsed

    fun total(now: Now): Long = when {
        // Example: accumulated 5000, started at 10000, now 13000 gives 8000.
        running && sameBoot(now) -> accumulatedMs + (now.elapsed - startElapsed)
        // Running from another boot means the live part is unknowable, so the last checkpoint is
        // the best known total.
        running -> checkpointMs
        else -> accumulatedMs
    }

    /**
     * Starts fresh, dropping laps, accumulated time and the interrupted flag.
     */
    fun started(now: Now) = StopwatchState(running = true, startElapsed = now.elapsed, bootId = now.boot)

    fun paused(now: Now): StopwatchState {
        if (!running) return this
        val t = total(now)
        return copy(running = false, startElapsed = 0L, accumulatedMs = t, checkpointMs = t)
    }

    fun resumed(now: Now): StopwatchState {
        if (running) return this
        // The checkpoint starts at the paused total, so an interruption before the next checkpoint
        // restores at least that.
        return copy(running = true, startElapsed = now.elapsed, bootId = now.boot, interrupted = false,
            checkpointMs = accumulatedMs)
    }

    /** Append a lap capped at MAX_LAPS; unchanged when full or not running on this boot. */
    fun lapped(now: Now): StopwatchState {
        if (!running || full || !sameBoot(now)) return this
        val t = total(now)
        // Laps hold cumulative totals, not split lengths, and each lap also advances the
        // checkpoint.
        return copy(laps = laps + t, checkpointMs = t)
    }

    /** Records the live total as checkpoint while running on this boot. */
    fun checkpointed(now: Now): StopwatchState =
        if (running && sameBoot(now)) copy(checkpointMs = total(now)) else this

    /** A run still marked running from another boot is stopped and marked
     *  interrupted, keeping the best known total (checkpoint or last lap).
     *  Returns the settled state and the settle event. */
    fun settle(now: Now): Pair<StopwatchState, Settled> {
        // Only a run left running from another boot needs settling.
        if (!running || sameBoot(now)) return this to Settled.NONE
        return copy(
            running = false, startElapsed = 0L, interrupted = true,
            accumulatedMs = maxOf(checkpointMs, laps.lastOrNull() ?: 0L),
        ) to Settled.INTERRUPTED
    }

    /**
     * startedAt is always written as 0, and fromJson reads it only when running is absent.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("running", running)
        .put("startElapsed", startElapsed)
        .put("accumulatedMs", accumulatedMs)
        .put("laps", JSONArray(laps))
        .put("bootId", bootId)
        .put("checkpointMs", checkpointMs)
        .put("interrupted", interrupted)
        .put("startedAt", 0L)

    companion object {
        const val MAX_LAPS = 1000
        fun fromJson(o: JSONObject?): StopwatchState {
            if (o == null) return StopwatchState()
            val arr = o.optJSONArray("laps") ?: JSONArray()
            // Laps past MAX_LAPS are dropped, and a non-numeric entry makes getLong throw.
            val laps = (0 until minOf(arr.length(), MAX_LAPS)).map { arr.getLong(it) }
            // Older format without the `running` bit: a run with `startedAt`
            // is restored stopped and marked interrupted.
            if (!o.has("running")) {
                val acc = o.optLong("accumulatedMs", 0L)
                val startedAt = o.optLong("startedAt", 0L)
                if (startedAt > 0) {
                    return StopwatchState(
                        false, 0, accumulatedMs = maxOf(acc, laps.lastOrNull() ?: 0L), laps,
                        bootId = -1, checkpointMs = maxOf(acc, laps.lastOrNull() ?: 0L),
                        interrupted = true
                    )
                }
                return StopwatchState(false, 0, accumulatedMs = acc, laps, -1, acc)
            }
            return StopwatchState(
                o.optBoolean("running", false),
                o.optLong("startElapsed", 0L),
                o.optLong("accumulatedMs", 0L),
                laps,
                o.optInt("bootId", -1),
                o.optLong("checkpointMs", 0L),
                o.optBoolean("interrupted", false),
            )
        }
    }
}
