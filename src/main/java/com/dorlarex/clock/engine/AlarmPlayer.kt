package com.dorlarex.clock.engine

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

/**
 * Plays the alarm sound on the alarm stream, optionally with a gradual volume ramp, and falls back
 * to a repeating tone when the sound cannot be played.
 */
class AlarmPlayer(private val ctx: Context) {

    companion object {
        const val RAMP_MS = 30_000L
        private const val RAMP_STEP_MS = 1_000L

        /** Quadratic ramp from 0.1 at the start to 1.0 at RAMP_MS. */
        fun rampVolume(elapsedMs: Long): Float {
            // Example: 15 s gives f = 0.5 and volume 0.1 + 0.9 × 0.25 = 0.325. At 30 s and later
            // the volume is 1.0. A negative elapsed time, after the wall clock moved back, clamps
            // to 0.1.
            val f = (elapsedMs.toFloat() / RAMP_MS).coerceIn(0f, 1f)
            return 0.1f + 0.9f * f * f
        }
    }

    private val main = Handler(Looper.getMainLooper())
    private val audio = ctx.getSystemService(AudioManager::class.java)
    private val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    private var player: MediaPlayer? = null
    private var tone: ToneGenerator? = null
    private var gradual = false
    private var rampStart = 0L
    private var focus: AudioFocusRequest? = null

    val playing: Boolean get() = player != null || tone != null

    /**
     * Starts the sound. [loop] true keeps looping (a ringing alarm); false plays it once and then
     * calls [onDone].
     */
    fun start(path: String, gradual: Boolean, loop: Boolean = true, onDone: (() -> Unit)? = null) {
        // A restart first releases the previous player, tone and audio focus.
        stop()
        this.gradual = gradual
        // The focus listener is empty, so losing focus never pauses or lowers the alarm.
        val rq = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs).setOnAudioFocusChangeListener { }.build()
        audio?.requestAudioFocus(rq)
        focus = rq
        val sound = Sounds.resolve(ctx, path)
        var created: MediaPlayer? = null
        var mp: MediaPlayer? = null
        try {
            mp = MediaPlayer()
            mp.setAudioAttributes(attrs)
            // A partial wake lock keeps the CPU running while the sound plays with the screen off.
            mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK)
            // With no sound available the error() throws inside the try, so it is handled like a
            // file that cannot be prepared.
            mp.setDataSource(sound?.path ?: error("no alarm sounds on this image"))
            mp.isLooping = loop
            mp.prepare()
            created = mp
        } catch (_: Exception) {
            // A player that could not be prepared is released at once.
            mp?.release()
        }
        if (created == null) {
            // The tone only stands in for a looping sound; a one-shot that cannot play finishes at once.
            if (loop) startTone() else { stop(); onDone?.invoke() }
            return
        }
        player = created
        // Both listeners post to the main thread.
        created.setOnErrorListener { _, _, _ ->
            main.post {
                // Only fall back when this player is still the current one; a later start() has replaced it.
                if (player === created) {
                    release()
                    if (loop) startTone() else { stop(); onDone?.invoke() }   // broken source falls back to the tone
                }
            }
            true   // consumed: no completion follows an error
        }
        // A one-shot stops itself the moment it finishes.
        if (!loop) created.setOnCompletionListener {
            main.post { if (player === created) { stop(); onDone?.invoke() } }
        }
        // The ramp start is set before the first applyVolume, so a gradual alarm begins at 0.1.
        rampStart = System.currentTimeMillis()
        applyVolume()
        created.start()
        if (gradual) main.postDelayed(ramp, RAMP_STEP_MS)
    }

    private fun applyVolume() {
        val v = if (!gradual) 1f
        else rampVolume(System.currentTimeMillis() - rampStart)
        try { player?.setVolume(v, v) } catch (_: Exception) {}
    }

    private fun startTone() {
        // 100 is the maximum ToneGenerator volume. If construction fails, tone stays null and beep
        // returns at once, leaving silence.
        tone = try { ToneGenerator(AudioManager.STREAM_ALARM, 100) } catch (_: Exception) { null }
        beep.run()
    }

    private fun release() {
        // stop() can throw in an error state; release() still runs because it sits outside the
        // try.
        player?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        player = null
    }

    /** Raises the volume once per step until the ramp ends. */
    private val ramp: Runnable = object : Runnable {
        override fun run() {
            // After stop() or an error the player is null, which ends the ramp.
            if (player == null) return
            applyVolume()
            // The check follows applyVolume, so one more step runs past RAMP_MS and sets the final
            // volume to 1.0.
            if (System.currentTimeMillis() - rampStart < RAMP_MS) main.postDelayed(this, RAMP_STEP_MS)
        }
    }

    private val beep: Runnable = object : Runnable {
        override fun run() {
            val t = tone ?: return
            try { t.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1500) } catch (_: Exception) {}
            // A 1500 ms tone every 2500 ms leaves a gap of about 1 s between beeps.
            main.postDelayed(this, 2500)
        }
    }

    /**
     * Every part checks for null, so stop() can be called again with nothing playing.
     */
    fun stop() {
        main.removeCallbacks(ramp)
        main.removeCallbacks(beep)
        release()
        tone?.let { try { it.stopTone() } catch (_: Exception) {}; it.release() }
        tone = null
        focus?.let { audio?.abandonAudioFocusRequest(it) }
        focus = null
    }
}
