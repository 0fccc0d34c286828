/*
 * Opens a date picker on click, writes the picked end date into the todateAtt label and then calls
 * the activity's getFromTo. Every click starts the picker at the year, month and day given at
 * construction.
 */
package com.oblevan.app.activity

import android.app.DatePickerDialog
import android.view.View
import android.widget.DatePicker
import android.widget.TextView

import com.oblevan.app.R

class AttendanceActivityToDateLabelClickListener(
    private val activity: AttendanceActivity,
    private val mYear: Int,
    private val mMonth: Int,
    private val mDay: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        DatePickerDialog(activity, R.style.AlertDialogTheme,
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(
                    view: DatePicker?, year: Int,
                    monthOfYear: Int, dayOfMonth: Int
                ) {
                    val todateAtt: TextView = activity.findViewById(R.id.todateAtt)
                    // DatePicker months run 0 to 11, hence the +1; day 9 and monthOfYear 0 become
                    // "To : 9-1-" plus the year.
                    todateAtt.text =
                        "To : " + dayOfMonth.toString() + "-"+ (monthOfYear + 1) + "-" + year
                    // getFromTo is called only after the label already holds the new date.
                    activity.getFromTo()
                }
            },
            mYear, mMonth, mDay
        ).show()
    }
}
