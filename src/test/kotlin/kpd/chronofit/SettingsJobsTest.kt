/*
 * Drives the settings menu, the sound step dialog and the settings screen through their views, and
 * checks what each change stores and shows. The helpers open each screen from the main menu as a
 * tap would, then find widgets by id. The dialog and the settings row share the minus, plus, value
 * and seek bar ids, so the same helpers read both.
 */
package kpd.chronofit

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener
import app.beltavel.core.Timer
import kpd.chronofit.activity.MainActivity
import kpd.chronofit.activity.SettingsActivity
import kpd.chronofit.app.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ui.preference.StepPreferenceDialog

/** Jobs 10 to 13: the menu, the sound step dialog, the settings screen, and their effect. */
class SettingsJobsTest : AppHost() {
    /**
     * Taps the menu item, takes the activity intent it started, checks that it targets
     * SettingsActivity, then builds that activity from the same intent.
     */
    private fun openSettings(main: MainActivity): SettingsActivity {
        shadowOf(main).clickMenuItem(R.id.menu_main_settings)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun openStepDialog(main: MainActivity): View {
        shadowOf(main).clickMenuItem(R.id.menu_sound_step)
        // DialogFragment.show commits its transaction asynchronously, so the looper must run
        // before the tag lookup can find the dialog.
        idle(0)
        val dialog = (main.supportFragmentManager.findFragmentByTag("sound_step") as StepPreferenceDialog).dialog as Dialog
        assertTrue(dialog.isShowing)
        return dialog.window!!.decorView
    }

    /**
     * The settings fragment sits in android.R.id.content; the !! fails the test when no preference
     * has that key.
     */
    private fun preference(settings: SettingsActivity, key: String): Preference =
        (settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat).findPreference(key)!!

    private fun click(root: View, id: Int) = root.findViewById<View>(id).performClick()

    private fun value(root: View) = root.findViewById<TextView>(R.id.seekBarPreferenceValue).text.toString()

    private fun bar(root: View) = root.findViewById<SeekBar>(R.id.seekBarPrefSeekBar)

    @Test
    fun menuOpensSettingsAndTheStepDialog() {
        val main = startMain().get()
        openSettings(main)
        openStepDialog(main)
    }

    @Test
    fun stepDialogSetsAndStoresTheStep() {
        val view = openStepDialog(startMain().get())
        // The step starts at 60 and moves by 5: minus gives 55, then two plus give 65.
        click(view, R.id.button_minus)
        assertEquals(55, app.step)
        click(view, R.id.button_plus)
        click(view, R.id.button_plus)
        assertEquals("65", value(view))
        // Each seek bar position is five seconds, so position 37 stores 185 in the App, its cached
        // copy and the pref_step preference at once.
        bar(view).progress = 37
        assertEquals(listOf(185, 185, 185), listOf(app.step, App.cachedStep, app.getPrefs().getInt("pref_step", 0)))
    }

    @Test
    fun stepRulesHoldInTheDialogAndTheSettingsRow() {
        val main = startMain().get()
        // The same limits hold on both widgets: the step stays between 10 and 900, and positions 0
        // and 1 snap back to 2, which is the position for 10.
        for (view in listOf(openStepDialog(main), openSettings(main).window.decorView)) {
            app.step = 10
            click(view, R.id.button_minus)
            assertEquals(10, app.step)
            app.step = 900
            click(view, R.id.button_plus)
            assertEquals(900, app.step)
            for (position in listOf(1, 0)) {
                bar(view).progress = position
                assertEquals(10, app.step)
                assertEquals(2, bar(view).progress)
            }
        }
    }

    @Test
    fun settingsScreenStoresEachSetting() {
        val settings = openSettings(startMain().get())
        // The stored ringtone is set first, so the picker must open with it as the existing
        // choice.
        app.setRingtoneUri("content://media/1")
        preference(settings, "pref_ringtone").performClick()
        val picker = shadowOf(settings).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.action)
        assertEquals(Uri.parse("content://media/1"), picker.intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))
        val picked = Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/2"))
        // receiveResult hands back the picked URI as a picker would, and the screen must store it
        // as the ringtone.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        assertEquals("content://media/2", app.getRingtoneUri())

