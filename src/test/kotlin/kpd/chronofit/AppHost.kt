/*
 * Boots the app the way Android would, so subclasses can test it through real screens and
 * services. Robolectric builds the App from the manifest before each test. startMain then creates
 * TimerService from the intent that App queued, and after that MainActivity. idle moves the paused
 * main looper forward, and the static state shared across one JVM is wiped after every test.
 */
package kpd.chronofit

import android.content.Intent
import android.media.Ringtone
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.beltavel.core.Timer
import app.beltavel.core.TimerService
import app.prefs.PreferenceStore
import kpd.chronofit.activity.MainActivity
import kpd.chronofit.app.App
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Does the Android host's part of starting the app: the Application comes from the manifest, the
 * service from the intent the app asked for, the main screen from the launcher. The statics that
 * one process keeps are cleared after each test, so the next one starts as a new process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppHost.DeviceRingtone::class])
abstract class AppHost {
    val app: App
        get() = RuntimeEnvironment.getApplication() as App

    @After
    fun clearProcess() {
        // Setting these static instance fields to null by reflection makes both singletons get
        // built again from the next test's Application; if either field is renamed,
        // getDeclaredField throws.
        for ((type, name) in listOf(PreferenceStore::class.java to "prefs", LocalBroadcastManager::class.java to "mInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // Timer.control is one shared object, so its state, log and tick times go back to their
        // start as well.
        Timer.control.reset()
        Timer.control.logList.clear()
        Timer.control.lastTick = 0
        Timer.control.alertStart = 0
    }

    /** Creates TimerService from the intent the app asked for, as the host does. */
    fun startService() {
        // This pops the oldest service intent the App queued, so a second call in the same test
        // gets a later intent or none.
        val intent: Intent = shadowOf(app).nextStartedService
        Robolectric.buildService(TimerService::class.java, intent).create().startCommand(0, 1)
    }

    fun startMain(): ActivityController<MainActivity> {
        startService()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Advances Robolectric's main-looper clock by millis and runs every task that falls due;
     * idle(0) runs only the tasks that are already due.
     */
    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The device's ringtone player: it opens any ringtone and tells whether it plays. */
    @Implements(Ringtone::class)
    class DeviceRingtone {
        private var playing = false

        // Reporting a player lets Ringtone accept play; play, stop and isPlaying only set and read
        // the flag.
        @Implementation
        fun createLocalMediaPlayer() = true

        @Implementation
        fun play() { playing = true }

        @Implementation
        fun stop() { playing = false }

        @Implementation
        fun isPlaying() = playing
    }
}
