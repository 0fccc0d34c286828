package com.oblevan.app.activity

import android.app.DatePickerDialog
import android.widget.DatePicker
import android.widget.TextView

import com.oblevan.app.R

class AttendanceActivityTransOnCreateDatePickerDialogClosure3x1(private val closure: AttendanceActivityTransOnCreateClosure3) :
        DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        closure.activity.findViewById<TextView>(R.id.fromdateAtt).text =
                "From : $dayOfMonth-" + (monthOfYear + 1) + "-$year"
        closure.activity.getFromTo()
    }
}