        // Reading with a default of true means each assert passes only once the click has stored
        // false.
        for (key in listOf("pref_is_ringtone", "pref_is_vibrate")) {
            preference(settings, key).performClick()
            assertFalse(app.getPrefs().getBoolean(key, true))
        }
        // The settings row shares the dialog's ids, so plus moves the step from 60 to 65.
        click(settings.window.decorView, R.id.button_plus)
        assertEquals(65, app.step)

        preference(settings, "pref_styling").performClick()
        // The styling entry swaps in a nested screen, so the fragment is looked up again and its
        // key checked.
        val fragment = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        assertEquals("pref_styling", fragment.preferenceScreen.key)
        preference(settings, "styling_show_mseconds").performClick()
        assertFalse(app.getPrefs().getBoolean("styling_show_mseconds", true))
        (preference(settings, "styling_fontsize_port") as SeekBarPreference).value = 40
        assertEquals(40, app.fontSize)
        preference(settings, "pref_styling_color").performClick()
        idle(0)
        // The color picker opens as a dialog fragment tagged with color_ followed by the
        // preference key.
        assertTrue((settings.supportFragmentManager.findFragmentByTag("color_pref_styling_color") as DialogFragment).dialog!!.isShowing)
        (preference(settings, "pref_styling_color") as ColorPickerDialogListener).onColorSelected(0, Color.RED)
        assertEquals(Color.RED, app.stylingColor)

        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun settingsTakeEffectBackOnTheMainScreen() {
        val controller: ActivityController<MainActivity> = startMain()
        val main = controller.get()
        var settings = openSettings(main)
        // The main screen is stopped before the changes, so the checks after restart show what it
        // picks up then.
        controller.pause().stop()
        app.setRingtoneUri("content://media/2")
        for (key in listOf("pref_is_ringtone", "pref_is_vibrate", "styling_show_mseconds")) {
            preference(settings, key).performClick()
        }
        (preference(settings, "styling_fontsize_port") as SeekBarPreference).value = 40
        controller.restart().resume()
        val time = main.findViewById<TextView>(R.id.time_view)
        // With milliseconds off, the time loses its tenths, and the font size of 40 becomes the
        // view's text size.
        assertEquals(listOf("00:00", 40f), listOf(time.text.toString(), time.textSize))
        assertEquals(Uri.parse("content://media/2"), App.getRingtone()!!.uri)
        assertFalse(App.isRingtoneEnabled() || App.isVibrateEnabled())

        settings = openSettings(main)
        controller.pause().stop()
        (preference(settings, "pref_styling_color") as ColorPickerDialogListener).onColorSelected(0, Color.RED)
        // A color change makes the main screen finish on restart and start a fresh copy of itself,
        // which the next lines build from the intent it started.
        controller.restart()
        assertTrue(main.isFinishing)
        val again = shadowOf(main).nextStartedActivity
        val recreated = Robolectric.buildActivity(MainActivity::class.java, again).setup().get()
        assertEquals(Color.RED, recreated.findViewById<TextView>(R.id.time_view).currentTextColor)
        // The finished screen is destroyed and no longer follows the timer's ticks.
        controller.pause().stop().destroy()
        // The rep time is set before play, so one looper pass shows 00:01 on the new screen while
        // the destroyed one keeps 00:00.
        Timer.control.msecondsRep = 1000
        recreated.findViewById<View>(R.id.clock_play_btn).performClick()
        idle(0)
        assertEquals(listOf("00:00", "00:01"), listOf(main, recreated).map { it.findViewById<TextView>(R.id.time_view).text.toString() })
    }
}
