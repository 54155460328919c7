/*
 * Shows the app's preference screens in a fragment and opens nested screens in place. It lets the
 * user pick a notification sound through the system ringtone picker and saves the result through
 * App. The up button in the action bar acts as back.
 */
package kpd.chronofit.activity

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import kpd.chronofit.R
import kpd.chronofit.app.App

class SettingsActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    /**
     * The nested screen is swapped into the same fragment rather than opened in a new one;
     * returning true tells the library the request was handled.
     */
    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat?, screen: PreferenceScreen?): Boolean {
        caller?.preferenceScreen = screen
        return true
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * This request code links the picker result in onActivityResult back to the launch in
         * onPreferenceTreeClick.
         */
        private val ringtoneRequestCode = 929

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            // Only the presence of data is checked, not resultCode; a result whose picked URI is
            // null is stored as an empty string.
            if (requestCode == ringtoneRequestCode && data != null) {
                val ringtoneUri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                val app: App = activity?.application as App
                app.setRingtoneUri(ringtoneUri?.toString() ?: "")
            } else {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preference_main, rootKey)
        }

        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            return if (preference.key == "pref_ringtone") {
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI)
                val app: App = activity?.application as App
                // The stored sound is preselected in the picker; the silent entry is hidden and
                // the system default notification sound is offered as the default entry.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(app.getRingtoneUri()))
                startActivityForResult(intent, ringtoneRequestCode)
                // Returning true marks the click as consumed, so the library does no further
                // handling of this preference.
                true
            } else {
                if (preference.key == "pref_sound_step") {
                    // The step sound preference becomes unselectable after its first click, then
                    // gets the normal handling.
                    preference.isSelectable = false
                }
                super.onPreferenceTreeClick(preference)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        val t = supportFragmentManager.beginTransaction()
        val f = SettingsFragment()
        t.replace(android.R.id.content, f)
        t.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private val TAG = SettingsActivity::class.java.simpleName
    }
}
