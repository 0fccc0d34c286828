/*
 * Rewrites the from-date label with the picked date, adding one to the month since picker months
 * are zero-based, then reloads attendance through the activity the click listener holds.
 */
package com.oblevan.app.activity

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView

import com.oblevan.app.R

class AttendanceActivityTransFromDateSetListener(private val clickListener: AttendanceActivityTransFromDateLabelClickListener) :
        DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        clickListener.activity.findViewById<TextView>(R.id.fromdateAtt).text =
                "From : $dayOfMonth-" + (monthOfYear + 1) + "-$year"
        clickListener.activity.getFromTo()
    }
}
