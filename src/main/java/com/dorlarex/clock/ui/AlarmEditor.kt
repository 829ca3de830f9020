/*
 * Builds the sheet that creates or edits one alarm and saves it through Scheduler. Typed digits
 * reach a shared TimeEntry through the NumberField callbacks. The days value and the chosen sound
 * are kept in local vars. render() then redraws the two time boxes, the AM/PM boxes, the day
 * circles and the sound label from that state. Save copies the stored alarm with the edited
 * values, and Delete needs two taps. Both actions close the sheet through the host.
 */
package com.dorlarex.clock.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.engine.Sounds
import com.dorlarex.clock.model.Alarm
import com.dorlarex.clock.model.Days
import com.dorlarex.clock.model.TimeEntry

/**
 * Alarm editor: the time as two HH:MM fields (with AM/PM boxes on a
 * 12-hour clock), the days as a row of ringed circles, a name, a sound
 * row, and Save (plus Delete when editing an existing alarm).
 *
 * The keyboard opens on the hour when an alarm is created.
 */
class AlarmEditor(
    private val host: MainActivity,
    private val original: Alarm?
) : Design.Sheet(host, if (original == null) "New alarm" else "Edit alarm", { host.closeSheet() }),
    MainActivity.Refreshable {

    // The host activity doubles as the Context for system services and Design helpers.
    private val ctx: Context get() = host

    private val is24 = Format.is24(host)
    // A new alarm starts at 7:00, and is24 tells the entry whether to treat the hour as 12- or
    // 24-hour input.
    private val entry: TimeEntry = TimeEntry(original?.hour ?: 7, original?.minute ?: 0, is24)

    // Zero means no repeat days, which renderDays reports as a one-time alarm.
    private var days = original?.days ?: 0
    // A new alarm takes the default sound from the stored settings.
    private var sound = original?.sound ?: host.store.settings.defaultSound
    // Set by the first Delete tap and never cleared while this sheet is open.
    private var deleteArmed = false

    private val hourBox = timeField(true)
    private val minuteBox = timeField(false)
    // Both boxes are built and painted by render even on a 24-hour clock, where they are never
    // added to the layout.
    private val am = meridiemBox("AM")
    private val pm = meridiemBox("PM")
    private val dayRow = Design.horizontal(host).apply {
        setPadding(Design.dp(host, 20f), 0, Design.dp(host, 20f), 0)
    }
    private val labelField: EditText
    private val daySummary = Design.text(host, "", 15f).apply {
        setPadding(Design.dp(host, 20f), Design.dp(host, 12f), Design.dp(host, 20f), 0)
    }
    private val soundValue = Design.text(host, "", 15f)

    // Any outside refresh redraws the whole editor from the current entry, days and sound.
    override fun refresh() = render()

    init {
        labelField = EditText(host).apply {
            setText(original?.label ?: "")
            hint = "Add a name"
            setHintTextColor(Design.INK)
            setTextColor(Design.INK)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f); typeface = Design.REGULAR
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_ACTION_DONE
            background = GradientDrawable().apply {
                cornerRadius = Design.dp(host, 10f).toFloat()
                setColor(Design.PAPER)
                setStroke(Design.dp(host, 1.5f), Design.INK)
            }
            minHeight = Design.dp(host, 52f)
            setPadding(
                Design.dp(host, 14f), Design.dp(host, 10f),
                Design.dp(host, 14f), Design.dp(host, 10f)
            )
            // Returning true consumes the Done action after the keyboard is hidden.
            setOnEditorActionListener { _, _, _ -> host.hideKeyboard(); true }
            // Tapping the field focuses it and asks the input method for the soft keyboard.
            setOnClickListener {
                requestFocus()
                ctx.getSystemService(InputMethodManager::class.java)?.showSoftInput(this, 0)
            }
        }

        // ── time ──
        body.addView(Design.horizontal(host).apply {
            gravity = Gravity.CENTER
            setPadding(0, Design.dp(host, 24f), 0, 0)
            addView(hourBox)
            addView(Design.digits(host, ":", 64f).apply {
                setPadding(Design.dp(host, 4f), 0, Design.dp(host, 4f), Design.dp(host, 6f))
            })
            addView(minuteBox)

            if (!is24) {
                addView(Design.vertical(host).apply {
                    setPadding(Design.dp(host, 14f), 0, 0, 0)
                    addView(am)
                    (pm.layoutParams as LinearLayout.LayoutParams).topMargin = Design.dp(host, 8f)
                    addView(pm)
                })
            }
        })
        am.setOnClickListener {
            // Only the entry's pm flag changes here; render then repaints both boxes from
            // entry.hour.
            entry.pm = false; render()
        }
        pm.setOnClickListener {
            entry.pm = true; render()
        }

        // ── days ──
        body.addView(Design.sectionLabel(host, "Repeat"))
        body.addView(dayRow)
        body.addView(daySummary)

        // ── name ──
        body.addView(Design.sectionLabel(host, "Name"))
        body.addView(Design.vertical(host).apply {
            setPadding(Design.dp(host, 20f), 0, Design.dp(host, 20f), 0)
            addView(labelField, Design.matchWrap())
        })

        // ── sound ──
        body.addView(Design.sectionLabel(host, "Sound"))
        body.addView(
            Design.row(host, "Plays", "", Design.horizontal(host).apply {
                addView(soundValue)
                addView(Design.icon(host, Design.Icon.CHEVRON_RIGHT, 20f).apply {
                    (layoutParams as LinearLayout.LayoutParams).leftMargin = Design.dp(host, 6f)
                })
            }) {
                host.openSheet(SoundSheet(host, sound) {
                    sound = it
                    render()
                })
            }
        )

        // ── actions ──
        body.addView(Design.gap(host, 24f))
        val save = Design.pill(host, "Save", true, Design.Icon.CHECK) {
            save()
        }
        // Declared before the pill so the pill's own click lambda can later reach its label
        // through del.
        var del: LinearLayout? = null
        if (original != null) {
            // First tap arms the button, the second one deletes.
            del = Design.pill(host, "Delete", false, Design.Icon.DELETE) {
                if (!deleteArmed) {
                    deleteArmed = true
                    (del!!.getChildAt(1) as TextView).text = "Tap to delete"
                } else {
                    // Only reachable when editing, so original.id is the stored alarm being
                    // removed.
                    Scheduler.delete(ctx, original.id)
                    host.closeSheet()
                }
            }
            footer(del, save)
        } else {
            footer(save)
        }

        // Fills every view once before anything is shown.
        render()
        // A new alarm opens straight into typing the hour.
        if (original == null) hourBox.post {
            hourBox.requestFocus()
            ctx.getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(hourBox, 0)
        }
    }

    /** One editable side of HH:MM; typed digits are fed to [entry]. */
    private fun timeField(isHour: Boolean) = Design.NumberField(
        ctx, 64f, 116f, if (isHour) "Hour" else "Minutes", !isHour
    ).apply {
        // If the entry is on the other field, it is first switched to this box's field, so the
        // digits land here. Each char becomes a number via c - '0', so typing "5" into the minutes
        // while the hour is active calls tapMinute() and then digit(5).
        onDigits = { text ->
            if ((entry.field == TimeEntry.Field.HOUR) != isHour) {
                if (isHour) entry.tapHour() else entry.tapMinute()
            }
            for (c in text) entry.digit(c - '0')
            post { render() }
        }
        // Backspace is applied to the entry's active field, and the redraw is posted like the
        // digit path.
        onDelete = { entry.backspace(); post { render() } }
        onPicked = { if (isHour) entry.tapHour() else entry.tapMinute() }
        // A focus change alters whether a box shows as active, so both boxes are redrawn.
        onFocus = { render() }
        onAction = {
            if (isHour) {
                // On the hour, Done calls entry.colon() as if ':' were typed, then redraws.
                entry.colon(); render()
            } else {
                // Done on the minutes closes the keyboard
                host.hideKeyboard()
            }
        }
    }

    private fun meridiemBox(s: String) = Design.text(ctx, s, 17f, 700).apply {
        gravity = Gravity.CENTER
        layoutParams = LinearLayout.LayoutParams(Design.dp(ctx, 64f), Design.dp(ctx, 42f))
        isClickable = true
    }

    private fun render() {
        // A box is marked active only while one of the two time boxes holds focus.
        val typing = hourBox.hasFocus() || minuteBox.hasFocus()
        if (typing) {
            // While typing, the field being edited follows the entry.
            (if (entry.field == TimeEntry.Field.HOUR) hourBox else minuteBox).follow()
        }
        hourBox.show(entry.hourText(), typing && entry.field == TimeEntry.Field.HOUR)
        minuteBox.show(entry.minuteText(), typing && entry.field == TimeEntry.Field.MINUTE)

        // entry.hour is compared as a 0–23 value, so hour 0 lights AM and hour 12 lights PM.
        paintChosen(am, entry.hour < 12, 10f)
        paintChosen(pm, entry.hour >= 12, 10f)
        renderDays()
        soundValue.text = Sounds.label(ctx, sound)
    }

    private fun paintChosen(v: TextView, on: Boolean, radiusDp: Float) {
        v.background = if (on) Design.rounded(ctx, Design.INK, null, radiusDp)
        else Design.rounded(ctx, Design.PAPER, Design.INK, radiusDp, 1.5f)
        v.setTextColor(if (on) Design.PAPER else Design.INK)
    }

    /** The row of day circles, starting at the configured first day of
     *  the week; tapping a circle toggles that day. */
    private fun renderDays() {
        // The row is rebuilt on every call, so a day toggle only needs renderDays and not a full
        // render.
        dayRow.removeAllViews()
        for ((i, d) in Days.week(host.store.settings.weekStart).withIndex()) {
            val on = Days.has(days, d)
            val cell = Design.text(
                ctx, Days.letter(d), 17f, 700,
                if (on) Design.PAPER else Design.INK
            ).apply {
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, Design.dp(ctx, 50f), 1f).apply {
                    // Weight 1 with zero width shares the row equally, and only cells after the
                    // first get a gap.
                    if (i > 0) leftMargin = Design.dp(ctx, 8f)
                }
                // A radius of 25 is half the 50dp cell height, so the ends are fully rounded.
                background = Design.rounded(
                    ctx, if (on) Design.INK else Design.PAPER, Design.INK, 25f, 1.5f
                )
                contentDescription = Days.short(d)
                isClickable = true
                setOnClickListener {
                    days = Days.toggle(days, d)
                    renderDays()
                }
            }
            dayRow.addView(cell)
        }
        // The one-time text shows the time held when the days were last drawn.
        daySummary.text = if (days == 0)
            "Once: rings at the next ${Format.time(ctx, entry.hour, entry.minute)}, then turns off"
        else "Repeats: ${Days.summary(days, host.store.settings.weekStart)}"
    }

    private fun save() {
        // Surrounding spaces are trimmed from the name before saving.
        val name = labelField.text.toString().trim()
        // An existing alarm is the base for the copy, and a new one gets a fresh alarm from the
        // store at the entered time.
        val base = original ?: host.store.newAlarm(entry.hour, entry.minute)
        // Read from the store again, because the stored alarm can differ from the one the sheet
        // opened with.
        val previous = original?.let { host.store.alarm(it.id) }
        // A pending skip is kept only while the time and the repeat days
        // stay unchanged.
        val keepSkip = previous != null && previous.hour == entry.hour &&
                previous.minute == entry.minute && previous.days == days
        Scheduler.save(ctx, base.copy(
            base.id, entry.hour, entry.minute, days, true, name, sound, 0L,
            skipDay = if (keepSkip) previous!!.skipDay else 0L
        ))
        // The sheet closes right after the save call, whether the alarm is new or edited.
        host.closeSheet()
    }
}
