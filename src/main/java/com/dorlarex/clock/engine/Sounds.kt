package com.dorlarex.clock.engine

import android.content.Context
import android.media.RingtoneManager
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * The alarm sounds on the device's image. A stored sound is a file path; "" means the device's
 * own alarm sound, and a chosen file that is gone falls back to it.
 */
object Sounds {
    data class Sound(val path: String, val title: String)

    /** The image's alarm sound folder; tests point it at a folder of their own. */
    internal var folder = File(Environment.getRootDirectory(), "media/audio/alarms")

    /** Every alarm sound in the folder, by title. */
    fun all(): List<Sound> =
        (folder.listFiles() ?: emptyArray()).filter { it.isFile }.map(::sound).sortedBy { it.title.lowercase() }

    /**
     * The sound the device's alarm setting names, when it can be read as a file; otherwise the
     * first sound of the folder, or null on an image without any.
     */
    fun deviceDefault(ctx: Context): Sound? {
        val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM)
        val set = uri?.let { u ->
            runCatching {
                ctx.contentResolver.query(u, arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE),
                    null, null, null)?.use { c -> if (c.moveToFirst()) Sound(c.getString(0), c.getString(1)) else null }
            }.getOrNull()
        }
        return set?.takeIf { File(it.path).isFile } ?: all().firstOrNull()
    }

    /** The sound to play for [path], or null when there is none at all. */
    fun resolve(ctx: Context, path: String): Sound? =
        File(path).takeIf { path.isNotEmpty() && it.isFile }?.let(::sound) ?: deviceDefault(ctx)

    /** The text a sound row shows. */
    fun label(ctx: Context, path: String): String =
        File(path).takeIf { path.isNotEmpty() && it.isFile }?.let { sound(it).title } ?: "Device sound"

    /** "Morning_Glory.ogg" reads "Morning Glory". */
    private fun sound(f: File) = Sound(f.path, f.nameWithoutExtension.replace('_', ' '))
}
