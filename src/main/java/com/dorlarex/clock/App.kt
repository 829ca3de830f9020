package com.dorlarex.clock

import android.app.Application
import com.dorlarex.clock.engine.Notifier

/** The process start: the launcher icon refresh and the notification channels. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        IconTheme.install(this)
        Notifier.channels(this)
    }
}
