/*
 * Shows the running timer and a newest-first log of recorded sets and reps, and talks to the timer
 * service through local broadcasts. Each button sends a command string on the RESULT action, and a
 * receiver on that same action refreshes the time views when a "tick" message arrives. Display
 * values and log entries are read straight from the shared Timer.control object. onCreate applies
 * the theme color and registers the receiver. onStart either restarts the activity, if the styling
 * color has changed, or rebuilds the UI and rewires the buttons. onDestroy unregisters the
 * receiver and stops the service.
 */
package kpd.chronofit.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import kpd.chronofit.R
import kpd.chronofit.app.App
import app.beltavel.core.LogItem
import app.beltavel.core.Timer
import app.beltavel.core.TimerService
import ui.log.LogAdapter
import ui.preference.StepPreferenceDialog
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {
    /**
     * Styling color captured in onCreate. onStart compares it with the app's current color to
     * decide whether the activity must be recreated for a new color to take effect.
     */
    private var themeColor = 0
    /**
     * Stays null until setupReceiver runs, so any sendMessage call before that is a silent no-op
     * through the safe call.
     */
    private var broadcastManager: LocalBroadcastManager? = null
    private var receiver: BroadcastReceiver? = null

    /**
     * Created in updateUi on every onStart. The click handlers use safe calls, so they insert
     * nothing while it is null.
     */
    private var logAdapter: LogAdapter? = null

    @Suppress("kotlin:S1192")
    private fun sendMessage(msg: String) {
        // Uses the same action the receiver listens on, so this activity also receives its own
        // commands; only "tick" is acted on.
        val broadcastIntent = Intent("kpd.chronofit.core.TimerService.RESULT")
        broadcastIntent.putExtra("kpd.chronofit.core.TimerService.MESSAGE", msg)
        broadcastManager?.sendBroadcast(broadcastIntent)
    }

    @Suppress("kotlin:S1192")
    private fun setupButtons() {
        // The icon shows the action the next tap will take. If the timer is running it switches to
        // play and sends "pause"; otherwise it switches to pause and sends "start". The choice is
        // made from isRunning before the service handles the message.
        findViewById<ImageButton>(R.id.clock_play_btn).setOnClickListener {
            val msg: String
            if (Timer.control.isRunning) {
                findViewById<ImageButton>(R.id.clock_play_btn).setImageResource(R.drawable.ic_play_arrow_24dp)
                msg = "pause"
            } else {
                findViewById<ImageButton>(R.id.clock_play_btn).setImageResource(R.drawable.ic_pause_24dp)
                msg = "start"
            }
            sendMessage(msg)
        }
        // Clears the log through the adapter and resets Timer.control directly, so the views
        // refresh at once without waiting for a tick.
        findViewById<ImageButton>(R.id.clock_clean_btn).setOnClickListener {
            findViewById<ImageButton>(R.id.clock_play_btn).setImageResource(R.drawable.ic_play_arrow_24dp)
            sendMessage("finish")
            logAdapter?.clear()
            Timer.control.reset()
            updateTimeViews()
        }
        findViewById<ImageButton>(R.id.clock_next_set_btn).setOnClickListener {
            Timer.control.let {
                // Nothing is logged when the current rep has no elapsed time. For example,
                // currentSet 2 gives the name "<set label> 3". Entries go in at index 0, so the
                // newest is always the first row, the only one LogAdapter lets the user delete.
                if (it.msecondsRep > 0) {
                    val name = "${getString(R.string.content_set)} ${it.currentSet + 1}"
                    val item = LogItem(
                        name,
                        it.counter,
                        it.currentSet,
                        it.counterInSet,
                        it.msecondsSet,
                        it.msecondsFull,
                    )
                    logAdapter?.insert(item, 0)
                }
            }
            // "next" is sent even when no entry was logged, and any playing ringtone is stopped
            // afterwards.
            sendMessage("next")
            updateTimeViews()
            Timer.control.getRingtone()?.stop()
        }
        findViewById<TextView>(R.id.time_view).setOnClickListener {
            Timer.control.let {
                // Example: counter 4, currentSet 2 and counterInSet 0 give "5 . <set label> 2/1
                // <reps label>: <rep time>".
                if (it.msecondsRep > 0) {
                    // Format: "<counter+1> . <set label> <currentSet>/<counterInSet+1>  <reps label>:
                    // <rep time>".
                    val name = "${it.counter + 1} . " +
                            "${getString(R.string.content_set)} ${it.currentSet}/${it.counterInSet + 1}  " +
                            "${getString(R.string.content_reps)}: ${it.formatTime(it.msecondsRep, true)}"

                    val item = LogItem(
                        name,
                        it.counter,
                        it.currentSet,
                        it.counterInSet,
                        it.msecondsSet,
                        it.msecondsFull,
                    )
                    logAdapter?.insert(item, 0)
                }
            }
            sendMessage("click")
            // The icon is set to pause whatever the previous state was, since a tap on the time
            // view sends "click" rather than "start" or "pause".
            findViewById<ImageButton>(R.id.clock_play_btn).setImageResource(R.drawable.ic_pause_24dp)
            updateTimeViews()
        }
    }

    private fun setupReceiver() {
        // The registration here is undone in onDestroy; without that, the receiver would outlive
        // the activity.
        broadcastManager = LocalBroadcastManager.getInstance(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent != null) {
                    // Every other message is ignored, including "start", "pause", "next" and the
                    // others that this activity sends itself.
                    when (intent.getStringExtra("kpd.chronofit.core.TimerService.MESSAGE")) {
                        "tick" -> {
                            updateTimeViews()
                        }
                    }
                }
            }
        }
        broadcastManager?.registerReceiver(receiver as BroadcastReceiver, IntentFilter("kpd.chronofit.core.TimerService.RESULT"))
    }

    private fun updateUi() {
        app.fontSize.let {
            // A font size of 0 or less keeps the size set in the layout.
            if (it > 0) {
                val tv = findViewById<TextView>(R.id.time_view)
                tv.textSize = app.fontSize.toFloat()
            }
        }
        // This format text is only a placeholder. updateTimeViews overwrites it at the end of this
        // method.
        if (App.isMsecondsShown()) {
            findViewById<TextView>(R.id.time_view).setText(R.string.timer_format_full)
        } else {
            findViewById<TextView>(R.id.time_view).setText(R.string.timer_format_short)

        }

        if (Timer.control.isRunning) {
            findViewById<ImageButton>(R.id.clock_play_btn).setImageResource(R.drawable.ic_pause_24dp)
        } else {
            findViewById<ImageButton>(R.id.clock_play_btn).setImageResource(R.drawable.ic_play_arrow_24dp)
        }

        // The adapter wraps Timer.control.logList itself, so inserts and clears through the
        // adapter change the shared list, and the log survives the activity being recreated.
        logAdapter = LogAdapter(
            this,
            R.layout.log_list_item,
            Timer.control.logList,
        )

        findViewById<ListView>(R.id.log_view).adapter = logAdapter
        updateTimeViews()
    }

    private fun applyThemeColor() {
        findViewById<TextView>(R.id.time_view).setTextColor(app.stylingColor)
        val playButton = findViewById<ImageButton>(R.id.clock_play_btn)
        // Each button background must be a GradientDrawable; any other drawable makes this cast
        // throw during onCreate.
        val playBackground = playButton.background as GradientDrawable
        playBackground.setColor(app.stylingColor)
        val backForward = findViewById<ImageButton>(R.id.clock_next_set_btn)
        val forwardBackground = backForward.background as GradientDrawable
        forwardBackground.setColor(app.stylingColor)
        val cleanButton = findViewById<ImageButton>(R.id.clock_clean_btn)
        val cleanBackground = cleanButton.background as GradientDrawable
        cleanBackground.setColor(app.stylingColor)
    }

    @SuppressLint("SetTextI18n")
    fun updateTimeViews() {
        // The main view shows the current rep time, with milliseconds only when the app setting
        // asks for them.
        findViewById<TextView>(R.id.time_view).text =
            if (App.isMsecondsShown()) {
                Timer.control.formatTime(Timer.control.msecondsRep, true)
            } else {
                Timer.control.formatTime(Timer.control.msecondsRep, false)
            }

        findViewById<TextView>(R.id.time_view_full).text =
            Timer.control.formatTime(Timer.control.msecondsSet, false)

        findViewById<TextView>(R.id.time_view_set).text =
            Timer.control.formatTime(Timer.control.msecondsFull, false)

        findViewById<TextView>(R.id.count_view_set).text = Timer.control.getSetText()
        findViewById<TextView>(R.id.count_view).text = Timer.control.getCounterText()
    }

    /**
     * Requires the application object to be an App; the cast throws otherwise.
     */
    val app: App
        get() = (applicationContext as App)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate so onStart has a baseline to compare against.
        themeColor = app.stylingColor
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        applyThemeColor()
        setupReceiver()

        val adRequest = AdRequest.Builder().build()
        findViewById<AdView>(R.id.adView).loadAd(adRequest)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onDestroy() {
        Log.e(TAG, "MainActivity.onDestroy()")
        super.onDestroy()
        // stopService stops the service whichever action is set on the intent.
        receiver?.let { broadcastManager?.unregisterReceiver(it) }
        val stopIntent = Intent(this, TimerService::class.java)
        stopIntent.action = "kpd.chronofit.core.TimerService.stopForeground"
        stopService(stopIntent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any menu selection silences a ringing alarm first.
        Timer.control.getRingtone()?.stop()
        when (item.itemId) {
            R.id.menu_main_settings -> {
                val settingsIntent = Intent(this, SettingsActivity::class.java)
                this.startActivity(settingsIntent)
                return true
            }

            R.id.menu_main_exit -> {
                sendMessage("finish")
                // Sends "finish" to the service, closes every activity in the task and then ends
                // the process.
                ActivityCompat.finishAffinity(this)
                // exitProcess never returns, so this branch needs no Boolean return.
                finish()
                exitProcess(0)
            }

            R.id.menu_sound_step -> {
                val stepDialog = StepPreferenceDialog()
                stepDialog.show(supportFragmentManager, "sound_step")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        Log.e(TAG, "MainActivity.onResume()")
        super.onResume()
        // Reloads settings that SettingsActivity may have changed, so they apply when the user
        // returns here.
        app.reloadRingtone()
        app.loadVibrator()
        app.loadShowMseconds()
        updateTimeViews()
    }

    override fun onStart() {
        super.onStart()
        // The theme color is applied only in onCreate, so a changed color needs a fresh instance.
        // Otherwise the UI and the listeners are rebuilt on every start.
        if (themeColor != app.stylingColor) { //recreate activity
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        } else {
            updateUi()
            setupButtons()
        }
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }
}
