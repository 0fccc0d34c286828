package com.oblevan.app.activity

import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import android.widget.TextView
import com.oblevan.app.R

class AttendanceActivityTransToDateIconSetListener(private val owner: AttendanceActivityTransToDateIconClickListener) : DatePickerDialog.OnDateSetListener {

    override fun onDateSet(view: DatePicker, year: Int, month: Int,day: Int) {

        // month is zero-based
        val text = owner.activity.findViewById<View>(R.id.todateAtt) as TextView
        text.text = "To : $day-${(month + 1)}-$year"
        owner.activity.getFromTo()
    }
}
