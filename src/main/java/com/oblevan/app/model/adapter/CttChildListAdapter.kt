/*
 * Shows each user in a notification's user list as a row with name, grade and photo, and opens a
 * larger photo when a row is tapped. The row count and all row data come from the users of the
 * NotificationData passed in. onCreateViewHolder inflates a plain row; onBindViewHolder fills it,
 * loads the photo through Glide with the stored auth token as an Authorization header, and wires
 * the tap handler. The tap handler writes into the hosting NotificationActivity's own image view
 * and layout, so the enlarged view lives in that activity.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.oblevan.app.R
import com.oblevan.app.activity.NotificationActivity
import com.oblevan.app.model.CttNotification
import com.oblevan.app.model.UserMeta
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import kotlinx.android.synthetic.main.ctt_cell_child_list.view.*
import java.util.UUID

class CttChildListAdapter(private val context: Context, private val arrDetails: CttNotification.NotificationData) : RecyclerView.Adapter<CttChildListAdapter.PagesViewHolder>() {

    val arrList = ArrayList<UserMeta.UserMetaDetails>()

    override fun getItemCount(): Int {
        return arrDetails.users.size
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {

        holder.itemView.txtName.text = arrDetails.users[position].name.toString()
        // A missing class leaves the grade blank instead of showing the text null, and the else
        // branch also clears any text a reused row still holds.
        if (arrDetails.users[position].cls != null) {
            holder.itemView.txtGrade.text = arrDetails.users[position].cls.toString()
        } else {
            holder.itemView.txtGrade.text = ""
        }

        // Example: user id 42 gives BASE_URL followed by photo/42?appType=2.
        val imageUrl = Constants.BASE_URL + "photo/" + arrDetails.users[position].userid.toString() + "?appType=2"

        val authToken = DataHelper.getDefaults(context, "authToken")
        val glideURL = GlideUrl(
            imageUrl,
            LazyHeaders.Builder().addHeader("Authorization", authToken).build()
        )
        // The signature hashes a fresh random UUID on each load, so the cache key never matches an
        // earlier one and the photo is requested again instead of served from Glide's cache.
        Glide.with(this.context)
            .load(glideURL)
            .placeholder(R.drawable.avatar)
            .error(R.drawable.avatar)
            .signature(Key { it.update(UUID.randomUUID().toString().toByteArray()) })
            .into(holder.itemView.imgChildImage)


        // Precondition: the context given to the adapter must be a NotificationActivity, or this
        // cast throws as soon as a row is bound.
        val activity = context as NotificationActivity
        holder.itemView.popupItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Glide.with(activity)
                    .load(glideURL)
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .signature(Key { it.update(UUID.randomUUID().toString().toByteArray()) })
                    .into(activity.studentImage)

                // The enlarged photo layout is only made visible here; the adapter never hides it
                // again.
                activity.imageLayout.visibility = View.VISIBLE
            }
        })
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.ctt_cell_child_list, viewGroup, false)
        return PagesViewHolder(v)
    }

    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
