package com.dorlarex.clock

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorlarex.clock.engine.Clocks
import com.dorlarex.clock.engine.RingService
import com.dorlarex.clock.model.Store
import com.dorlarex.clock.ui.MainActivity
import com.dorlarex.clock.ui.Panel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/**
 * What every test shares: a fresh store for each test (the process-wide state is reset), the app
 * started as the launcher starts it, and ways to find and tap what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val store: Store get() = Store.get(app)
    val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun freshProcess() {
        Store.reset()
        RingService.forgetForTest()
        Clocks.fake = null
        Panel.sink = null
    }

    @After fun endProcess() {
        Store.reset()
        RingService.forgetForTest()
        Clocks.fake = null
        Panel.sink = null
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts MainActivity as the launcher (or a notification, with [tab]) does. */
    fun launch(tab: Int? = null): ActivityController<MainActivity> {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name)
        if (tab != null) intent.putExtra("tab", tab)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /** The shown text views whose text is [text]. */
    fun shown(root: View, text: String): List<TextView> =
        all(root).filterIsInstance<TextView>().filter { it.isShown && it.text.toString() == text }

    fun shows(root: View, text: String) = shown(root, text).isNotEmpty()

    fun shownTexts(root: View): List<String> =
        all(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** Taps the shown view with [text]: the nearest clickable view around it takes the tap. */
    fun tap(root: View, text: String) {
        var v: View = shown(root, text).firstOrNull() ?: error("no \"$text\" among ${shownTexts(root)}")
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        idle()
    }

    fun tapDescribed(root: View, description: String) {
        val v = all(root).first { it.isShown && it.contentDescription?.toString() == description }
        v.performClick()
        idle()
    }

    /** The AlarmManager entries armed for the broadcast [action]. */
    fun armed(action: String): List<ShadowAlarmManager.ScheduledAlarm> =
        alarmManager.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }
}
