/*
 * Renders each cell of a month grid as a TextView in a custom font. Days outside the month and
 * year of currentDate are greyed out, and the cell matching selectedDate gets a highlight
 * background. Callers change selectedDate and then need the adapter to redraw for the highlight to
 * move.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.oblevan.app.R

import java.util.ArrayList
import java.util.Date

class CalendarAdapter(context: Context, days: ArrayList<Date>, private var currentDate: Date) : ArrayAdapter<Date>(context, R.layout.control_calendar_day, days) {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Starts as the moment the adapter is created, so today's cell is highlighted until a caller
     * assigns another date.
     */
    var selectedDate: Date = Date()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView

        if (view == null) {
            view = inflater.inflate(R.layout.control_calendar_day, parent, false)
        }

        val date = getItem(position)
        val dayView = view as TextView
        // The font is loaded from assets on every call to getView, and the text colour is reset to
        // white before the month check may grey it.
        dayView.setTypeface(Typeface.createFromAsset(context.assets, "fonts/gotham_htf_medium.otf"), Typeface.NORMAL)
        dayView.setTextColor(Color.WHITE)

        // With currentDate in March, a trailing day from February fails the month check, turns
        // grey and is set clickable, while March days are set non-clickable.
        if (date == null || !(date.month == currentDate.month && date.year == currentDate.year )) {
            view.setTextColor(context.resources.getColor(R.color.bgColorGrey4))
            view.isClickable = true
        } else view.isClickable = false


        val currentDay = selectedDate.date
        // All of day, month and year must match selectedDate, so the same day number in a
        // neighbouring month is not highlighted.
        if (date != null && (currentDay == date.date && selectedDate.month == date.month)
                && selectedDate.year == date.year) {
            view.setBackgroundResource(R.drawable.date_selected_cal)
        } else view.setBackgroundResource(0)

        dayView.text = date?.date.toString()
        return view
    }
}
