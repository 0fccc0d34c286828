/*
 * Shows notifications as timeline rows, with TimelineView choosing the view type from the position
 * and the total count. Each row shows the formatted time and the message, with read messages
 * dimmed. An underlined details link appears only when some entry in the details array has a
 * matching notification_id, and tapping it calls showPopup on the host NotificationActivity. The
 * context is captured in onCreateViewHolder, so binding relies on that having run first. The item
 * count comes from the notification array, which is dereferenced with !!.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.oblevan.app.R
import com.oblevan.app.activity.NotificationActivity
import com.oblevan.app.model.CttNotification
import com.oblevan.app.model.Notifications
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.view.TimelineView

class NotificationsAdapter(
    private val arrNotificationList: Array<Notifications.NotificationsData>?,
    private val arrNotificationDetails: Array<CttNotification.NotificationData>?
) : RecyclerView.Adapter<NotificationsAdapter.TimeLineViewHolder>() {

    /**
     * Both fields stay null until the first holder is created, and then they take the parent's
     * context.
     */
    private var mLayoutInflater: LayoutInflater? = null
    private var mContext: Context? = null

    override fun getItemViewType(position: Int): Int {
        // The view type depends on the position and on itemCount, so it changes when the list size
        // changes.
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        mContext = parent.context
        mLayoutInflater = LayoutInflater.from(parent.context)
        return TimeLineViewHolder(
            mLayoutInflater!!.inflate(
                R.layout.lst_cell_notifications,
                parent, false
            )
        )
    }

    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        // The OR adds the underline flag and keeps the existing paint flags, so repeated binds
        // leave the result the same.
        holder.itemView.findViewById<TextView>(R.id.txtDetails).paintFlags =
            holder.itemView.findViewById<TextView>(R.id.txtDetails).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        val notification: Notifications.NotificationsData? = arrNotificationList?.get(position)
        if (notification != null) {
            // The pattern gives the day, abbreviated month and year, then 12-hour time with an
            // AM/PM marker.
            holder.itemView.findViewById<TextView>(R.id.txtDate)?.text = DataHelper
                .convertTimeStampToDate(notification.time, "dd-MMM-yyyy hh:mm a")
            holder.itemView.findViewById<TextView>(R.id.txtDesc)?.text = notification.msg

            // Read notifications use textColorBlackAlpha and unread ones use black. The !!
            // requires mContext to be set already.
            if (notification.read) {
                holder.itemView.findViewById<TextView>(R.id.txtDesc).setTextColor(mContext?.let {
                    ContextCompat.getColor(
                        it,
                        R.color.textColorBlackAlpha
                    )
                }!!)
            } else {
                holder.itemView.findViewById<TextView>(R.id.txtDesc).setTextColor(mContext?.let {
                    ContextCompat.getColor(
                        it,
                        R.color.black
                    )
                }!!)
            }
        }

        // Resetting to GONE first matters because holders are reused. Otherwise a row could keep a
        // visible link from an earlier position.
        holder.itemView.findViewById<TextView>(R.id.txtDetails).visibility = View.GONE
        // Every bind scans the whole details array, and any single match makes the link visible.
        // Duplicate matches change nothing.
        arrNotificationDetails?.forEach { data ->
            if (arrNotificationList!![position].id == data.notification_id)
                holder.itemView.findViewById<TextView>(R.id.txtDetails).visibility = View.VISIBLE
        }

        // The popup receives the position captured when this row was bound.
        holder.itemView.findViewById<TextView>(R.id.txtDetails)?.setOnClickListener {
            (mContext as NotificationActivity).showPopup(position)
        }
    }

    override fun getItemCount(): Int {
        return arrNotificationList!!.size
    }

    inner class TimeLineViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
