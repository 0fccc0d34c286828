/*
 * Lists a profile's children as editable rows and collects the edits for saving. Each bound row
 * shows the child's name and class in editable fields and a photo fetched with the stored auth
 * token. Text watchers record every change into two maps keyed by row position, one for names and
 * one for classes. getData then writes those recorded values into the UserMetaDetails entries and
 * returns the array, so it is meant to be called once editing is done. Tapping a row's edit icon
 * hands that child's photo URL and user id to ChangeImageActivity and closes the hosting
 * EditProfileActivity.
 */
package com.oblevan.app.model.adapter

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.oblevan.app.R
import com.oblevan.app.activity.ChangeImageActivity
import com.oblevan.app.activity.EditProfileActivity
import com.oblevan.app.model.UserMeta
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.view.TimelineView
import kotlinx.android.synthetic.main.lst_cell_child_view.view.*
import java.util.UUID

class EditProfileChildListAdapter(
    private val arrData: Array<UserMeta.UserMetaDetails>?
) :
    RecyclerView.Adapter<EditProfileChildListAdapter.EditProfileHolder>() {
    /**
     * Captured in onCreateViewHolder, so it stays null until the first row is created; the click
     * and editor handlers read it later.
     */
    private var context: Context? = null

    private var mLayoutInflater: LayoutInflater? = null
    /**
     * Set in init to the same array reference as arrData, so getData updates the caller's entries
     * in place rather than a copy.
     */
    private var arrUpdatingData: Array<UserMeta.UserMetaDetails>? = arrayOf()
    /**
     * Holds the latest edited name per row position; each keystroke overwrites the key, so typing
     * A, Al, Ali at position 1 leaves {1=Ali}.
     */
    var arrChildNameChanges: HashMap<Int, String>? = HashMap()
    /**
     * Same per-position scheme as the name map, for the class field.
     */
    var arrChildClassChanges: HashMap<Int, String>? = HashMap()
    override fun getItemViewType(position: Int): Int {
        return TimelineView.getTimeLineViewType(position, itemCount)
    }

    init {
        arrUpdatingData = arrData
    }

    inner class EditProfileHolder(itemView: View, viewType: Int) : RecyclerView.ViewHolder(itemView) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EditProfileHolder {
        context = parent.context
        mLayoutInflater = LayoutInflater.from(parent.context)
        val view = mLayoutInflater!!.inflate(R.layout.lst_cell_child_view, parent, false)
        return EditProfileHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: EditProfileHolder, position: Int) {
        try {
            // Keeping holders out of the recycle pool stops one view from being rebound to another
            // position, which would stack a second pair of text watchers on the same fields and
            // record edits under the wrong rows.
            holder.setIsRecyclable(false)
            val userData = arrData!![position]
            holder.itemView.imgChild.setImageResource(R.drawable.avatar)
            holder.itemView.txtChildName.setText(userData.userProfile.name)
            // A null class shows as an empty field; a field that is never edited is never
            // recorded, so getData keeps its original value.
            val className: String =
                if (userData.userProfile.classStd == null) "" else userData.userProfile.classStd.toString()
            holder.itemView.txtChildClass.setText(className)
            holder.itemView.txtChildName.isCursorVisible = true
            holder.itemView.txtChildClass.isCursorVisible = true
            val imageUrl: String = Constants.BASE_URL + "photo/" + userData.userProfile.userid.toString()

            holder.itemView.editImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val i = Intent(context, ChangeImageActivity::class.java)
                    i.putExtra("activity", "child")
                    i.putExtra("image_url", imageUrl)
                    i.putExtra("guardian_id", userData.userProfile.userid)
                    i.putExtra("guardian_name", "")
                    // The context must be an EditProfileActivity, because that activity is
                    // finished right after the image screen starts.
                    context!!.startActivity(i)
                    (context as EditProfileActivity).finish()
                }
            })
            holder.itemView.txtChildName.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            v!!.clearFocus()
                            DataHelper.hideKeyboard(v, context!!)
                        } catch (e: Exception) {
                        }
                    }
                    // Returning false lets the system still run its default handling for the
                    // action after focus is cleared.
                    return false
                }
            })
            holder.itemView.txtChildClass.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            v!!.clearFocus()
                            DataHelper.hideKeyboard(v, context!!)
                        } catch (e: Exception) {
                        }
                    }
                    return false
                }
            })
            holder.itemView.txtChildName.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // adapterPosition is read when the text changes rather than at bind time, so
                    // the map key follows the row's current place in the list.
                    updateChildName(holder.itemView.txtChildName, holder.adapterPosition)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable) {}
            })
            holder.itemView.txtChildClass.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    updateChildClass(holder.itemView.txtChildClass, holder.adapterPosition)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable) {}
            })
            val authToken = DataHelper.getDefaults(context, "authToken")
            val glideURL = GlideUrl(
                imageUrl,
                LazyHeaders.Builder().addHeader("Authorization", authToken).build()
            )
            // With the disk cache off and the memory cache skipped, each bind fetches the photo
            // from the server again with the Authorization header.
            Glide.with(context)
                .load(glideURL)
                .placeholder(R.drawable.avatar)
                .signature(Key { UUID.randomUUID().toString() })
                .error(R.drawable.avatar)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .into(holder.itemView.imgChild)
        } catch (e: Exception) {
        }
    }

    private fun updateChildClass(txtChildClass: EditText?, adapterPosition: Int) {
        try {
            if (arrChildClassChanges != null) {
                arrChildClassChanges!!.put(adapterPosition, txtChildClass!!.text.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateChildName(txtChildName: EditText?, adapterPosition: Int) {
        try {
            if (arrChildNameChanges != null) {
                arrChildNameChanges!!.put(adapterPosition, txtChildName!!.text.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Applies name changes first, then class changes, to the entry at each recorded position. If a
     * key is out of range, the thrown exception is printed and the changes after it are skipped,
     * but the array is still returned.
     */
    fun getData(): Array<UserMeta.UserMetaDetails> {
        try {
            if (arrChildNameChanges != null) {
                if (!arrChildNameChanges!!.isEmpty()) {
                    for ((key, value) in arrChildNameChanges!!) {
                        arrUpdatingData!![key].userProfile.name = value
                    }
                }
            }
            if (arrChildClassChanges != null) {
                if (!arrChildClassChanges!!.isEmpty()) {
                    for ((key, value) in arrChildClassChanges!!) {
                        arrUpdatingData!![key].userProfile.classStd = value
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Throws if the adapter was built with a null array, since arrUpdatingData holds that same
        // reference.
        return arrUpdatingData!!
    }

    override fun getItemCount(): Int {
        // A null array gives an empty list instead of a crash.
        return arrData?.size ?: 0
    }
}
