/*
 * Runs the timer's jobs through taps on the main screen and checks the time and count views, the
 * log, the alert, the notification and the service. Each test gets a freshly started main screen.
 * Every click runs the looper once so posted updates land, and idle moves the clock so Timer
 * counts exactly the time that passed.
 */
package kpd.chronofit

import android.app.NotificationManager
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import app.beltavel.core.Timer
import app.beltavel.core.TimerService
import kpd.chronofit.activity.MainActivity
import kpd.chronofit.app.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Jobs 3 to 9, driven through the main screen, with Timer counting Robolectric's clock. */
@Config(instrumentedPackages = ["app.beltavel.core"])
class TimerJobsTest : AppHost() {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    @Before
    fun startApp() {
        controller = startMain()
        main = controller.get()
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) {
        main.findViewById<View>(id).performClick()
        idle(0)
    }

    /**
     * Reads the resource id the play button's drawable was made from, which tells the play icon
     * from the pause icon.
     */
    private fun playIcon() = shadowOf(main.findViewById<ImageButton>(R.id.clock_play_btn).drawable).createdFromResId

    /** Starts the timer with a tap on the time and logs a rep of two seconds. */
    private fun logARepOfTwoSeconds() {
        click(R.id.time_view)
        idle(2000)
        click(R.id.time_view)
    }

    /**
     * The tests show the order: rep time, then a time that restarts with each set, then the
     * running total, then the set/reps count, then total reps.
     */
    private fun screen() = listOf(R.id.time_view, R.id.time_view_full, R.id.time_view_set, R.id.count_view_set, R.id.count_view).map(::text)

    @Test
    fun playTicksTheTimesAndPauseStopsThem() {
        click(R.id.clock_play_btn)
        assertEquals(R.drawable.ic_pause_24dp, playIcon())
        idle(3000)
        assertEquals(listOf("00:03.0", "00:03", "00:03", "1/0", "0"), screen())
        click(R.id.clock_play_btn)
        assertEquals(R.drawable.ic_play_arrow_24dp, playIcon())
        idle(2000)
        assertEquals("00:03.0", text(R.id.time_view))
    }

    @Test
    fun tapOnTheTimeLogsTheRepAndStartsANewOne() {
        click(R.id.clock_play_btn)
        idle(2000)
        // A tap on the time while running logs the 2-second rep and starts a new one from zero, so
        // a second later the rep reads 00:01.0 while the other two times read 00:03.
        click(R.id.time_view)
        assertEquals("1 . Set 1/1  Reps: 00:02.0", Timer.control.logList[0].name)
        idle(1000)
        assertEquals(listOf("00:01.0", "00:03", "00:03", "1/1", "1"), screen())
    }

    @Test
    fun nextSetLogsTheSetAndStartsTheNext() {
        logARepOfTwoSeconds()
        idle(1000)
        // The rep is logged at 2 s and the set is ended 1 s later. The log gains a Set 2 entry on
        // top, and a second after that the rep reads 2 s, the set 1 s, the total 4 s, with count
        // 2/0.
        click(R.id.clock_next_set_btn)
        assertEquals("Set 2", Timer.control.logList[0].name)
        assertEquals(2, Timer.control.logList.size)
        idle(1000)
        assertEquals(listOf("00:02.0", "00:01", "00:04", "2/0", "1"), screen())
    }

    @Test
    fun cleanResetsTheTimerAndEmptiesTheLog() {
        logARepOfTwoSeconds()
        // Clean also stops the timer: after a second every view still reads zero and the play icon
        // is back.
        click(R.id.clock_clean_btn)
        idle(1000)
        assertEquals(listOf("00:00.0", "00:00", "00:00", "1/0", "0"), screen())
        assertEquals(0, main.findViewById<ListView>(R.id.log_view).adapter.count)
        assertEquals(R.drawable.ic_play_arrow_24dp, playIcon())
    }

    @Test
    fun deleteOnTheNewestRowRestoresItsCounters() {
        logARepOfTwoSeconds()
        idle(1000)
        click(R.id.time_view)
        // The second rep is logged after 1 s and play then pauses, so 200 ms later the new rep
        // still reads zero.
        click(R.id.clock_play_btn)
        idle(200)
        assertEquals(listOf("00:00.0", "00:03", "00:03", "1/2", "2"), screen())
        val list = main.findViewById<ListView>(R.id.log_view)
        shadowOf(list).populateItems()
        // Child 0 is the newest row; deleting it takes the counts back to 1/1 and 1 but leaves the
        // times at 00:03.
        list.getChildAt(0).findViewById<View>(R.id.delete).performClick()
        assertEquals(listOf("00:00.0", "00:03", "00:03", "1/1", "1"), screen())
        assertEquals(listOf("1 . Set 1/1  Reps: 00:02.0"), Timer.control.logList.map { it.name })
    }

    @Test
    fun alertRingsAndVibratesEveryStepAndARepSilencesIt() {
        app.step = 10
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        click(R.id.clock_play_btn)
        // With a 10-second step, nothing vibrates at 9.9 s; by 10.2 s the ringtone plays and the
        // vibrator has run for 2000 ms, and then a new rep stops the ringtone.
        idle(9900)
        assertFalse(vibrator.isVibrating)
        idle(300)
        assertTrue(App.getRingtone()!!.isPlaying)
        assertEquals(2000, vibrator.milliseconds)
        click(R.id.time_view)
        assertFalse(App.getRingtone()!!.isPlaying)
    }

    @Test
    fun notificationShowsTheTimesAndOpensTheMainScreen() {
        click(R.id.clock_play_btn)
        idle(1500)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(102)
        assertEquals("00:01.5 | 00:01 | 00:01", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        assertEquals("Set 1/0 | Total 0", notification.extras.getString(NotificationCompat.EXTRA_SUB_TEXT))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component?.className)
        // Destroying the main screen must stop TimerService.
        controller.destroy()
        assertEquals(TimerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }
}

