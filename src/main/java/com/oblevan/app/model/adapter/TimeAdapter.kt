/*
 * Builds one column of a time picker from numeric strings, for either hours or minutes. The
 * isMinute flag picks the look: the minute column aligns to the start with start padding, and the
 * hour column aligns to the end with end padding, so the two columns meet in the middle. The hour
 * and minutes fields hold the current choice and mark the matching row.
 */
package com.oblevan.app.model.adapter

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.oblevan.app.R
import com.oblevan.app.model.helper.DataHelper

import java.text.DecimalFormat
import java.util.ArrayList

class TimeAdapter(private val context:Activity, resource: Int, private var arrData:ArrayList<String>, private var isMinute : Boolean): ArrayAdapter<String>(context, resource, arrData) {
    var hour = "00"
    var minutes = "00"
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        var rowView = convertView
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.view_time_date, parent, false)
        }
        val title = rowView!!.findViewById<View>(R.id.txtTime) as TextView
        title.gravity = if (isMinute) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.END or Gravity.CENTER_VERTICAL
        title.setPadding(
            if (isMinute) DataHelper.toDip(context, 16F).toInt() else 0, 0,
            if (isMinute) 0 else DataHelper.toDip(context, 16F).toInt(), 0)
        val format = DecimalFormat("00")
        val value = arrData[position]
        // Values are padded to two digits, so "7" becomes "07", and a non-numeric entry makes
        // toInt throw. The checks below compare against this padded text, so hour and minutes must
        // be set as "07", not "7".
        title.text = format.format(value.toInt())
        title.tag = position
        if (isMinute) {
            if (minutes == title.text.toString())
                title.setBackgroundResource(R.drawable.bg_time_selection_left)
            else
                title.setBackgroundResource(0)
        } else {
            if (hour == title.text.toString())
                title.setBackgroundResource(R.drawable.bg_time_selection_right)
            else
                title.setBackgroundResource(0)
        }

        return rowView
    }

}
