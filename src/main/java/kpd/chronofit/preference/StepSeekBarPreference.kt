/*
 * Shows an editable step value that is stored on the application object, so it is not kept in this
 * preference's own storage. The user can change it with minus and plus buttons in steps of 5, or
 * with a seek bar. Binding attaches the listeners, fills the label and seek bar from app.step, and
 * then measures the row to set its minimum height. Every change writes app.step first and then
 * refreshes both widgets through updateViews.
 */
package kpd.chronofit.preference

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import kpd.chronofit.R
import kpd.chronofit.app.App
import ui.preference.StepPreferenceDialog

class StepSeekBarPreference @JvmOverloads constructor(
    context: Context, attrs: AttributeSet, defStyleAttr: Int = 0
) : Preference(context, attrs, defStyleAttr) {
    init {
        layoutResource = R.layout.seek_bar_preference_item
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.itemView

        setupListeners(view)
        setupViews(view)

        // Measure the view so its minimum height can be derived from the measured height
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        // The minimum height is the measured height plus a fixed 96 pixels.
        view.minimumHeight = view.measuredHeight + 96
    }

    fun setupListeners(view: View) {
        val buttonMinus = view.findViewById<ImageButton>(R.id.button_minus)
        buttonMinus.setOnClickListener {
            // The lower bound is 10, so a step of 12 stays at 12 because 12 minus 5 is 7.
            if (app.step - 5 >= 10) {
                app.step -= 5
                updateViews(view)
            }
        }

        val buttonPlus = view.findViewById<ImageButton>(R.id.button_plus)
        buttonPlus.setOnClickListener {
            // The upper bound is 900, so a step of 898 stays unchanged.
            if (app.step + 5 <= 900) {
                app.step += 5
                updateViews(view)
            }
        }

        view.findViewById<SeekBar>(R.id.seekBarPrefSeekBar).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Each progress unit is 5 steps, so progress 37 gives 185. Progress 0 or 1 gives
                // 10, and the maximum progress of 180 gives 900.
                app.step = when {
                    progress < 2 -> 10
                    progress > 180 -> 900
                    else -> progress * 5
                }
                updateViews(view)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    private fun setupViews(view: View) {
        try {
            val valueTextView = view.findViewById<TextView>(R.id.seekBarPreferenceValue)
            valueTextView.text = app.step.toString()
            valueTextView.minimumWidth = 30

            val seekBar = view.findViewById<SeekBar>(R.id.seekBarPrefSeekBar)
            // The progress is the step divided by 5 and rounded down, so a step of 12 shows as
            // progress 2.
            seekBar.progress = app.step / 5
            seekBar.max = 180
        }
        catch (e: Exception) {
            Log.e(StepPreferenceDialog.getTag(), "Error updating seek bar preference", e)
        }
    }

    private fun updateViews(view: View) {
        val valueTextView = view.findViewById<TextView>(R.id.seekBarPreferenceValue)
        valueTextView.text = app.step.toString()

        val seekBar = view.findViewById<SeekBar>(R.id.seekBarPrefSeekBar)
        seekBar.progress = app.step / 5
    }

    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * This value is read again from the context on every access, and all handlers share it.
     */
    val app: App
        get() = context.applicationContext as App
}
