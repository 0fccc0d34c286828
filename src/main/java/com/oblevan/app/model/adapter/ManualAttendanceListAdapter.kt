/*
 * Renders one row per entry in a string list, but each row shows a fixed sample name and roll
 * number instead of the entry. Tapping checkTxt flips between the check and uncheck icons by
 * swapping their visibility. If neither icon is visible, the first tap shows check. Holders are
 * marked not recyclable, so a row's toggled icons stay with that row's view.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oblevan.app.R

class ManualAttendanceListAdapter(
    private val context: Context,
    private val arrList: ArrayList<String>
) : RecyclerView.Adapter<ManualAttendanceListAdapter.PagesViewHolder>() {

    override fun getItemCount(): Int {
        return arrList.size
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        // Without this, a reused view could carry one position's check state into another
        // position.
        holder.setIsRecyclable(false)
        holder.itemView.findViewById<TextView>(R.id.name).text = "SampleStudentName"
        holder.itemView.findViewById<TextView>(R.id.rollno).text = "123456789012345678"
        // Toggles between the check and uncheck icons
        holder.itemView.findViewById<ImageView>(R.id.checkTxt).setOnClickListener {
            // The starting state comes from the layout. If uncheck is visible, a tap hides it and
            // shows check, and the next tap reverses that. If neither is visible, only check
            // becomes visible.
            if (holder.itemView.findViewById<ImageView>(R.id.check).visibility == View.VISIBLE || holder.itemView.findViewById<ImageView>(
                    R.id.uncheck
                ).visibility == View.VISIBLE
            ) {
                if (holder.itemView.findViewById<ImageView>(R.id.uncheck).visibility == View.VISIBLE) {
                    holder.itemView.findViewById<ImageView>(R.id.uncheck).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.check).visibility = View.VISIBLE
                } else if (holder.itemView.findViewById<ImageView>(R.id.check).visibility == View.VISIBLE) {
                    holder.itemView.findViewById<ImageView>(R.id.check).visibility = View.GONE
                    holder.itemView.findViewById<ImageView>(R.id.uncheck).visibility = View.VISIBLE
                }
            } else {
                holder.itemView.findViewById<ImageView>(R.id.check).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Each holder gets a freshly inflated manual_attendance_list row.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.manual_attendance_list, viewGroup, false)
        return PagesViewHolder(view)
    }

    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
