/*
 * Holds a duration as hours, minutes and seconds edited digit by digit. set() loads milliseconds,
 * tap() and next() pick the field, digit() and backspace() change it through put(), which clamps,
 * and ms reads it back. buf holds the current field's typed digits, and any field change clears
 * it.
 */
package com.dorlarex.clock.model

/**
 * The hours-minutes-seconds entry. Three independently tappable fields; the
 * keypad writes into the selected one.
 */
class DurationEntry(ms: Long) {
    var hours = 0; private set
    var minutes = 0; private set
    var seconds = 0; private set
    var field: Field = Field.HOURS; private set
    private var buf = ""

    enum class Field { HOURS, MINUTES, SECONDS }

    val ms: Long get() = ((hours * 60L + minutes) * 60L + seconds) * 1000L

    init { set(ms) }

    fun set(ms: Long) {
        // Truncates to whole seconds and caps at 99:59:59 (359999 s); negative input becomes 0.
        val t = (ms / 1000).coerceIn(0, 99 * 3600L + 59 * 60 + 59)
        hours = (t / 3600).toInt(); minutes = (t % 3600 / 60).toInt(); seconds = (t % 60).toInt()
        field = Field.HOURS; buf = ""
    }

    fun tap(f: Field) { field = f; buf = "" }

    fun next() { field = if (field == Field.SECONDS) field else Field.entries[field.ordinal + 1]; buf = "" }

    fun digit(d: Int) {
        require(d in 0..9)
        if (buf.isEmpty()) {
            put(d)
            // Minutes and seconds cannot start with 6 to 9, so such a digit fills the field at
            // once (7 gives 07) and moves on.
            if (field == Field.HOURS || d <= 5) buf = d.toString()
            else next()
        } else {
            // Second digit: buf "4" plus 5 puts 45.
            put((buf + d).toInt()); next()
        }
    }

    fun backspace() {
        if (buf.isNotEmpty()) {
            buf = buf.dropLast(1)
            put(buf.toIntOrNull() ?: 0)
        } else if (field != Field.HOURS) {
            field = Field.entries[field.ordinal - 1]
            buf = ""
        }
    }

    private fun put(v: Int) {
        when (field) {
            Field.HOURS -> hours = v.coerceIn(0, 99)
            Field.MINUTES -> minutes = v.coerceIn(0, 59)
            Field.SECONDS -> seconds = v.coerceIn(0, 59)
        }
    }

    fun text(f: Field) = "%02d".format(
        when (f) { Field.HOURS -> hours; Field.MINUTES -> minutes; Field.SECONDS -> seconds }
    )
}
