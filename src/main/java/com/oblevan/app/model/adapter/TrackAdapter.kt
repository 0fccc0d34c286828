/*
 * Lists tracked routes, one row per entry of childTrackerDetails, each showing its name and a bus
 * icon. setSelectedPositionValue stores the chosen index and redraws, and getView shows the
 * highlighted bus image only on that row.
 */
package com.oblevan.app.model.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.oblevan.app.R
import com.oblevan.app.model.UserMeta

class TrackAdapter(val childTrackerDetails: Array<UserMeta.TrackerDetails>) : BaseAdapter() {
    /**
     * Starts at 0, so the first row is highlighted until another position is set.
     */
    var selectedPosition = 0
    override fun getCount(): Int {
        return childTrackerDetails.size
    }

    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(id: Int): Long {
        return 0
    }

    fun setSelectedPositionValue(pos: Int) {
        selectedPosition = pos
        notifyDataSetChanged()
    }

    override fun getView(position: Int, view: View?, viewGroup: ViewGroup): View {
        var rowView = view
        if (rowView == null) {
            rowView = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.lst_cell_track, viewGroup, false)
        }
        if (childTrackerDetails.isNotEmpty()) {
            val details = childTrackerDetails[position]
            val title = rowView!!.findViewById<View>(R.id.txtRoute) as TextView
            title.text = details.name
            title.tag = position
        }

        // The icon is set in both branches because rows are recycled. Without the else branch, a
        // reused row would keep the selected image.
        if (selectedPosition == position)
            rowView!!.findViewById<ImageView>(R.id.imgBus).setImageResource(R.drawable.school_bus_select)
        else
            rowView!!.findViewById<ImageView>(R.id.imgBus).setImageResource(R.drawable.school_bus)

        return rowView!!
    }
}
