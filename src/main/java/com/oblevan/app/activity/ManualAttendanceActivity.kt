/*
 * Builds a manual attendance screen: a list bound to ManualAttendanceListAdapter, two spinners
 * filled from the class_array and section_array string resources, and a date label with a picker.
 * All setup happens once in onCreate and nothing is kept in fields. The spinner selections only
 * raise toasts, and the chosen date exists only as the label's text.
 */
package com.oblevan.app.activity

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.oblevan.app.R
import com.oblevan.app.model.adapter.ManualAttendanceListAdapter
import java.util.ArrayList
import java.util.Calendar

class ManualAttendanceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manual_attendance)
        // Twenty-three identical "out" entries; the adapter receives this list as its whole data
        // set, so the row count equals its size.
        var items = ArrayList<String>()
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")
        items.add("out")

        var rvManualAttendanceList = findViewById<RecyclerView>(R.id.manualAttendanceList)
        rvManualAttendanceList.setHasFixedSize(true)
        rvManualAttendanceList.layoutManager = LinearLayoutManager(this)
        rvManualAttendanceList.adapter = ManualAttendanceListAdapter(rvManualAttendanceList.context,  items)

        var listItem =  resources.getStringArray(R.array.class_array)
        // Each spinner row is inflated from list_layout and its string is written into the
        // listText view; the section spinner uses the same pair.
        var adapter = ArrayAdapter(this,
            R.layout.list_layout,R.id.listText,listItem)

        var spinnerClass = findViewById<Spinner>(R.id.classAtt)
        spinnerClass.adapter = adapter

        // Looks up the same classAtt view as spinnerClass, so the listener is attached to the
        // spinner that was just given the adapter.
        val spinnerClassAtt= findViewById<Spinner>(R.id.classAtt)
        spinnerClassAtt.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // position indexes listItem directly, which holds because this spinner's adapter
                // wraps that same array.
                Toast.makeText(applicationContext,listItem[position], Toast.LENGTH_SHORT).show()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }

        var listItemSection =  resources.getStringArray(R.array.section_array)
        var adapterSection = ArrayAdapter(this,
            R.layout.list_layout,R.id.listText,listItemSection)

        var spinnerSection = findViewById<Spinner>(R.id.sectionAtt)
        spinnerSection.adapter = adapterSection

        // Same view as spinnerSection; position maps into listItemSection just as it does for the
        // class spinner.
        val spinnerSectionAtt= findViewById<Spinner>(R.id.sectionAtt)
        spinnerSectionAtt.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                Toast.makeText(applicationContext,listItemSection[position], Toast.LENGTH_SHORT).show()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }

        //Code for the date
        val cal = Calendar.getInstance()
        // These values are read once here and remain the picker's starting date, so every dialog
        // opens on the day the screen was created rather than on the last pick.
        var year = cal.get(Calendar.YEAR)
        var month = cal.get(Calendar.MONTH)
        var day = cal.get(Calendar.DAY_OF_MONTH)
        var textToday = findViewById<TextView>(R.id.todateAtt)
        // Calendar.MONTH counts from zero, hence month + 1: a MONTH value of 2 prints as 3, giving
        // text such as "Date : 5-3-" followed by the year.
        textToday.setText("Date : " + day.toString() + "-"+(month + 1)+ "-"+year)

        findViewById<TextView>(R.id.todateAtt).setOnClickListener {
            // The listener also receives a zero-based month and rewrites the label in the same
            // day-month-year form.
            val dpd = DatePickerDialog(
                this@ManualAttendanceActivity,
                R.style.AlertDialogTheme,
                DatePickerDialog.OnDateSetListener { datePicker, pickedYear, pickedMonth, pickedDay ->
                    var todateAtt = findViewById<TextView>(R.id.todateAtt)
                    todateAtt.setText("Date : " + pickedDay.toString() + "-"+(pickedMonth + 1)+ "-"+pickedYear)
                }, year, month, day
            )
            dpd.show()
        }

        // The calendar icon opens an identical picker, so tapping either the label or the icon
        // sets the same label.
        findViewById<ImageView>(R.id.dateBtn).setOnClickListener {
            val dpd = DatePickerDialog(
                this@ManualAttendanceActivity,
                R.style.AlertDialogTheme,
                DatePickerDialog.OnDateSetListener { datePicker, pickedYear, pickedMonth, pickedDay ->
                    var todateAtt = findViewById<TextView>(R.id.todateAtt)
                    todateAtt.setText("Date : " + pickedDay.toString() + "-"+(pickedMonth + 1)+ "-"+pickedYear)
                }, year, month, day
            )
            dpd.show()
        }
    }
}
