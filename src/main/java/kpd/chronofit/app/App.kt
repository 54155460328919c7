/*
 * Holds the preference store and process-wide settings in its companion object: the cached step,
 * the selected ringtone, the vibrator and the flags that enable them. When the process starts, it
 * sets up crash reporting and takes a partial wake lock for at most 30 minutes. It then loads the
 * ringtone and vibrator, starts the timer service in the foreground and fills the step cache.
 * Other code reads the companion state through its getters, so the load methods must run before
 * playRingtone or vibrate can do anything.
 */
package kpd.chronofit.app

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import kpd.chronofit.R
import app.beltavel.core.TimerService
import app.prefs.PreferenceStore

class App : Application() {
    private var prefs: PreferenceStore? = null

    val stylingColor: Int
        get() {
            return getPrefs().getInt("pref_styling_color", ContextCompat.getColor(this, R.color.textColorHighlight))
        }

    var step: Int
        get() {
            // Storage is read only while the cache is null; with no stored value the first read
            // yields 60 and caches it, and later reads return the cache until the setter replaces
            // it.
            return Companion.cachedStep ?: getPrefs().getInt("pref_step", 60).also { Companion.cachedStep = it }
        }
        set(step) {
            getPrefs().putInt("pref_step", step)
            Companion.cachedStep = step
        }

    fun setRingtoneUri(value: String) {
        getPrefs().putString("pref_ringtone", value)
    }

    val fontSize: Int
        get() {
            return if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Each orientation has its own stored size, with 0 when none is set.
                getPrefs().getInt("styling_fontsize_port", 0)
            } else {
                getPrefs().getInt("styling_fontsize_land", 0)
            }
        }

    fun getRingtoneUri(): String {
        // With no stored choice, this falls back to the system default ringtone URI.
        return getPrefs().getString("pref_ringtone", Settings.System.DEFAULT_RINGTONE_URI.toString())
    }

    fun getPrefs(): PreferenceStore {
        // The store is created on first use and reused for all later reads and writes.
        if (prefs == null) {
            prefs = PreferenceStore(applicationContext)
        }
        return prefs as PreferenceStore
    }

    fun reloadRingtone() {
        // The old ringtone is stopped before it is replaced, because once its reference is
        // overwritten it can no longer be stopped.
        Companion.ringtone?.stop()
        Companion.ringtone = RingtoneManager.getRingtone(applicationContext, Uri.parse(getRingtoneUri()))
        Companion.ringtoneEnabled = getPrefs().getBoolean("pref_is_ringtone", true)
    }

    fun startTimerService() {
        val intent: Intent = Intent(this, TimerService::class.java)
        intent.action = "kpd.chronofit.core.TimerService.startForeground"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, a foreground service start must be followed by startForeground in
            // the service, which TimerService does for this action.
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    fun loadShowMseconds() {
        Companion.showMseconds = getPrefs().getBoolean("styling_show_mseconds", true)
    }

    fun loadVibrator() {
        Companion.vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?
        Companion.vibrateEnabled = getPrefs().getBoolean("pref_is_vibrate", true)
    }

    override fun onCreate() {
        super.onCreate()

        Fabric.with(this, Crashlytics())

        val powerManager: PowerManager = getSystemService(POWER_SERVICE) as PowerManager
        val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
        @Suppress("DEPRECATION")
        wakeLock.acquire(30*60*1000L /*30 minutes*/)

        reloadRingtone()
        loadVibrator()
        startTimerService()
        // This assignment goes through the setter, so the stored value is written back and
        // cachedStep is filled before anyone reads step.
        step = getPrefs().getInt("pref_step", 60)
    }

    companion object {
        private val TAG = App::class.java.simpleName

        var cachedStep: Int? = null
            private set
        private var ringtone: Ringtone? = null
        private var vibrator: Vibrator? = null
        private var ringtoneEnabled: Boolean = true
        private var vibrateEnabled: Boolean = true
        var showMseconds: Boolean = true
            private set

        fun getRingtone(): Ringtone? {
            return ringtone
        }

        fun isRingtoneEnabled(): Boolean {
            return ringtoneEnabled
        }

        fun isVibrateEnabled(): Boolean {
            return vibrateEnabled
        }

        fun isMsecondsShown(): Boolean {
            return showMseconds
        }

        fun playRingtone() {
            if (isRingtoneEnabled()) {
                getRingtone()?.play()
                // Stops the ringtone again after five seconds
                val handler: Handler = Handler()
                val delay: Long = 5000L
                // The stop is posted to the looper of the thread that created the Handler, so this
                // must be called from a thread with a looper, such as the main thread.
                handler.postDelayed({
                    stopRingtone()
                }, delay)
            }
        }

        fun stopRingtone() {
            getRingtone()?.stop()
        }

        fun vibrate() {
            if (isVibrateEnabled()) {
                val vibr: Vibrator? = vibrator
                if (vibr != null) {
                    @Suppress("DEPRECATION")
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // A 2000 ms pulse at amplitude 10 on the 1 to 255 scale; older
                            // versions accept only the duration.
                            val vibration: VibrationEffect = VibrationEffect.createOneShot(2000L, 10)
                            vibr.vibrate(vibration)
                        } else {
                            vibr.vibrate(2000L)
                        }
                    }
                    catch(e: Exception) {
                        // Exceptions from the vibrator are logged here and not passed on to the
                        // caller.
                        Log.e("initChronometerHandler", "Invalid vibrate", e)
                    }
                }
            }
        }
    }
}
