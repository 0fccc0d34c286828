/*
 * Shows one row per AttendanceTrans.Data entry, each holding the entry's name and a nested
 * vertical list of its records rendered by AttendanceListTrans. The names come from arrList, while
 * the nested records are read by position from the shared DataHelper.arrAttendanceTrans. Both
 * arrays must line up index for index.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.oblevan.app.R
import com.oblevan.app.model.AttendanceTrans
import com.oblevan.app.model.helper.DataHelper

import kotlinx.android.synthetic.main.attendance_list_adap_trans.view.*

class AttendanceListAdapterTrans(
        private val context: Context, private val arrList: Array<AttendanceTrans.Data>) : RecyclerView.Adapter<AttendanceListAdapterTrans.PagesViewHolder>() {

    override fun getItemCount(): Int {
        return arrList.size
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        holder.setIsRecyclable(false)

        holder.itemView.nameAtt.text = arrList[position].name
        holder.itemView.attendanceList.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            // Requires DataHelper.arrAttendanceTrans to be non-null and to have an entry at this
            // position with non-null attendance, otherwise !! throws NullPointerException.
            adapter = AttendanceListTrans(context, DataHelper.arrAttendanceTrans!![position].attendance!!)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        val itemView = LayoutInflater.from(viewGroup.context).inflate(R.layout.attendance_list_adap_trans, viewGroup, false)
        return PagesViewHolder(itemView)
    }

    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
