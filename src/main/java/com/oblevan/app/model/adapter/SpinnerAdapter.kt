/*
 * Supplies spinner rows for user profiles, each showing one centred name from arrData. getView
 * reuses a recycled row when one is given and otherwise inflates the item layout.
 * setSelectedPositionValue stores a position and asks the spinner to redraw.
 */
package com.oblevan.app.model.adapter

import android.app.Activity
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.oblevan.app.R
import com.oblevan.app.model.UserMeta
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper

import java.util.ArrayList

class SpinnerAdapter(private var context: Activity, val arrData: ArrayList<UserMeta.UserProfile>) : BaseAdapter() {
    var selectedPosition = 0
    override fun getCount(): Int {
        return arrData.size
    }

    /**
     * Neither getItem nor getItemId carries the profile. getItem returns the bare position,
     * getItemId returns 0 for every row, and the profile is reachable only as arrData[position].
     */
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
                .inflate(R.layout.view_spinner_item, viewGroup, false)
        }

        // Any exception while filling the row is logged, and the row is still returned, possibly
        // without its text. The row height is fixed at 35 converted through DataHelper.toDip.
        try {
            if (arrData.size > 0) {
                val title = rowView!!.findViewById<View>(R.id.filter_text) as TextView
                val profile = arrData[position]
                title.text = profile.name
                title.gravity = Gravity.CENTER
                val lp = title.layoutParams
                lp.height = DataHelper.toDip(context, 35f).toInt()
            }
        } catch (e: Exception) {
            Log.d(Constants.TAG, "exception on getView:$e")
        }

        return rowView!!
    }
}
