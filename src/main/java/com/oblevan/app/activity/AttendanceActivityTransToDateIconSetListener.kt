/*
 * Once a date is picked, this writes it into the todateAtt label as day-month-year, then calls the
 * activity's getFromTo after the label is updated.
 */
package com.oblevan.app.activity

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView
import com.oblevan.app.R

class AttendanceActivityTransToDateIconSetListener(private val owner: AttendanceActivityTransToDateIconClickListener) : DatePickerDialog.OnDateSetListener {

    /**
     * For example, picking 5 March 2024 arrives as month 2 and is shown as "To : 5-3-2024".
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int,day: Int) {

        // month is zero-based
        owner.activity.findViewById<TextView>(R.id.todateAtt).text = "To : $day-${(month + 1)}-$year"
        owner.activity.getFromTo()
    }
}
