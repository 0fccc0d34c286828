/*
 * Binds per-day records to RecyclerView rows showing a date and four times: onward and return
 * pickup, and onward and return drop. Each field is a string that is either "-", "0" or a
 * timestamp for DataHelper to format. Rows are never recycled, so a field skipped during binding
 * keeps whatever text the attendance_list_trans layout gives it.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.oblevan.app.R
import com.oblevan.app.model.AttendanceTrans
import com.oblevan.app.model.helper.DataHelper

import kotlinx.android.synthetic.main.attendance_list_trans.view.*

class AttendanceListTrans(
        private val context: Context, private val arrList: Array<AttendanceTrans.Data.AttendanceData>) : RecyclerView.Adapter<AttendanceListTrans.PagesViewHolder>() {

    override fun getItemCount(): Int {
        return arrList.size
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        holder.setIsRecyclable(false)

        // A date of "0" is not formatted and the view keeps its layout text. Any other value is
        // formatted as dd.MM.yy.
        if (arrList[position].date != "0")
            holder.itemView.date.text = DataHelper.convertTimeStampToDate(arrList[position].date, "dd.MM.yy")

        // The same three-way rule holds for all four time fields. "-" is shown as-is, "0" leaves
        // the view untouched, and anything else is formatted as a 12-hour time with AM/PM, such as
        // 08:15 AM.
        if (arrList[position].onwardPickup == "-")
            holder.itemView.pArrival.text = "-"
        else if (arrList[position].onwardPickup != "0")
            holder.itemView.pArrival.text = DataHelper.convertTimeStampToDate(arrList[position].onwardPickup, "hh:mm a")
        if (arrList[position].returnPickup == "-")
            holder.itemView.pDispersal.text = "-"
        else if (arrList[position].returnPickup != "0")
            holder.itemView.pDispersal.text = DataHelper.convertTimeStampToDate(arrList[position].returnPickup, "hh:mm a")
        if (arrList[position].onwardDrop == "-")
            holder.itemView.dArrival.text = "-"
        else if (arrList[position].onwardDrop != "0")
            holder.itemView.dArrival.text = DataHelper.convertTimeStampToDate(arrList[position].onwardDrop, "hh:mm a")
        if (arrList[position].returnDrop == "-")
            holder.itemView.dDispersal.text = "-"
        else if (arrList[position].returnDrop != "0")
            holder.itemView.dDispersal.text = DataHelper.convertTimeStampToDate(arrList[position].returnDrop, "hh:mm a")
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.attendance_list_trans, viewGroup, false)
        return PagesViewHolder(itemView)
    }

    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
