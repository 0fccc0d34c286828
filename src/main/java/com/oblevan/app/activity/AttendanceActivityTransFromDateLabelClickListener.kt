/*
 * Clicking shows a themed date picker opened at the given year, month and day; the chosen date
 * goes to AttendanceActivityTransFromDateSetListener, which receives this listener as its owner.
 */
package com.oblevan.app.activity

import android.app.DatePickerDialog
import android.view.View
import com.oblevan.app.R

class AttendanceActivityTransFromDateLabelClickListener(internal val activity: AttendanceActivityTrans, private val mYear: Int, private val mMonth: Int, private val mDay: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        DatePickerDialog(activity,
                R.style.AlertDialogTheme,
                AttendanceActivityTransFromDateSetListener(this),
                mYear, mMonth, mDay).show()
    }
}
