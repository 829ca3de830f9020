package com.dorlarex.clock.model

import org.json.JSONObject

/**
 * One alarm. `days` holds a bit per weekday in its low seven bits (see [Days]); 0 rings once.
 * `skipDay` is the epoch day of a skipped occurrence (0 for none), and `pendingAt` the moment the
 * alarm is armed for (0 for none), kept so a restart can tell a missed ring from a late one.
 */
data class Alarm(
    val id: Long,
    val hour: Int = 7,
    val minute: Int = 0,
    val days: Int = 0,
    val enabled: Boolean = true,
    val label: String = "",
    val sound: String = "",
    val snoozedUntil: Long = 0L,
    val skipDay: Long = 0L,
    val pendingAt: Long = 0L,
) {
    /** Any day bit set means the alarm repeats; none means a one-shot. */
    val repeats: Boolean get() = days and 0x7F != 0

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("hour", hour)
        .put("minute", minute)
        .put("days", days)
        .put("enabled", enabled)
        .put("label", label)
        .put("sound", sound)
        .put("snoozedUntil", snoozedUntil)
        .put("skipDay", skipDay)
        .put("pendingAt", pendingAt)

    companion object {
        // The time is clamped to a valid clock reading, since LocalTime.of throws outside it.
        fun fromJson(o: JSONObject): Alarm = Alarm(
            id = o.getLong("id"),
            hour = o.optInt("hour", 7).coerceIn(0, 23),
            minute = o.optInt("minute", 0).coerceIn(0, 59),
            days = o.optInt("days", 0) and 0x7F,
            enabled = o.optBoolean("enabled", true),
            label = o.optString("label", ""),
            sound = o.optString("sound", ""),
            snoozedUntil = o.optLong("snoozedUntil", 0L),
            skipDay = o.optLong("skipDay", 0L),
            pendingAt = o.optLong("pendingAt", 0L),
        )
    }
}
