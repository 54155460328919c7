/*
 * Edits app.step, which is kept between 10 and 900 in steps of 5, through minus and plus buttons
 * and a seek bar. Every change writes app.step at once and then redraws the value text and the bar
 * from it. The dialog sits near the top of the screen.
 */
package ui.preference

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import kpd.chronofit.R
import kpd.chronofit.app.App

class StepPreferenceDialog : DialogFragment() {
    companion object {
        private val TAG = StepPreferenceDialog::class.java.simpleName
        fun getTag(): String {
            return TAG
        }
    }

    /**
     * Needs an attached fragment; otherwise the context is null and the cast throws.
     */
    val app: App
        get() = (context?.applicationContext as App)

    /**
     * Does the same as updateViews but also sets a minimum width, and it logs errors instead of
     * throwing. It is used once, when the dialog is built.
     */
    private fun updateViewsSafely(view: View) {
        try {
            val valueView = view.findViewById<TextView>(R.id.seekBarPreferenceValue)
            valueView.text = app.step.toString()
            valueView.minimumWidth = 30
            val seekBar = view.findViewById<SeekBar>(R.id.seekBarPrefSeekBar)
            // Progress is step / 5; for example, a step of 75 gives progress 15.
            seekBar.progress = app.step / 5
        } catch (e: Exception) {
            Log.e(TAG, "Error updating seek bar preference", e)
        }
    }

    private fun updateViews(view: View) {
        val valueView = view.findViewById<TextView>(R.id.seekBarPreferenceValue)
        valueView.text = app.step.toString()
        val seekBar = view.findViewById<SeekBar>(R.id.seekBarPrefSeekBar)
        seekBar.progress = app.step / 5
    }

    fun setupListeners(view: View) {
        view.findViewById<ImageButton>(R.id.button_minus).setOnClickListener {
            // The lower bound is 10: a step of 15 drops to 10, and at 10 a tap does nothing.
            if (app.step - 5 >= 10) {
                app.step -= 5
                updateViews(view)
            }
        }
        view.findViewById<ImageButton>(R.id.button_plus).setOnClickListener {
            // The upper bound is 900: a step of 895 rises to 900, and at 900 a tap does nothing.
            if (app.step + 5 <= 900) {
                app.step += 5
                updateViews(view)
            }
        }

        val seekBar = view.findViewById<SeekBar>(R.id.seekBarPrefSeekBar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0 or 1 maps to 10, progress over 180 maps to 900, and anything else to
                // progress * 5 (37 gives 185). The progress set by updateViews calls back here
                // with a value that maps to the same step, so it settles.
                app.step = if (progress < 2) 10 else if (progress > 180) 900 else progress * 5
                updateViews(view)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // The custom view is attached only while the fragment has an activity.
        activity?.let {
            @SuppressLint("InflateParams")
            val view = it.layoutInflater.inflate(R.layout.seek_bar_preference, null)
            setupListeners(view)
            updateViewsSafely(view)
            builder.setView(view)
        }
        val alertDialog = builder.create()
        val window = alertDialog.window
        val wlp = window?.attributes
        // Together with top gravity, this places the dialog 140 pixels below the top of the
        // window.
        wlp?.y = 140
        window?.attributes = wlp
        window?.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL)
        return alertDialog
    }
}
