/*
 * Checks what the app does on its own start and what the main screen first shows. The first test
 * opens no screen: by then the App has queued the foreground service intent, taken a wake lock and
 * cached the default step of 60.
 */
package kpd.chronofit

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageButton
import android.widget.TextView
import app.beltavel.core.TimerService
import kpd.chronofit.app.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

class StartTest : AppHost() {
    @Test
    fun appStartAsksForTimerServiceAndHoldsTheStep() {
        // peek leaves the intent queued, unlike nextStartedService.
        val intent = shadowOf(app).peekNextStartedService()
        assertEquals(TimerService::class.java.name, intent.component?.className)
        assertEquals("kpd.chronofit.core.TimerService.startForeground", intent.action)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(60, App.cachedStep)
        assertEquals(60, app.step)
    }

    @Test
    fun mainScreenShowsTimesCountsAndTintedButtons() {
        // The color is stored before startMain so the screen reads it while being built; it must
        // reach each button's GradientDrawable background.
        app.getPrefs().putInt("pref_styling_color", Color.RED)
        val main = startMain().get()
        assertEquals("00:00.0", main.findViewById<TextView>(R.id.time_view).text.toString())
        assertEquals("00:00", main.findViewById<TextView>(R.id.time_view_full).text.toString())
        // Set 1 with no reps and a total of 0, before anything runs.
        assertEquals("1/0", main.findViewById<TextView>(R.id.count_view_set).text.toString())
        assertEquals("0", main.findViewById<TextView>(R.id.count_view).text.toString())
        for (id in listOf(R.id.clock_play_btn, R.id.clock_next_set_btn, R.id.clock_clean_btn)) {
            val background = main.findViewById<ImageButton>(id).background as GradientDrawable
            assertEquals(Color.RED, background.color?.defaultColor)
        }
    }
}
