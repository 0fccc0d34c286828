/*
 * Renders a vertical timeline of TimeLineModel entries, each row showing a marker, a time of day
 * and a message. Each row's view type comes from TimelineView.getTimeLineViewType, given the
 * position and the item count. Each holder passes that type to initLine once, when it is created.
 * The context and inflater are captured in onCreateViewHolder and used later during binding.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oblevan.app.R
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.view.TimeLineModel
import com.oblevan.app.model.view.TimelineView

class TimeLineAdapter(private var mFeedList: List<TimeLineModel>?) : RecyclerView.Adapter<TimeLineAdapter.TimeLineViewHolder>() {
    private var mLayoutInflater: LayoutInflater? = null
    private var mContext: Context? = null

    fun setDataList(mFeedList: List<TimeLineModel>?) {
        this.mFeedList = mFeedList
    }

    override fun getItemViewType(position: Int): Int {
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeLineViewHolder {
        // Binding reads mContext with !!, which holds because RecyclerView always creates a holder
        // before binding it.
        this.mContext = parent.context
        mLayoutInflater = LayoutInflater.from(parent.context)
        val view = mLayoutInflater!!.inflate(R.layout.item_timeline_line_padding, parent, false)
        return TimeLineViewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: TimeLineViewHolder, position: Int) {
        // Both mFeedList and date must be non-null here, or the !! throws. The pattern "hh:mm aa"
        // asks for a 12-hour time with an AM/PM marker.
        val timeLineModel = mFeedList!![position]
        holder.itemView.findViewById<TimelineView>(R.id.time_marker).setMarker(getDrawable(mContext!!, R.drawable.ic_marker_noti))
        val time = DataHelper.convertTimeStampToDate(timeLineModel.date!!, "hh:mm aa")
        holder.itemView.findViewById<TextView>(R.id.text_timeline_date).text = time
        holder.itemView.findViewById<TextView>(R.id.text_timeline_title).text = timeLineModel.message
    }


    /**
     * A null list counts as empty, so the adapter can be attached before any data is set.
     */
    override fun getItemCount(): Int {
        return if (mFeedList == null) 0 else mFeedList!!.size
    }

    inner class TimeLineViewHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<TimelineView>(R.id.time_marker).initLine(viewType)
        }
    }

    private fun getDrawable(context: Context, drawableResId: Int): Drawable {
        return context.resources.getDrawable(drawableResId)
    }
}
