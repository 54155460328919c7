/*
 * Runs an unbound service that drives the timer in Timer.control and shows its state in one
 * ongoing notification. Commands arrive as local broadcasts on the RESULT action. The MESSAGE
 * extra is one of click, finish, next, pause or start, and each maps to a call on Timer.control.
 * While the timer runs, a main-thread loop calls tick every 100 ms; each tick advances the timer,
 * broadcasts "tick" and rebuilds the notification. Intents with the startForeground or
 * stopForeground action move the service into and out of the foreground.
 */
package app.beltavel.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import kpd.chronofit.R
import kpd.chronofit.activity.MainActivity

class TimerService : Service() {
    private var localBroadcastManager: LocalBroadcastManager? = null
    private var receiver: BroadcastReceiver? = null
    private var contentIntent: PendingIntent? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    private var notificationManager: NotificationManager? = null
    /**
     * startForeground and every notify use the same id, so each tick replaces the foreground
     * notification instead of adding a new one; the channel id is this number as text, "102".
     */
    private val notificationId: Int = 102
    private val channelId: String = notificationId.toString()

    /**
     * The manager is created once, and on O and later the channel is registered on the first call.
     */
    private fun getNotificationManager(context: Context): NotificationManager? {
        // Channel setup sits inside this null check, so it runs only once per service instance; a
        // channel already registered under the same id is fetched and passed back to
        // createNotificationChannel rather than built anew.
        if (notificationManager == null) {
            notificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name: String = context.getString(R.string.app_name)
                val importance: Int = NotificationManager.IMPORTANCE_LOW
                var notificationChannel: NotificationChannel? = notificationManager?.getNotificationChannel(channelId)
                if (notificationChannel == null) {
                    notificationChannel = NotificationChannel(channelId, name, importance)
                }
                notificationChannel?.setShowBadge(false)
                if (notificationChannel != null) {
                    notificationManager?.createNotificationChannel(notificationChannel)
                }
            }
        }
        return notificationManager
    }

    /**
     * Returning null means clients cannot bind, so the service is driven only through start
     * intents and local broadcasts.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Handles "click": the 100 ms loop starts only when the timer is stopped, so a click while
     * running does not start a second loop; it then begins a repetition and silences any ringtone
     * still playing.
     */
    private fun startRep() {
        if (!Timer.control.isRunning()) {
            Timer.control.setRunning(true)
            startTicking()
        }
        Timer.control.startRep()
        Timer.control.getRingtone()?.stop()
    }

    override fun onCreate() {
        super.onCreate()

        Log.e(TAG, "onCreate()")

        localBroadcastManager = LocalBroadcastManager.getInstance(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Other values, including the "tick" this service broadcasts to the same action,
                // match no branch and are ignored.
                intent?.getStringExtra("kpd.chronofit.core.TimerService.MESSAGE")?.also {
                    when(it) { // click, finish, next, pause, start
                        "click" -> startRep()
                        "finish" -> finishTimer()
                        "next" -> skipNext()
                        "pause" -> disableTimer()
                        "start" -> enableTimer()
                    }
                }
            }
        }
        localBroadcastManager?.registerReceiver(receiver as BroadcastReceiver, IntentFilter("kpd.chronofit.core.TimerService.RESULT"))

        // One immediate tick posts the notification as soon as the service is created, before any
        // start command arrives.
        tick()
    }

    override fun onStartCommand(paramIntent: Intent?, flags: Int, startId: Int): Int {
        Log.e(TAG, "TimerService.onStartCommand")

        // A null intent, which the system passes when it restarts a START_STICKY service, matches
        // neither action and only returns.
        if(paramIntent?.action == "kpd.chronofit.core.TimerService.startForeground") {
            Log.e(TAG, "startForeground")

            contentIntent = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder = NotificationCompat.Builder(this, channelId)
            // This first foreground notification carries nothing but its channel; the next tick
            // overwrites it under the same id.
            val notification: Notification = notificationBuilder!!.build()
            startForeground(notificationId, notification)
        } else if(paramIntent?.action == "kpd.chronofit.core.TimerService.stopForeground") {
            Log.e(TAG, "stopForeground")
            // Passing true also removes the ongoing notification before the service stops itself.
            stopForeground(true)
            stopSelf()
        }

        return START_STICKY
    }

    private fun broadcastMessage(data: String) {
        val intent: Intent = Intent("kpd.chronofit.core.TimerService.RESULT")
        intent.putExtra("kpd.chronofit.core.TimerService.MESSAGE", data)
        localBroadcastManager?.sendBroadcast(intent)
    }

    private fun showNotification(content: String, subtext: String, context: Context) {
        // A fresh builder is made on each call, so no text from an earlier tick carries over;
        // contentIntent stays null until a startForeground intent arrives, so the notification has
        // no tap action until then.
        notificationBuilder = NotificationCompat.Builder(context, channelId)
        notificationBuilder!!.setContentText(content)
        notificationBuilder!!.setSmallIcon(R.mipmap.ic_launcher)
        notificationBuilder!!.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
        notificationBuilder!!.setOngoing(true)
        notificationBuilder!!.setContentIntent(contentIntent)
        notificationBuilder!!.setSubText(subtext)

        val notification = notificationBuilder!!.build()
        getNotificationManager(context)?.notify(notificationId, notification)
    }

    private fun finishTimer() {
        Timer.control.reset()
    }

    private fun startTicking() {
        val handler = Handler()
        handler.post(object: Runnable {
            // The runnable reposts itself only while the timer is running; after setRunning(false)
            // it runs one last tick and then stops.
            override fun run() {
                tick()

                if(Timer.control.isRunning()) {
                    handler.postDelayed(this, 100)
                }
            }
        })
        Timer.control.getRingtone()?.stop()
    }

    private fun skipNext() {
        Timer.control.nextSet()
    }

    private fun disableTimer() {
        Timer.control.setRunning(false)
    }

    private fun enableTimer() {
        Timer.control.setRunning(true)

        startTicking()
    }

    private fun tick() {
        Timer.control.tick()
        broadcastMessage("tick")

        val time = Timer.control.formatTime(Timer.control.getMsecondsRep(), true)
        val fullTime = Timer.control.formatTime(Timer.control.getMsecondsFull(), false)
        val setTime = Timer.control.formatTime(Timer.control.getMsecondsSet(), false)

        // The three times appear in the order repetition, full, set, separated by " | ".
        val label = "$time | $fullTime | $setTime"
        val subLabel = "${getString(R.string.content_set)} ${Timer.control.getSetText()} | ${getString(R.string.content_total)}${Timer.control.getCounterText()}"
        showNotification(label, subLabel, this)
    }

    companion object {
        private val TAG = TimerService::class.java.simpleName
    }
}
