/*
 * Lists a device-sound row followed by every sound from Sounds, each with a check mark that works
 * like a radio button. Tapping a row makes it the chosen one, reports it at once through onPick,
 * redraws all the marks and plays the sound once on the sheet's own player. Done only closes the
 * sheet, since each pick has already been reported, and closing stops any preview.
 */
package com.dorlarex.clock.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.dorlarex.clock.engine.AlarmPlayer
import com.dorlarex.clock.engine.Sounds

/**
 * Choosing an alarm sound: radio semantics, previewing as it goes.
 */
class SoundSheet(
    private val host: MainActivity,
    chosen: String,
    private val onPick: (String) -> Unit,
) : Design.Sheet(host, "Alarm sound", { host.closeSheet() }), MainActivity.Closable {

    private val ctx = host
    private val player = AlarmPlayer(host)
    // A mutable copy of the constructor argument, updated on every tap so mark can compare against
    // it.
    private var chosen = chosen
    // Pairs each path with its tick view so mark can update every row together.
    private val rows = mutableListOf<Pair<String, ImageView>>()

    init {
        val dflt = Sounds.deviceDefault(host)
        val title = if (dflt == null) "" else "Now ${dflt.title}. Follows the device's alarm sound if it changes."
        // The empty path stands for the device sound, so a chosen value of "" ticks this row.
        add("", "Device sound", title)
        for (s in Sounds.all()) add(s.path, s.title)
        footer(Design.pill(ctx, "Done", primary = true, icon = Design.Icon.CHECK) { host.closeSheet() })
    }

    private fun add(path: String, title: String, sub: String = "") {
        val tick = ImageView(ctx)
        tick.layoutParams = LinearLayout.LayoutParams(
            Design.dp(ctx, 24f),
            Design.dp(ctx, 24f),
        )
        rows.add(path to tick)
        body.addView(
            Design.row(ctx, title, sub, trailing = tick) {
                chosen = path
                onPick(path)
                mark()
                player.start(path, gradual = false, loop = false)
            },
        )
        body.addView(Design.hairline(ctx))
        // Calling mark after each add means the chosen row shows its tick as soon as that row
        // exists.
        mark()
    }

    private fun mark() {
        for ((path, mark) in rows) {
            mark.setImageDrawable(
                if (path == chosen) {
                    Design.IconDrawable(Design.Icon.CHECK, Design.dp(ctx, 24f), Design.INK)
                } else {
                    null
                },
            )
            mark.visibility = View.VISIBLE
        }
    }

    override fun onClosed() = player.stop()
}
