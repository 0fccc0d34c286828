/*
 * Binds each guardian in a fixed array to a row that shows its name and a photo fetched with an
 * Authorization header taken from stored defaults. Every bind also shows or hides the host
 * activity's add button by comparing the list size with a limit and a visibility flag read from
 * FirebaseConfig. The edit icon opens ChangeImageActivity with the guardian's details and then
 * finishes the host. The delete icon asks for confirmation and passes the id to the host's
 * deleteGuardian. The context must be an Activity and a FragmentActivity, and for deletion it must
 * be a GuardiansActivity or a ProfileActivity.
 */
package com.oblevan.app.model.adapter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.oblevan.app.R
import com.oblevan.app.activity.ChangeImageActivity
import com.oblevan.app.activity.GuardiansActivity
import com.oblevan.app.activity.ProfileActivity
import com.oblevan.app.model.Guardians
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.service.FirebaseConfig

import java.security.MessageDigest
import java.util.UUID

class GuardianListAdapter(
    private val context: Context,
    private val arrList: Array<Guardians.GuardiansData>
) : RecyclerView.Adapter<GuardianListAdapter.PagesViewHolder>() {

    override fun getItemCount(): Int {
        return arrList.size
    }

    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        // The guardian id is appended to the constant prefix, and the same URL is handed to the
        // edit screen.
        val imageUrl = Constants.URL_GET_GUARDIAN_IMAGE + arrList[position].id.toString()
        // The token stored under "authToken" is sent as the Authorization header through
        // LazyHeaders.
        val authToken = DataHelper.getDefaults(context, "authToken")
        val glideUrl = GlideUrl(
            imageUrl, LazyHeaders.Builder()
                .addHeader("Authorization", authToken)
                .build()
        )

        val count: Int = FirebaseConfig.guardianCount.toInt()
        val visible: Boolean = FirebaseConfig.vibShowGuardian
        // This runs on every bind, so each row writes the same result to the host's button. For
        // example, with a limit of 3 and 3 guardians the button is gone whatever the flag says.
        // With 2 guardians it is visible only if vibShowGuardian is true.
        if (arrList.size >= count) {
            (context as Activity).findViewById<Button>(R.id.addGuardian).visibility =
                View.GONE
        } else {
            (context as Activity).findViewById<Button>(R.id.addGuardian).visibility =
                if (visible) View.VISIBLE else View.GONE
        }

        // The guardian id, name and image URL go to ChangeImageActivity as extras, and the host
        // activity finishes right after the launch.
        holder.itemView.findViewById<ImageView>(R.id.edit).setOnClickListener {
            val intent = Intent(context, ChangeImageActivity::class.java)
            intent.putExtra("activity", "guardian")
            intent.putExtra("image_url", imageUrl)
            intent.putExtra("guardian_id", arrList[position].id.toString())
            intent.putExtra("guardian_name", arrList[position].name.toString())
            context.startActivity(intent)
            (context as Activity).finish()
        }

        // Cancel does nothing. Ok forwards the id to the host, and any context other than
        // GuardiansActivity is cast to ProfileActivity.
        holder.itemView.findViewById<ImageView>(R.id.delete).setOnClickListener { _ ->
            AlertDialog.Builder(
                context,
                R.style.AlertDialogTheme
            )
                .setMessage("Are you sure to delete this guardian?")
                .setPositiveButton("Ok") { _, _ ->
                    if (context is GuardiansActivity) context.deleteGuardian(arrList[position].id.toString())
                    else (context as ProfileActivity).deleteGuardian(arrList[position].id.toString())
                }
                .setNegativeButton("Cancel") { _, _ ->
                }
                .show()
        }

        holder.itemView.findViewById<TextView>(R.id.txtName).text = arrList[position].name

        // Disk and memory caching are both turned off, so the photo is downloaded again on every
        // bind. The avatar drawable shows while it loads and when the load fails.
        Glide.with(context as FragmentActivity)
            .load(glideUrl)
            .placeholder(R.drawable.avatar)
            .error(R.drawable.avatar)
            .signature(object : Key {
                override fun updateDiskCacheKey(messageDigest: MessageDigest) {
                    UUID.randomUUID().toString()
                }

            })
            .diskCacheStrategy(DiskCacheStrategy.NONE) // Disable disk caching
            .skipMemoryCache(true) // Disable memory caching
            .into(holder.itemView.findViewById(R.id.imgGuardian))
    }

    /**
     * The row is inflated without being attached, because RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.guardian_list, viewGroup, false)
        return PagesViewHolder(view)
    }

    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

}
