/*
 * Binds an array of attendance records to RecyclerView rows, each inflated from the
 * attendance_list layout and showing one record's date and status. The date is formatted through
 * DataHelper on each bind.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.oblevan.app.R
import com.oblevan.app.model.Attendance
import com.oblevan.app.model.helper.DataHelper

import kotlinx.android.synthetic.main.attendance_list.view.*

class AttendanceList(
        private val context: Context, private val arrList: Array<Attendance.Data.AttendanceData>) : RecyclerView.Adapter<AttendanceList.PagesViewHolder>() {

    override fun getItemCount(): Int {
        return arrList.size
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        // The holder is marked non-recyclable, so RecyclerView will not reuse this row's views for
        // another position.
        holder.setIsRecyclable(false)

        // The raw date is turned into a string and passed to DataHelper with the pattern
        // dd-MM-yyyy, giving a day-month-year label.
        val date = DataHelper.convertTimeStampToDate(arrList[position].date.toString(), "dd-MM-yyyy")
        holder.itemView.date.text = date
        holder.itemView.status.text = arrList[position].status
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.attendance_list, viewGroup, false)
        return PagesViewHolder(itemView)
    }

    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
