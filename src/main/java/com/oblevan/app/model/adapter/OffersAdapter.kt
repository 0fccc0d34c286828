/*
 * Shows offers in a RecyclerView as expandable cards, one per entry of the offers list.
 * onCreateViewHolder inflates the card, and onBindViewHolder fills its texts, starts a Glide image
 * load and attaches a click handler that opens or closes the details section.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.oblevan.app.R
import com.oblevan.app.model.Offers

import java.util.ArrayList
import java.util.UUID

/**
 * The list is held by reference, so changes to it appear only after the adapter is notified.
 */
class OffersAdapter(private var context: Context, private var offers: ArrayList<Offers.offers>) : RecyclerView.Adapter<OffersAdapter.PagesViewHolder>() {

    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): OffersAdapter.PagesViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.offers_list_view, viewGroup, false)
        return PagesViewHolder(view)
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.companyName).text = offers[position].title
        holder.itemView.findViewById<TextView>(R.id.offerDescription).text = offers[position].desc
        holder.itemView.findViewById<TextView>(R.id.offerCode).text = offers[position].code
        holder.itemView.findViewById<TextView>(R.id.terms).text = offers[position].terms

        val thumbnail = Uri.parse(offers[position].image_url)
        // A new random signature on each bind gives Glide a cache key unlike any earlier load, so
        // rebinding fetches the image again instead of reusing a cached copy. The avatar is shown
        // both while loading and when the load fails.
        Glide.with(context)
            .load(thumbnail)
            .placeholder(R.drawable.avatar)
            .error(R.drawable.avatar)
            // The generated UUID is written into the digest
            .signature(Key { it.update(UUID.randomUUID().toString().toByteArray()) })
            .into(holder.itemView.findViewById<ImageView>(R.id.companyImage))

        holder.itemView.findViewById<LinearLayout>(R.id.showOffers).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Only GONE and VISIBLE are handled, so a tap on an INVISIBLE panel matches
                // neither branch and does nothing. The arrow turns to 180 degrees on open and back
                // to 0 on close, over 100 ms.
                if (holder.itemView.findViewById<LinearLayout>(R.id.offers).visibility == View.GONE) {
                    holder.itemView.findViewById<LinearLayout>(R.id.offers).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.showOffersTxt).text = "Hide Details"
                    holder.itemView.findViewById<ImageView>(R.id.arrow).animate().rotation(180f).setDuration(100).start()
                } else if (holder.itemView.findViewById<LinearLayout>(R.id.offers).visibility == View.VISIBLE) {
                    holder.itemView.findViewById<LinearLayout>(R.id.offers).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.showOffersTxt).text = "Show Details"
                    holder.itemView.findViewById<ImageView>(R.id.arrow).animate().rotation(0f).setDuration(100).start()
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return offers.size
    }

    /**
     * Using the position as the view type gives each row its own type. A holder is then recycled
     * only for its own position, so that row keeps its open or closed state.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
