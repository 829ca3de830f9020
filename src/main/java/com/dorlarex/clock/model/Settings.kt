/*
 * Holds the clock's user preferences as an immutable value and converts them to and from JSON.
 * toJson writes each field under its own key, storing weekStart as its ISO day number (1 =
 * Monday). fromJson reads each key back, falls back to the constructor default when a key is
 * missing, and clamps numbers into fixed ranges.
 */
package com.dorlarex.clock.model

import java.time.DayOfWeek
import java.time.temporal.WeekFields
import java.util.Locale

import org.json.JSONObject

/**
 * The weekStart default is taken from the default locale each time an instance is built.
 */
data class Settings(
    val snoozeMin: Int = 10,
    val silenceMin: Int = 10,
    val gradual: Boolean = true,
    val defaultSound: String = "",
    val weekStart: DayOfWeek = WeekFields.of(Locale.getDefault()).firstDayOfWeek,
    /** What the ring buttons do: BUTTONS_SNOOZE(0), BUTTONS_STOP(1) or BUTTONS_NOTHING(2). */
    val buttons: Int = BUTTONS_SNOOZE,
    /** Upcoming-panel lookahead minutes. */
    val upcomingMin: Int = 60,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("snoozeMin", snoozeMin)
        .put("silenceMin", silenceMin)
        .put("gradual", gradual)
        .put("defaultSound", defaultSound)
        .put("weekStart", weekStart.value)
        .put("buttons", buttons)
        .put("upcomingMin", upcomingMin)

    companion object {
        /** Ring button choices. */
        const val BUTTONS_SNOOZE = 0
        const val BUTTONS_STOP = 1
        const val BUTTONS_NOTHING = 2
        /** Allowed snooze lengths (minutes) offered as choices. */
        val SNOOZE_CHOICES = listOf(5, 10, 15, 20, 30)
        /** Allowed auto-silence lengths (minutes). */
        val SILENCE_CHOICES = listOf(5, 10, 15, 30, 0)
        /** Upcoming-panel lookahead choices (minutes). */
        val UPCOMING_CHOICES = listOf(30, 60, 120, 0)
        fun fromJson(o: JSONObject?): Settings {
            // A null object yields all defaults.
            if (o == null) return Settings()
            val d = Settings()
            // An out-of-range day such as 0 or 9 falls back to the default instead of reaching
            // DayOfWeek.of, which would throw.
            val w = o.optInt("weekStart", d.weekStart.value)
            // Clamping only enforces bounds, not the choice lists. For example, snoozeMin 90
            // becomes 60 and 0 becomes 1, while 7 is kept. A buttons value of -1 becomes
            // BUTTONS_SNOOZE.
            return Settings(
                // Clamp loaded values to allowed ranges
                snoozeMin = o.optInt("snoozeMin", d.snoozeMin).coerceIn(1, 60),
                silenceMin = o.optInt("silenceMin", d.silenceMin).coerceIn(0, 60),
                gradual = o.optBoolean("gradual", d.gradual),
                defaultSound = o.optString("defaultSound", d.defaultSound),
                weekStart = if (w in 1..7) DayOfWeek.of(w) else d.weekStart,
                buttons = o.optInt("buttons", d.buttons).coerceIn(0, 2),
                upcomingMin = o.optInt("upcomingMin", d.upcomingMin).coerceIn(0, 240),
            )
        }
    }
}
