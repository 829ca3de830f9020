package com.dorlarex.clock.ui

import android.app.Activity
import android.graphics.Rect
import android.util.Log
import android.view.Display
import android.view.Surface
import android.widget.TextView
import java.io.File
import java.io.RandomAccessFile
import java.lang.invoke.VarHandle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import kotlin.math.ceil
import kotlin.math.max

/**
 * Turns text changes on a TextView into e-paper update requests: the changed
 * area is measured, mapped to panel pixels and either handed to [sink] or
 * written into the shared `epd_ring` file when epdbridge is installed.
 */
class Panel(activity: Activity, private val inFront: () -> Boolean = { true }) {

    /** Panel dimensions in pixels (short side first). */
    private val panel: Pair<Int, Int> = run {
        val a: Int
        val b: Int
        val m = try { activity.windowManager.maximumWindowMetrics.bounds } catch (e: Exception) { null }
        if (m != null && !m.isEmpty) { a = m.width(); b = m.height() }
        else {
            val dm = activity.resources.displayMetrics; a = dm.widthPixels; b = dm.heightPixels
        }
        // The short side comes first whatever the orientation is at creation.
        minOf(a, b) to maxOf(a, b)
    }

    /** The display the current rotation is read from, or null if unavailable. */
    private val display: Display? = try { activity.display } catch (e: Exception) { null }

    /** The mapped ring file, or null when it is unavailable. */
    private var ring: ByteBuffer? = null
    private var seq = 0

    init {
        if (File("/system/bin/epdbridge").exists()) {
            try {
                // device-protected storage: available before first unlock
                val dir = activity.createDeviceProtectedStorageContext().filesDir
                dir.mkdirs()
                // The file is sized to exactly RING_BYTES (3088) before it is mapped. The mapping
                // outlives the file, which use closes on either path.
                val map = RandomAccessFile(File(dir, "epd_ring"), "rw").use { raf ->
                    raf.setLength(RING_BYTES.toLong())
                    raf.channel.map(FileChannel.MapMode.READ_WRITE, 0, RING_BYTES.toLong())
                }.order(ByteOrder.LITTLE_ENDIAN)
                // A reset zeroes the head and every slot before the magic and version 1 are
                // written.
                if (map.getInt(0) != MAGIC) {       // fresh or unrecognised file
                    for (i in 0 until RING_BYTES) map.put(i, 0)
                    map.putInt(OFF_MAGIC, MAGIC)
                    map.putInt(OFF_VERSION, 1)
                }
                // The sequence counter resumes from the stored head, so numbering continues across
                // restarts.
                seq = map.getInt(OFF_HEAD)                 // own only a mapping we verified
                ring = map
            } catch (e: Exception) {
                Log.w(TAG, "no update ring, the daemon paints the digits on its own: ${e.message}")
            }
        }
    }

    /**
     * Sets [s] on [v] and, when the view is laid out, shown, focused and in
     * front, requests an e-paper update over a box wide enough for both the
     * old and the new text.
     */
    fun digits(v: TextView, s: String) {
        val old = v.text.toString()
        if (old == s) return   // same digits: nothing to redraw
        // Measured before the text changes, so the box covers old and new glyphs.
        val dirty = if (v.isLaidOut && v.isShown && v.hasWindowFocus() && inFront()) textBox(v, old, s) else null
        v.text = s
        if (dirty != null) request(dirty)
    }

    /** The screen-coordinate box of [v], wide enough for either [a] or [b],
     *  spanning the view's height and grown by [PAD]. */
    private fun textBox(v: TextView, a: String, b: String): Rect {
        val loc = IntArray(2); v.getLocationOnScreen(loc)   // screen frame
        val pa = v.paint
        // This is the wider of the two text widths, rounded up.
        val w = ceil(max(pa.measureText(a), pa.measureText(b))).toInt()
        val cx = loc[0] + v.paddingLeft + (v.width - v.paddingLeft - v.paddingRight) / 2
        return box(cx, w, loc[1], loc[1] + v.height, PAD)
    }

