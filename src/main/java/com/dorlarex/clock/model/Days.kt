package com.dorlarex.clock.model

import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale

/** The repeat days of an alarm: one bit per day, Monday in bit 0 through Sunday in bit 6. */
object Days {
    private const val WEEKDAYS = 0x1F
    private const val WEEKEND = 0x60
    private const val ALL = 0x7F

    private fun bit(d: DayOfWeek) = 1 shl (d.value - 1)

    fun has(days: Int, d: DayOfWeek): Boolean = days and bit(d) != 0

    fun toggle(days: Int, d: DayOfWeek): Int = days xor bit(d)

    /** The seven days in order, starting at [weekStart]. */
    fun week(weekStart: DayOfWeek): List<DayOfWeek> = (0L..6L).map { weekStart.plus(it) }

    /** One letter for a day circle, "M". */
    fun letter(d: DayOfWeek): String = d.getDisplayName(TextStyle.NARROW, Locale.getDefault())

    /** "Mon". */
    fun short(d: DayOfWeek): String = d.getDisplayName(TextStyle.SHORT, Locale.getDefault())

    /** "Once", "Every day", "Weekdays", "Weekends", or the days in week order, "Mon, Wed". */
    fun summary(days: Int, weekStart: DayOfWeek): String = when (days and ALL) {
        0 -> "Once"
        ALL -> "Every day"
        WEEKDAYS -> "Weekdays"
        WEEKEND -> "Weekends"
        else -> week(weekStart).filter { has(days, it) }.joinToString(", ") { short(it) }
    }
}
