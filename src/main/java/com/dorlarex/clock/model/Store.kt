package com.dorlarex.clock.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Process-wide store of the clock's state: alarms, timer, stopwatch, cities, settings and the
 * ringing alarm. Everything persists in a single small JSON file, in device-protected storage where
 * available, and observers are told of every change on the main thread.
 */
class Store private constructor(private val file: AtomicFile) {
    private var nextId = 1L
    var alarms: List<Alarm> = emptyList()
        private set

    // Backing fields, so that load() can fill them without saving.
    private var _timer: TimerState = TimerState()
    private var _stopwatch: StopwatchState = StopwatchState()
    private var _cities: List<String> = emptyList()
    private var _settings: Settings = Settings()
    private var _ringing: Ringing = Ringing()

    var timer: TimerState
        get() = _timer
        /**
         * These setters share the store's lock with put, remove and newAlarm, so saves never
         * interleave and each one writes a whole snapshot.
         */
        @Synchronized set(t) { _timer = t; save() }
    var stopwatch: StopwatchState
        get() = _stopwatch
        @Synchronized set(s) { _stopwatch = s; save() }
    /** Saved cities; duplicates are dropped when set. */
    var cities: List<String>
        get() = _cities
        @Synchronized set(c) { _cities = c.distinct(); save() }
    var settings: Settings
        get() = _settings
        @Synchronized set(s) { _settings = s; save() }
    var ringing: Ringing
        get() = _ringing
        @Synchronized set(r) { _ringing = r; save() }

    /** Called on the main thread after every save. */
    private val listeners = mutableListOf<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    fun observe(l: () -> Unit) = synchronized(listeners) { listeners += l }
    fun forget(l: () -> Unit) = synchronized(listeners) { listeners -= l }

    /** The alarm with [id], or null if there is none. */
    fun alarm(id: Long): Alarm? = alarms.firstOrNull { it.id == id }

    /**
     * save() persists the advanced nextId, so this id is never handed out again, even if the alarm
     * is not passed to put.
     */
    @Synchronized fun newAlarm(hour: Int, minute: Int): Alarm {
        val a = Alarm(
            id = nextId++, hour = hour, minute = minute,
            sound = settings.defaultSound
        )
        save(); return a
    }
    /** Replace-or-insert by id. Advances the newAlarm id past any id we've seen, so a caller that
     * passes its own ids cannot collide with the Store's autogeneration. */
    @Synchronized fun put(a: Alarm) {
        // A replaced alarm keeps its position in the list; a new one goes to the end.
        alarms = if (alarms.any { it.id == a.id }) alarms.map { if (it.id == a.id) a else it }
                 else alarms + a
        if (a.id >= nextId) nextId = a.id + 1
        save()
    }
    @Synchronized fun remove(id: Long) { alarms = alarms.filter { it.id != id }; save() }

    /** Persists synchronously, then notifies the listeners on the main thread. */
    private fun save() {
        val json = JSONObject()
            .put("version", 2).put("nextId", nextId)
            .put("alarms", JSONArray(alarms.map { it.toJson() }))
            .put("timer", timer.toJson())
            .put("stopwatch", stopwatch.toJson())
            .put("cities", JSONArray(cities))
            .put("settings", settings.toJson())
            .put("ringing", ringing.toJson())
        var out: FileOutputStream? = null
        try {
            out = file.startWrite()
            out.write(json.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(out)
        } catch (e: Exception) {
            // failWrite drops the partial write, so the last finished file stays readable.
            if (out != null) file.failWrite(out)
            Log.e("BookedClock", "could not save the clock state", e)
        }
        // Listeners run from a copy, so one may call observe or forget while being called. They
        // are told even when the write failed, because the state in memory has already changed.
        val snapshot = synchronized(listeners) { listeners.toList() }
        if (snapshot.isNotEmpty()) main.post { snapshot.forEach { it() } }
    }

    private fun load() {
        val j = try { JSONObject(file.readFully().toString(Charsets.UTF_8)) }
                catch (_: Exception) { return } // nothing saved yet (or unreadable): start empty
        alarms = (j.optJSONArray("alarms") ?: JSONArray()).let { arr ->
            (0 until arr.length()).map { Alarm.fromJson(arr.getJSONObject(it)) }
        }
        // nextId never falls below the highest loaded id plus one. For example, a stored nextId of
        // 3 with alarms 1 and 7 gives 8.
        nextId = maxOf(j.optLong("nextId", 1L), (alarms.maxOfOrNull { it.id } ?: 0L) + 1L)
        _timer = TimerState.fromJson(j.optJSONObject("timer"))
        _stopwatch = StopwatchState.fromJson(j.optJSONObject("stopwatch"))
        _cities = (j.optJSONArray("cities") ?: JSONArray()).let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        }
        _settings = Settings.fromJson(j.optJSONObject("settings"))
        _ringing = Ringing.fromJson(j.optJSONObject("ringing"))
    }

    companion object {
        /**
         * This is volatile so that the first check, made without the lock, sees a fully loaded
         * instance.
         */
        @Volatile private var INSTANCE: Store? = null
        fun get(ctx: Context): Store =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Store(AtomicFile(run {
                    // Prefer device-protected storage; fall back to the app context's own.
                    val app = ctx.applicationContext
                    // Device-protected storage can be read before the user first unlocks after
                    // boot.
                    val dir = (app.createDeviceProtectedStorageContext() ?: app).filesDir
                    File(dir, "clock.json")
                })).also { it.load(); INSTANCE = it }
            }

        /** Points the store at [f], loads it and makes it the shared instance; for tests.
         * The file need not exist yet. */
        fun forTest(f: File): Store = Store(AtomicFile(f)).also { it.load(); INSTANCE = it }
        /**
         * The next get() builds a fresh instance and loads it from the file.
         */
        fun reset() { INSTANCE = null }
    }
}