    private fun request(screen: Rect) {
        // The sink receives screen coordinates without any rotation mapping, and it takes priority
        // over the ring.
        sink?.let { it(screen, WAVE_REGAL); return }    // in-process: no bridge
        val r = ring ?: return
        val rotation = try { display?.rotation ?: Surface.ROTATION_0 } catch (e: Exception) { Surface.ROTATION_0 }
        val q = toPanel(screen, rotation, panel.first, panel.second)
        // The box is clipped to the panel, and nothing is queued when no panel pixel remains.
        if (!q.intersect(0, 0, panel.first, panel.second) || q.isEmpty) return
        try {
            val head = r.getInt(OFF_HEAD)
            put(r, head, q, WAVE_REGAL, ++seq)
            VarHandle.releaseFence()            // slot body out before the head moves
            // The head is stored unmasked and only grows. On Int overflow it wraps, and slot
            // selection stays continuous because 2^32 is a multiple of 256.
            r.putInt(OFF_HEAD, head + 1)
        } catch (e: Exception) {
            Log.w(TAG, "update request dropped: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "BookedClock/panel"
        private const val MAGIC = 0x52445045          // "EPDR" as little-endian bytes

        /** Header: magic, version and head (u32 each), then 256 slots of
         *  12 bytes starting at offset 16. */
        private const val OFF_MAGIC = 0
        private const val OFF_VERSION = 4
        const val OFF_HEAD = 8
        const val OFF_SLOTS = 16
        private const val RING_SLOTS = 256
        private const val SLOT_BYTES = 12
        const val RING_BYTES = OFF_SLOTS + RING_SLOTS * SLOT_BYTES

        /** Waveform mode requested for digit updates. */
        const val WAVE_REGAL = 5

        /** Margin in pixels around the measured text. */
        const val PAD = 12

        /** When set, update requests go here instead of the ring. */
        @JvmStatic
        var sink: ((Rect, Int) -> Unit)? = null

        /** A box [w] wide centered on [cx], from [top] to [bottom], grown by
         *  [pad] on every side. */
        fun box(cx: Int, w: Int, top: Int, bottom: Int, pad: Int): Rect {
            // Half the width is rounded up so an odd width is not cut short. For example, cx 100,
            // w 41, pad 12 gives left 67 and right 133.
            val hw = (w + 1) / 2
            return Rect(cx - hw - pad, top - pad, cx + hw + pad, bottom + pad)
        }

        /**
         * Writes one ring slot for [r] at index [head] mod 256: left, top,
         * width and height clamped to u16, then the waveform, a zero byte and
         * the low 16 bits of [seq].
         */
        fun put(buf: ByteBuffer, head: Int, r: Rect, wave: Int, seq: Int) {
            // The slot index is head mod 256 even when the head has wrapped negative, because `and
            // 0xFF` keeps the low byte. For example, head 257 uses slot 1 at offset 16 + 12 = 28.
            val o = OFF_SLOTS + (head and 0xFF) * SLOT_BYTES
            buf.putShort(o, r.left.coerceIn(0, 0xFFFF).toShort())
            buf.putShort(o + 2, r.top.coerceIn(0, 0xFFFF).toShort())
            // Width and height are never written as zero.
            buf.putShort(o + 4, r.width().coerceIn(1, 0xFFFF).toShort())
            buf.putShort(o + 6, r.height().coerceIn(1, 0xFFFF).toShort())
            buf.put(o + 8, wave.toByte())
            buf.put(o + 9, 0)
            buf.putShort(o + 10, seq.toShort())
        }

        /**
         * Maps a rectangle in screen coordinates under the reported rotation
         * into panel coordinates.
         */
        fun toPanel(r: Rect, rotation: Int, panelW: Int, panelH: Int): Rect = when (rotation) {
            // A quarter turn swaps the axes. With panelW 600, screen (10,20)-(50,80) becomes
            // (520,10)-(580,50), so the 40x60 box becomes 60x40.
            Surface.ROTATION_90 -> Rect(panelW - r.bottom, r.left, panelW - r.top, r.right)
            Surface.ROTATION_180 -> Rect(panelW - r.right, panelH - r.bottom, panelW - r.left, panelH - r.top)
            Surface.ROTATION_270 -> Rect(r.top, panelH - r.right, r.bottom, panelH - r.left)
            else -> Rect(r)
        }
    }
}
