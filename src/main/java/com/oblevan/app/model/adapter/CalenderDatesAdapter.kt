/*
 * Shows each date as its day-of-month number in a RecyclerView and lets the user pick one. Days
 * whose number is in arrSelectedDates are greyed and ignore taps. A tap on any other day stores
 * its position and rebinds every row. Binding the stored row highlights it and passes its Date to
 * AdminMapActivity.setDate, so the context must be that activity.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.oblevan.app.R
import com.oblevan.app.activity.AdminMapActivity

import java.util.Calendar
import java.util.Date

class CalenderDatesAdapter(private val context: Context, private val arrDates: List<Date>, private val arrSelectedDates : ArrayList<Int>) : RecyclerView.Adapter<CalenderDatesAdapter.AssetChooserHolder>() {

    /**
     * -1 matches no adapter position, so no row is highlighted until the first tap.
     */
    var selectedPosition: Int? = -1

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AssetChooserHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.lst_cell_calender_dates, viewGroup, false)
        return AssetChooserHolder(v)
    }

    override fun onBindViewHolder(holder: AssetChooserHolder, position: Int) {

        //Get Calender object Instance
        val dateObject: Calendar = Calendar.getInstance()

        //Set the calender date using current date of record item
        dateObject.time = arrDates[position]
        // Only the day of the month is compared, so month and year are ignored: 3 Jan and 3 Feb
        // both match an entry of 3.
        val dayOfMonth: Int = dateObject.get(Calendar.DATE)
        val txtDate = holder.itemView.findViewById<View>(R.id.txtDate) as TextView
        txtDate.text = dayOfMonth.toString()

        if(arrSelectedDates.contains(dayOfMonth)) {
            (holder.itemView.findViewById<View>(R.id.txtDate) as TextView).setTextColor(ContextCompat.getColor(context, R.color.textColorDisabled))
        }else {
            (holder.itemView.findViewById<View>(R.id.txtDate) as TextView).setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
        }
        // setDate runs on every bind of the selected row, including rebinds after scrolling, not
        // only on the tap itself.
        if(selectedPosition == null || selectedPosition != position) {
            (holder.itemView.findViewById<View>(R.id.txtDate) as TextView).setBackgroundResource(0)
        }else  {
            (holder.itemView.findViewById<View>(R.id.txtDate) as TextView).setBackgroundResource(R.drawable.date_selected)
            (context as AdminMapActivity).setDate(arrDates[position])
        }
        (holder.itemView.findViewById<View>(R.id.txtDate) as TextView).setOnClickListener {
            // notifyDataSetChanged rebinds all rows, which clears the previous highlight and
            // applies the new one.
            if(!arrSelectedDates.contains(dayOfMonth)){
                selectedPosition = position
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount() : Int {
        return arrDates.size
    }

    inner class AssetChooserHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
