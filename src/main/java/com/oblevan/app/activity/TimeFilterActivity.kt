/*
 * Lets the user pick a "from" and an "until" date and time, then returns both to the caller as
 * "yyyy-MM-dd HH:mm:ss" strings in the result intent. The four from/until text fields act as tabs:
 * exactly one is selected, and calendar or time-list clicks write only into that field. Shared
 * state is currentDate (the month the grid shows), selectedDate (the highlighted day) and
 * hour/min/stage (the time parts being edited). onCreate must load the date format before
 * updateCalendar uses it.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.oblevan.app.R
import com.oblevan.app.model.adapter.CalendarAdapter
import com.oblevan.app.model.adapter.TimeAdapter

import kotlinx.android.synthetic.main.activity_time_filter.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TimeFilterActivity : AppCompatActivity() {

    /**
     * Six weeks of seven cells: up to 6 leading days plus 31 month days is 37 at most, so every
     * month fits.
     */
    private val daysCount = 42
    private val defaultDateFormat = "MMMM yyyy"
    /**
     * Moved by the prev/next buttons and by goToCalenderDate; updateCalendar reads it to choose
     * the month to draw.
     */
    private val currentDate = Calendar.getInstance()
    private var calendarAdapter: CalendarAdapter? = null
    private var dateFormat: String? = null
    private var minuteAdapter: TimeAdapter? = null
    private var hourAdapter: TimeAdapter? = null
    /**
     * Default time parts; updateTime joins them as "hour:min<TAB>stage".
     */
    private var min = "01"
    private var hour = "12"
    private var stage = "AM"
    private var selectedDate = Date()

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_time_filter)
        // Must come before updateCalendar, because updateCalendar builds its header formatter from
        // dateFormat.
        loadDateFormat()
        assignClickHandlers()
        selectedDate = Date()
        updateCalendar()
        loadDateTime()
        init()
    }

    private fun init() {
        try {

            txtFromDate.isSelected = true
            txtFromTime.isSelected = false
            txtUntilDate.isSelected = false
            txtUntilTime.isSelected = false
            lytCalender.visibility = View.VISIBLE
            lytTime.visibility = View.GONE
            // The tab between time and AM/PM is swapped for a space before any parsing with "hh:mm
            // aa".
            txtFromTime.text = "12:01\tAM"
            txtUntilTime.text = "11:59\tPM"
            val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
            val today = sdf.format(Date())
            txtFromDate.text = today
            txtUntilDate.text = today
        } catch (e: Exception) {
        }

    }

    private fun loadDateTime() {

        minuteAdapter = TimeAdapter(this, android.R.layout.simple_spinner_item, minutes, true)
        hourAdapter = TimeAdapter(this, android.R.layout.simple_spinner_item, hours, false)

        lvMinutes.adapter = minuteAdapter
        lvHours.adapter = hourAdapter

        txtAM.isSelected = true

        lvMinutes.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The clicked row's text becomes the new minute and is written into the selected
                // time field.
                updateTime((view as TextView).text.toString(), true)
                // Passes the stored minute to the adapter, then redraws the list.
                minuteAdapter?.minutes = this@TimeFilterActivity.min
                minuteAdapter?.notifyDataSetChanged()
            }
        }

        lvHours.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateTime((view as TextView).text.toString(), false)
                hourAdapter?.hour = this@TimeFilterActivity.hour
                hourAdapter?.notifyDataSetChanged()
            }
        }

    }

    /**
     * Stores the new part, then rebuilds the text of the selected time field. If neither time
     * field is selected, only the stored value changes.
     */
    private fun updateTime(value: String, isMinute: Boolean) {

        if (isMinute)
            this.min = value
        else
            this.hour = value

        if (txtFromTime.isSelected)
            txtFromTime.text = "$hour:$min\t$stage"
        else if (txtUntilTime.isSelected)
            txtUntilTime.text = "$hour:$min\t$stage"
    }

    private fun updateCalendar() {
        try {

            // Fill the grid starting from the first day of the week containing the 1st of the month
            val cells = ArrayList<Date>()
            // Works on a clone so that walking through the grid days leaves currentDate unchanged.
            val calendar = currentDate.clone() as Calendar
            calendar.set(Calendar.DAY_OF_MONTH, 1)
            // DAY_OF_WEEK is 1 for Sunday, so this counts the leading cells from the previous
            // month. For example, if the 1st is a Wednesday (4), three cells come first and the
            // grid starts on the Sunday before.
            val monthBeginningCell = calendar.get(Calendar.DAY_OF_WEEK) - 1
            calendar.add(Calendar.DAY_OF_MONTH, -monthBeginningCell)

            // Adds 42 consecutive days, running past the month end into the next month.
            while (cells.size < daysCount) {
                cells.add(calendar.time)
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }

            // currentDate's time, so after navigation this is a day in the shown month rather than
            // the current day.
            val today = currentDate.time
            calendarAdapter = CalendarAdapter(this, cells, today)
            calendarAdapter?.selectedDate = this.selectedDate
            calendarGrid.adapter = calendarAdapter
            val sdf = SimpleDateFormat(dateFormat, Locale.ENGLISH)
            calendar_date_display.text = sdf.format(currentDate.time)
        } catch (e: Exception) {
        }

    }

    private fun loadDateFormat() {

        // Reads the CalendarView dateFormat attribute from the theme, since no attribute set is
        // given. recycle runs in finally so the typed array is released even if reading fails.
        val styledAttributes = obtainStyledAttributes(null, R.styleable.CalendarView)
        try {
            dateFormat = styledAttributes.getString(R.styleable.CalendarView_dateFormat)

            if (dateFormat == null)
                dateFormat = defaultDateFormat
        } catch (e: Exception) {
        } finally {
            styledAttributes.recycle()
        }

    }

    private fun assignClickHandlers() {

        this.calendar_next_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Calendar.add rolls the year, so December plus one month becomes January of the
                // next year.
                currentDate.add(Calendar.MONTH, 1)
                updateCalendar()
                calendarAdapter?.selectedDate = selectedDate
            }
        })

        this.calendar_prev_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                currentDate.add(Calendar.MONTH, -1)
                updateCalendar()
                calendarAdapter?.selectedDate = selectedDate
            }
        })

        calendarGrid.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // This local shadows the field; the field is only updated further down.
                val selectedDate = parent?.getItemAtPosition(position) as Date
                val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
                val dateText = sdf.format(selectedDate)

                // The picked day goes only into the selected date field.
                if (txtFromDate.isSelected)
                    txtFromDate.text = dateText
                else if (txtUntilDate.isSelected)
                    txtUntilDate.text = dateText

                this@TimeFilterActivity.selectedDate = selectedDate

                calendarAdapter?.selectedDate = this@TimeFilterActivity.selectedDate
                calendarAdapter?.notifyDataSetChanged()
            }
        }

    }

    /**
     * Dispatches on the view id: the AM/PM toggles, the four tab fields, back and apply.
     */
    fun onClick(view: View) {

        if (view.id == R.id.txtAM) {
            stage = "AM"
            txtAM.isSelected = true
            txtPM.isSelected = false
            // Rewrites the AM/PM suffix of the selected time field to match.
            this.setStageValue("AM")
        } else if (view.id == R.id.txtFromDate || view.id == R.id.txtFromTime || view.id == R.id.txtUntilDate || view.id == R.id.txtUntilTime) {
            setSelection(view)

        } else if (view.id == R.id.txtPM) {
            stage = "PM"
            setStageValue("PM")
            txtPM.isSelected = true
            txtAM.isSelected = false

        } else if (view.id == R.id.img_back_action) {
            finish()

        } else if (view.id == R.id.btnApply) {
            getFinalTime()
        }
    }

    /**
     * Converts both fields to 24-hour form before combining. For example, "12:01<TAB>AM" becomes
     * "12:01 AM", which parses to "00:01", and "11:59 PM" gives "23:59". The date text is then
     * joined with that time and reformatted for the caller.
     */
    private fun getFinalTime() {
        try {

            var fromTime = txtFromTime.text.toString().replace("\t", " ")
            val timeFormat = SimpleDateFormat("HH:mm", Locale.ENGLISH)
            val time1 = timeFormat.format(SimpleDateFormat("hh:mm aa", Locale.ENGLISH).parse(fromTime))

            var fromDate = "${txtFromDate.text}\t$time1"
            fromDate = fromDate.replace("\t", " ")
            val sdf = SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH)
            val sdf1 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val fromDateTime = sdf.parse(fromDate)
            val startDate = sdf1.format(fromDateTime)

            var toTime = txtUntilTime.text.toString().replace("\t", " ")
            toTime = timeFormat.format(SimpleDateFormat("hh:mm aa", Locale.ENGLISH).parse(toTime))

            var toDate = "${txtUntilDate.text}\t$toTime".replace("\t", " ")
            val toDateTime = sdf.parse(toDate)
            val endDate = sdf1.format(toDateTime)

            // Strictly before, so equal start and end values are rejected.
            if (fromDateTime.before(toDateTime)) {
                val intent = Intent()
                intent.putExtra("startDate", startDate)
                intent.putExtra("endDate", endDate)
                // Result code 1 is also used on back press, but that intent carries no extras, so
                // the caller tells the two apart by the extras.
                setResult(1, intent)
                finish()
            } else
                Toast.makeText(this, "End date should before start date!!!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any parse failure in either field lands here, and no result is set.
            e.printStackTrace()
            Toast.makeText(this, "Error while parsing date!", Toast.LENGTH_LONG).show()
        }
    }

    override fun onBackPressed() {

        // Set before super.onBackPressed, because that finishes the activity.
        this.setResult(1, Intent())
        super.onBackPressed()
        this.finish()
    }

    private fun setStageValue(stage: String) {
        if (txtFromTime.isSelected)
            // Replaces whichever suffix is present, so the same call works for both the AM-to-PM
            // and PM-to-AM switches.
            txtFromTime.text = txtFromTime.text.toString().replace("AM", stage).replace("PM", stage)
        else if (txtUntilTime.isSelected)
            txtUntilTime.text = txtUntilTime.text.toString().replace("AM", stage).replace("PM", stage)
    }

    private fun setSelection(v: View) {

        // Exactly one of the four fields ends up selected, and the panel shown matches its kind.
        txtFromDate.isSelected = v.id == R.id.txtFromDate
        txtFromTime.isSelected = v.id == R.id.txtFromTime
        txtUntilDate.isSelected = v.id == R.id.txtUntilDate
        txtUntilTime.isSelected = v.id == R.id.txtUntilTime
        lytCalender.visibility = if (v.id == R.id.txtFromDate || v.id == R.id.txtUntilDate) View.VISIBLE else View.GONE
        lytTime.visibility = if (v.id == R.id.txtFromTime || v.id == R.id.txtUntilTime) View.VISIBLE else View.GONE
        // Loads the clicked field's current text into the calendar or the time lists so they match
        // what is displayed.
        if (lytCalender.visibility == View.VISIBLE)
            getDateFromString(v as TextView)
        else
            getTimeFromString(v as TextView)
    }

    private fun getTimeFromString(dateValue: TextView) {
        try {
            val timeText = dateValue.text.toString().replace("\t", " ")
            val sdf = SimpleDateFormat("hh:mm aa", Locale.ENGLISH)
            val d = sdf.parse(timeText)

            // The stage comes from the text itself, not from the stored stage.
            val stage = if (timeText.contains("AM")) "AM" else "PM"

            // d.hours is 0 to 23, so the hour is mapped back to 1 to 12. "12:30 AM" gives 0, which
            // becomes 12; "03:00 PM" gives 15 - 12 = 3; "12:15 PM" gives 0, which becomes 12.
            var hour = if (stage == "AM") d.hours else d.hours - 12
            hour = if (hour == 0) 12 else hour

            val minute = d.minutes

            if (stage == "AM") {
                txtAM.isSelected = true
                txtPM.isSelected = false
            } else {
                txtAM.isSelected = false
                txtPM.isSelected = true
            }
            this.setStageValue(stage)
            this.stage = stage
            // Zero-padded, e.g. 5 becomes "05", to match the "hh:mm" form used when rebuilding the
            // field text.
            this.min = String.format("%02d", minute)
            this.hour = String.format("%02d", hour)

            minuteAdapter?.minutes = String.format("%02d", minute)
            hourAdapter?.hour = String.format("%02d", hour)

            minuteAdapter?.notifyDataSetChanged()
            hourAdapter?.notifyDataSetChanged()

            // The minute list holds 0 to 59, so a minute's position equals its value.
            lvMinutes.smoothScrollToPosition(minute)

            // The hour list starts at 1, so hour h sits at position h - 1.
            val hPage = (if ((hour - 1) >= 0) (hour - 1) else 1)
            lvHours.smoothScrollToPosition(hPage)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun getDateFromString(dateValue: TextView) {
        try {
            val dateText = dateValue.text.toString()
            val sdf = SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH)
            val d = sdf.parse(dateText)
            // On a successful parse, the field's date becomes the highlighted day.
            this.selectedDate = d
            calendarAdapter?.selectedDate = this.selectedDate
            calendarAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even when parsing failed, and then jumps to the previously selected date's month.
        goToCalenderDate(selectedDate.month)
    }

    private fun goToCalenderDate(month: Int) {
        // Date.year counts from 1900, and the month is 0-based like Calendar.MONTH; the day is set
        // to the 1st.
        currentDate.set(selectedDate.year + 1900, month, 1)
        updateCalendar()
    }

    /**
     * Rebuilt on each access as the unpadded strings "1" to "12".
     */
    private val hours: ArrayList<String>
        get() {
            val list = ArrayList<String>()
            for (i in 1..12)
                list.add(i.toString())
            return list
        }

    /**
     * Rebuilt on each access as the unpadded strings "0" to "59", so a list position equals its
     * minute.
     */
    private val minutes: ArrayList<String>
        get() {
            val list = ArrayList<String>()
            for (i in 0..59)
                list.add(i.toString())
            return list
        }
}
