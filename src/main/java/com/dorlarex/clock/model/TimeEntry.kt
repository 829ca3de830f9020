package com.dorlarex.clock.model

/** Keypad entry of an hour and a minute, in 12- or 24-hour form. Pure logic, so it can be
 * worked out in tests.
 *
 * * Tapping the hour or minute field only selects it; the value it holds stays until a digit
 *   is typed.
 * * 24-hour: a first hour digit of 0–2 waits for a second one; 3–9 is the hour at once. A
 *   second digit that would pass 23 starts the minutes instead.
 * * 12-hour: `0` and `1` wait for a second digit (01–09, 10–12); 2–9 is the hour at once; a
 *   second digit past 12 starts the minutes instead. AM/PM is kept as it was.
 * * A first minute digit of 0–5 waits for a second one; 6–9 is the minute at once. Two
 *   digits are capped at 59.
 * * Backspace on an empty minute field goes back to the hour. */
class TimeEntry(hour: Int, minute: Int, private val is24: Boolean) {
    var hour: Int = hour; private set
    var minute: Int = minute; private set
    enum class Field { HOUR, MINUTE }
    var field: Field = Field.HOUR; private set
    private var buf: String = ""

    var pm: Boolean
        get() = hour >= 12
        set(on) {
            // The hour stays in 0–23 in both modes. For example, 9 with pm set becomes 21, and 21
            // with pm cleared becomes 9.
            if (on && hour < 12) hour += 12
            if (!on && hour >= 12) hour -= 12
        }

    fun tapHour() { field = Field.HOUR; buf = "" }
    fun tapMinute() { field = Field.MINUTE; buf = "" }
    /**
     * The colon only moves from the hour to the minutes; in the minute field it does nothing.
     */
    fun colon() { if (field == Field.HOUR) tapMinute() }

    fun digit(d: Int) {
        require(d in 0..9)
        if (field == Field.HOUR) hourDigit(d) else minuteDigit(d)
    }

    fun backspace() {
        if (buf.isNotEmpty()) {
            buf = buf.dropLast(1)
            // buf holds at most one digit here. Erasing it sets the minutes to 0 and leaves the
            // hour unchanged.
            if (field == Field.MINUTE) minute = buf.toIntOrNull() ?: 0 else buf.toIntOrNull()?.let(::setHourTyped)
        } else if (field == Field.MINUTE) {
            // Nothing left to erase in the minutes: back to the hour field.
            tapHour()
        }
    }

    private fun hourDigit(d: Int) {
        val t = buf + d
        val v = t.toInt()
        if (is24) {
            if (buf.isEmpty() && d <= 2) { buf = t; setHourTyped(v) } // 0-2 may get a second digit
            else if (buf.isEmpty()) { setHourTyped(v); tapMinute() }  // 3-9 stand alone
            else if (v <= 23) { setHourTyped(v); tapMinute() }        // finished -> 0-23
            else { tapMinute(); minuteDigit(d) }                      // 24-29: the digit starts the minutes
        } else {
            // A lone 0 leaves the hour unchanged until its second digit arrives.
            if (buf.isEmpty() && d == 0) buf = "0"                           // waits for 01-09
            else if (buf.isEmpty() && d == 1) { buf = "1"; setHourTyped(1) } // 1 for now, may become 10-12
            else if (buf.isEmpty()) { setHourTyped(d); tapMinute() }         // 2-9 stand alone
            else if (buf == "0" && d == 0) Unit                              // 00: stay and wait
            else if (buf == "0") { setHourTyped(d); tapMinute() }            // 01-09
            else if (v in 10..12) { setHourTyped(v); tapMinute() }  // 10-12
            else { tapMinute(); minuteDigit(d) }                 // 13-19: the digit starts the minutes
        }
    }

    private fun minuteDigit(d: Int) {
        // A digit of 6–9 leaves buf empty, so the next digit replaces the minute: typing 7 then 3
        // gives 3, not 73.
        if (buf.isEmpty()) { minute = d; buf = if (d <= 5) "$d" else "" } // 0-5 might still grow; 6-9 can't
        else { minute = minOf((buf + d).toInt(), 59); buf = "" }
    }

    private fun setHourTyped(n: Int) {
        // In 12-hour form a typed 12 maps to 0 before AM/PM is applied again. Typing 12 gives 0 in
        // AM and 12 in PM; typing 1 in PM gives 13.
        hour = if (is24) n.coerceIn(0, 23) else n % 12 + if (pm) 12 else 0
    }

    /**
     * The 12-hour text has no leading zero, and both hour 0 and hour 12 show as 12.
     */
    fun hourText(): String = if (is24) "%02d".format(hour) else "${(hour % 12).let { if (it == 0) 12 else it }}"
    fun minuteText(): String = "%02d".format(minute)
}
