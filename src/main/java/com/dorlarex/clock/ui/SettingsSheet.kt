/*
 * Builds the settings sheet by rebuilding its whole body from the stored Settings each time
 * something changes. Each control writes a modified copy through set, which stores it and renders
 * again, so no view keeps its own state. The volume row reads and writes the system alarm stream
 * directly rather than Settings. A player owned by this sheet previews the default sound and is
 * stopped when the sheet closes.
 */
package com.dorlarex.clock.ui

import android.media.AudioManager
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.clock.R
import com.dorlarex.clock.engine.AlarmPlayer
import com.dorlarex.clock.engine.Scheduler
import com.dorlarex.clock.engine.Sounds
import com.dorlarex.clock.model.Settings
import java.time.DayOfWeek

/**
 * The clock's settings.
 */
class SettingsSheet(private val host: MainActivity) :
    Design.Sheet(host, "Settings", { host.closeSheet() }),
    MainActivity.Refreshable, MainActivity.Closable {

    private val ctx = host
    // May be null, in which case the volume row falls back to fixed numbers.
    private val audio = ctx.getSystemService(AudioManager::class.java)
    // Used only by the Test button, and stopped by onClosed so a preview ends with the sheet.
    private val player = AlarmPlayer(host)

    init {
        render()
    }

    override fun refresh() = render()

    override fun onClosed() = player.stop()

    // Stores the new value before rendering, so render reads it back from host.store. Click
    // lambdas capture the settings of the render that built them; this holds because every change
    // renders again.
    private fun set(s: Settings) {
        host.store.settings = s
        render()
    }

    private fun render() {
        // Render only appends, so without this clear each change would duplicate every section.
        body.removeAllViews()
        val settings = host.store.settings

        body.addView(Design.sectionLabel(ctx, "Snooze for"))
        // The selected segment is the stored value's position in SNOOZE_CHOICES; a stored value
        // not in the list gives -1.
        body.addView(
            padded(
                Design.segmented(
                    ctx,
                    Settings.SNOOZE_CHOICES.map { "$it min" },
                    Settings.SNOOZE_CHOICES.indexOf(settings.snoozeMin),
                ) { i -> set(settings.copy(snoozeMin = Settings.SNOOZE_CHOICES[i])) },
            ),
        )

        body.addView(Design.sectionLabel(ctx, "Stop ringing after"))
        // In SILENCE_CHOICES, 0 is the value meaning no limit, so it is labelled "Never".
        body.addView(
            padded(
                Design.segmented(
                    ctx,
                    Settings.SILENCE_CHOICES.map { if (it == 0) "Never" else "$it min" },
                    Settings.SILENCE_CHOICES.indexOf(settings.silenceMin),
                ) { i -> set(settings.copy(silenceMin = Settings.SILENCE_CHOICES[i])) },
            ),
        )
        body.addView(
            note(
                "An alarm nobody answers stops then, and shows as missed.",
            ),
        )

        body.addView(Design.sectionLabel(ctx, "Notice before an alarm"))
        // Labels use integer hours from 60 minutes up, so 120 gives "2 h", while 30 gives "30 min"
        // and 0 gives "Off".
        body.addView(
            padded(
                Design.segmented(
                    ctx,
                    Settings.UPCOMING_CHOICES.map { m ->
                        if (m == 0) {
                            "Off"
                        } else if (m < 60) {
                            "$m min"
                        } else {
                            "${m / 60} h"
                        }
                    },
                    Settings.UPCOMING_CHOICES.indexOf(settings.upcomingMin),
                ) { i ->
                    set(settings.copy(upcomingMin = Settings.UPCOMING_CHOICES[i]))
                    // Runs after set, so the resync happens once the new lead time is already
                    // stored.
                    Scheduler.syncNotices(ctx)
                },
            ),
        )
        body.addView(
            note(
                "Shows the alarm in the notifications, with Skip. A snoozed " +
                    "alarm always shows there, with Dismiss.",
            ),
        )

        body.addView(Design.sectionLabel(ctx, "Alarm volume"))
        body.addView(volumeRow())

        // The row's click flips settings.gradual itself instead of reading the toggle, and the
        // re-render redraws the toggle.
        val gradual = Design.Toggle(ctx, settings.gradual)
        body.addView(
            Design.row(
                ctx,
                "Start quietly",
                "Rises to full volume over 30 seconds",
                trailing = gradual,
            ) { set(settings.copy(gradual = !settings.gradual)) },
        )

        body.addView(Design.sectionLabel(ctx, "Sound for new alarms"))
        body.addView(
            Design.row(
                ctx,
                Sounds.label(ctx, settings.defaultSound),
                "",
                Design.icon(ctx, Design.Icon.CHEVRON_RIGHT, 20f),
            ) {
                // The picker callback stores the sound without calling render, so the label here
                // changes only on a later render such as refresh.
                host.openSheet(SoundSheet(host, settings.defaultSound) { picked ->
                    host.store.settings = host.store.settings.copy(defaultSound = picked)
                })
            },
        )

        body.addView(Design.sectionLabel(ctx, "Page buttons while an alarm rings"))
        // buttons stores the segment index itself (0 Snooze, 1 Stop, 2 Nothing), so reordering
        // these labels changes what saved values mean.
        body.addView(
            padded(
                Design.segmented(
                    ctx,
                    listOf("Snooze", "Stop", "Nothing"),
                    settings.buttons,
                ) { i -> set(settings.copy(buttons = i)) },
            ),
        )

        body.addView(Design.sectionLabel(ctx, "Week starts on"))
        // Parallel to the label list: index i selects both the label and the DayOfWeek that gets
        // saved.
        val weekStarts = listOf(DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.SATURDAY)
        body.addView(
            padded(
                Design.segmented(
                    ctx,
                    listOf("Sunday", "Monday", "Saturday"),
                    weekStarts.indexOf(settings.weekStart),
                ) { i -> set(settings.copy(weekStart = weekStarts[i])) },
            ),
        )

        body.addView(Design.sectionLabel(ctx, "About"))
        body.addView(about())

        body.addView(Design.gap(ctx, 24f))
    }

    private fun padded(v: android.view.View): LinearLayout {
        val l = Design.vertical(ctx)
        l.setPadding(Design.dp(ctx, 20f), 0, Design.dp(ctx, 20f), 0)
        l.addView(v)
        return l
    }

    private fun about(): LinearLayout {
        val l = Design.vertical(ctx)
        l.setPadding(
            Design.dp(ctx, 20f),
            0,
            Design.dp(ctx, 20f),
            Design.dp(ctx, 12f),
        )
        // An empty string is used if the lookup throws or versionName is null, giving a bare
        // "Version ".
        val version = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
        } catch (e: Exception) { "" }
        l.addView(Design.text(ctx, ctx.getString(R.string.app_name), 16f))
        for (line in listOf(
            "Version $version",
            "A Northwind Labs app, made in 2026",
            "City names: GeoNames (CC BY 4.0)",
        )) {
            val attr = Design.text(ctx, line, 13.5f)
            attr.setPadding(0, Design.dp(ctx, 5f), 0, 0)
            l.addView(attr)
        }
        return l
    }

    private fun note(s: String): TextView {
        val t = Design.text(ctx, s, 14f)
        t.setPadding(Design.dp(ctx, 20f), Design.dp(ctx, 10f), Design.dp(ctx, 20f), 0)
        t.setLineSpacing(Design.dpf(ctx, 3f), 1f)
        return t
    }

    /**
     * The alarm stream's volume, with a button to test the default sound.
     */
    private fun volumeRow(): LinearLayout {
        // Without an AudioManager the range is assumed to be 1 to 7, and the current volume is
        // taken as the maximum.
        val max = audio?.getStreamMaxVolume(AudioManager.STREAM_ALARM) ?: 7
        val min = audio?.getStreamMinVolume(AudioManager.STREAM_ALARM) ?: 1
        val cur = audio?.getStreamVolume(AudioManager.STREAM_ALARM) ?: max
        val row = Design.horizontal(ctx)
        row.setPadding(Design.dp(ctx, 20f), 0, Design.dp(ctx, 20f), 0)

        // cur is captured from this render, but step reads the live volume again, so a change made
        // outside the sheet is not overwritten.
        val down = Design.iconButton(ctx, Design.Icon.MINUS, 22f, 52f) { step(cur, min, max, -1) }
        down.background = Design.rounded(ctx, Design.PAPER, Design.INK, 26f, 1.5f)
        row.addView(down)

        // Shows, for example, "3 of 7", or "Off" when the stream is at 0.
        val label = Design.text(
            ctx,
            if (cur == 0) "Off" else "$cur of $max",
            17f,
            500,
        )
        label.gravity = Gravity.CENTER
        label.layoutParams = Design.weighted()
        row.addView(label)

        val up = Design.iconButton(ctx, Design.Icon.ADD, 22f, 52f) { step(cur, min, max, 1) }
        up.background = Design.rounded(ctx, Design.PAPER, Design.INK, 26f, 1.5f)
        row.addView(up)

        val test = Design.pill(
            ctx,
            if (player.playing) "Stop" else "Test",
            primary = false,
            icon = Design.Icon.SOUND,
            height = 52f,
        ) {
            // Test toggles a single, non-looping preview; the callback passed to start renders
            // again so the pill can change its label back.
            if (player.playing) {
                player.stop()
            } else {
                player.start(host.store.settings.defaultSound, gradual = false, loop = false) {
                    render()
                }
            }
            // Renders right away so the pill switches between Test and Stop on the same tap.
            render()
        }
        val lp = LinearLayout.LayoutParams(Design.dp(ctx, 132f), Design.dp(ctx, 52f))
        lp.leftMargin = Design.dp(ctx, 14f)
        test.layoutParams = lp
        row.addView(test)
        return row
    }

    private fun step(current: Int, min: Int, max: Int, delta: Int) {
        val cur = audio?.getStreamVolume(AudioManager.STREAM_ALARM) ?: current
        // Clamped to the stream's range; at 7 of 7, +1 gives 8 and is held at 7, and at min 1, -1
        // gives 0 and is held at 1.
        val next = (cur + delta).coerceIn(min, max)
        try {
            // A flags value of 0 asks for no system volume UI. A failure is ignored, and the
            // render that follows shows whatever volume the system reports.
            audio?.setStreamVolume(AudioManager.STREAM_ALARM, next, 0)
        } catch (e: Exception) { }
        render()
    }
}
