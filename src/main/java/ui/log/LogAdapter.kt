/*
 * Shows LogItems by name in a list and lets the user delete only the first row, which holds the
 * newest entry because MainActivity inserts at index 0. A delete asks Timer.control to restore its
 * state from the log, then refreshes the list and the activity's time views. The context must be a
 * MainActivity; otherwise construction fails on the cast.
 */
package ui.log

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.TextView
import kpd.chronofit.R
import kpd.chronofit.activity.MainActivity
import app.beltavel.core.LogItem
import app.beltavel.core.Timer

open class LogAdapter(context: Context, resource: Int, list: ArrayList<LogItem>) :
    ArrayAdapter<LogItem>(context, resource, list) {

    /**
     * Starts as the same list handed to ArrayAdapter. reloadItems points it at
     * Timer.control.logList afterwards.
     */
    private var items = list
    private val activity = context as MainActivity

    private fun reloadItems() {
        // With an empty list the tap does nothing, so restoreFromLog never runs without entries.
        if (items.size > 0) {
            Timer.control.restoreFromLog()
            items = Timer.control.logList
            notifyDataSetChanged()
            activity.updateTimeViews()
        }
    }

    @SuppressLint("ViewHolder", "InflateParams")
    override fun getView(
        position: Int,
        convertView: View?,
        viewGroup: ViewGroup,
    ): View {
        val v =
            convertView ?: LayoutInflater.from(context).inflate(R.layout.log_list_item, viewGroup, false)

        val holder = ViewHolder()
        holder.nameView = v.findViewById<TextView>(R.id.name)
        holder.deleteButton = v.findViewById<ImageButton>(R.id.delete)

        // A position past the end leaves the view as it was.
        items.getOrNull(position)?.let {
            holder.nameView?.text = it.name
            // The else branch must hide the button, because a recycled view may come from row 0.
            if (position == 0) {
                holder.deleteButton?.visibility = View.VISIBLE
                holder.deleteButton?.setOnClickListener {
                    reloadItems()
                }
            } else {
                holder.deleteButton?.visibility = View.GONE
            }

            v.tag = holder
        }
        return v
    }

    private class ViewHolder {
        var nameView: TextView? = null
        var deleteButton: ImageButton? = null
    }
}
