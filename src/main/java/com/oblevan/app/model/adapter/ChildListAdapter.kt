/*
 * Lists child profiles in one of two modes. In popup mode it shows only children whose school has
 * showTracking set; these are filtered once at construction. Popup rows use a custom font, and
 * tapping a row reports the row's position and the filtered list to ParentMainActivity. The other
 * mode shows every entry of arr and sets no click handler. Both modes show the child's name, grade
 * and school name. Both load the child's photo from the server with the stored authToken as the
 * Authorization header, with Glide caching turned off.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.oblevan.app.R
import com.oblevan.app.activity.ParentMainActivity
import com.oblevan.app.model.UserMeta
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper

class ChildListAdapter(private val context: Context, private val arr : Array<UserMeta.UserMetaDetails> , private val isPopup : Boolean) : RecyclerView.Adapter<ChildListAdapter.PagesViewHolder>() {

    /**
     * Built once from arr, so later changes to the array's contents are not reflected in popup
     * mode.
     */
    val arrList = arrayListOf<UserMeta.UserMetaDetails>()
    init {
        for (i in arr.indices) {
            if (arr[i].schoolDetails.showTracking) {
                arrList.add(arr[i])
            }
        }
    }

    override fun getItemCount(): Int {
        // The count must match the list that onBindViewHolder indexes in the same mode, otherwise
        // positions run past the end.
        return if(isPopup) arrList.size else arr.size
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        if(isPopup) {

            (holder.itemView.findViewById<View>(R.id.lytParent).layoutParams as RecyclerView.LayoutParams).bottomMargin = DataHelper.toDip(context,25F).toInt()
            // The position indexes arrList, not arr, which is why the filtered list is passed
            // along with it.
            holder.itemView.findViewById<View>(R.id.lytParent).setOnClickListener {
                (context as ParentMainActivity).updateChildPosition(position,arrList)
            }
            // The font is loaded from assets again on every bind.
            val tf = Typeface.createFromAsset(context.assets, "fonts/gotham_htf_medium.otf")
            (holder.itemView.findViewById<View>(R.id.txtName) as TextView).typeface = tf
            (holder.itemView.findViewById<View>(R.id.txtName) as TextView).text = arrList[position].userProfile.name
            // A null or empty grade shows as blank rather than empty brackets; classStd "5" shows
            // "[ 5 ]".
            if(arrList[position].userProfile.classStd == null || arrList[position].userProfile.classStd.isEmpty()) {
                (holder.itemView.findViewById<View>(R.id.txtGrade) as TextView).text = ""
            } else {
                (holder.itemView.findViewById<View>(R.id.txtGrade) as TextView).text = "[ ${arrList[position].userProfile.classStd} ]"
            }
            (holder.itemView.findViewById<View>(R.id.txtSchoolTime) as TextView).text = arrList[position].schoolDetails.name

            //children image
                val url = Constants.BASE_URL + "photo/" + arrList[position].userProfile.userid.toString() + "?appType=2"
                // For userid 42 the URL is BASE_URL followed by "photo/42?appType=2"; the token is
                // read from stored defaults at bind time.
                val glideUrl = GlideUrl(url, LazyHeaders.Builder()
                    .addHeader("Authorization", DataHelper.getDefaults(context, "authToken"))
                    .build())
                // With disk and memory caching both off, the photo is fetched again on each bind;
                // the avatar shows while loading and on failure.
                Glide.with(context)
                    .load(glideUrl)
                    .placeholder(R.drawable.avatar)
                    .error(R.drawable.avatar)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .signature(PopupSignatureKey)
                    .into((holder.itemView.findViewById<ImageView>(R.id.imgChildImage)))

        }  else {

            (holder.itemView.findViewById<View>(R.id.lytParent).layoutParams as RecyclerView.LayoutParams).bottomMargin = DataHelper.toDip(context,25F).toInt()
            (holder.itemView.findViewById<View>(R.id.txtName) as TextView).text = arr[position].userProfile.name
            // This uses the same grade rule as popup mode, applied to the unfiltered array.
            if(arr[position].userProfile.classStd == null || arr[position].userProfile.classStd.isEmpty()) {
                (holder.itemView.findViewById<View>(R.id.txtGrade) as TextView).text = ""
            } else {
                (holder.itemView.findViewById<View>(R.id.txtGrade) as TextView).text = "[ ${arr[position].userProfile.classStd} ]"
            }
            (holder.itemView.findViewById<View>(R.id.txtSchoolTime) as TextView).text = arr[position].schoolDetails.name

            //children image
            val url = Constants.BASE_URL + "photo/" + arr[position].userProfile.userid.toString() + "?appType=2"
            val glideUrl = GlideUrl(url, LazyHeaders.Builder()
                .addHeader("Authorization", DataHelper.getDefaults(context,"authToken"))
                .build())
            // This is the same loading as popup mode, but with ChildSignatureKey as the signature.
            Glide.with(context)
                .load(glideUrl)
                .placeholder(R.drawable.avatar)
                .error(R.drawable.avatar)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .signature(ChildSignatureKey)
                .into((holder.itemView.findViewById<ImageView>(R.id.imgChildImage)))

        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        return PagesViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.lst_cell_child_list, viewGroup, false))
    }

    inner class PagesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
