/*
 * Shows the user's notifications in a list and, when FirebaseConfig.showBusAttendancePopup is set,
 * a popup of per-student details for one notification. onCreate requests the list;
 * notificationResponse stores it in data and either binds the adapter at once or requests details,
 * which notificationDetailsResponse binds together with data. showPopup matches a detail entry to
 * data[position] by id, so it depends on both replies having been stored.
 */
package com.oblevan.app.activity

import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.view.ViewStub
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.oblevan.app.R
import com.oblevan.app.model.CttNotification
import com.oblevan.app.model.Notifications
import com.oblevan.app.model.adapter.CttChildListAdapter
import com.oblevan.app.model.adapter.NotificationsAdapter
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.RequestManager
import com.oblevan.app.service.FirebaseConfig

class NotificationActivity : AppCompatActivity() {

    /**
     * Detail entries matched by notification_id; empty until a successful details reply, and read
     * by showPopup.
     */
    var dataDetails = arrayOf<CttNotification.NotificationData>()
    /**
     * Notification list in reversed reply order; its size drives the empty view, and its indexes
     * are the positions showPopup receives.
     */
    var data = arrayOf<Notifications.NotificationsData>()

    private var popupWindow: PopupWindow? = null
    var popupView: View? = null

    /**
     * Assigned only inside showPopup, so reading either one before a popup has been shown throws.
     */
    lateinit var imageLayout: RelativeLayout
    lateinit var studentImage: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        val rvNotifications = findViewById<RecyclerView>(R.id.rvNotifications)
        rvNotifications.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvNotifications.setHasFixedSize(true)

        //Check for internet connection
        val authKey = DataHelper.getDefaults(this, "authToken")
        if (DataHelper.checkInternetConnection(this)) {
            // The string passed matches the name of notificationResponse below, the method that
            // handles this reply.
            RequestManager.getNotifications(this, "notificationResponse", authKey)
        } else {
            checkEmptyView(0, "No Internet connection!!")
        }

        findViewById<ImageButton>(R.id.btnBackNotification).setOnClickListener {
            finish()
        }
    }

    /**
     * Handles the notifications list response
     */
    fun notificationResponse(response: String, type: String) {
        try {
            val gson = GsonBuilder().create()
            // A parse failure lands in the catch, and checkEmptyView below still runs with
            // whatever data held before.
            val notifications = gson.fromJson(response, Notifications::class.java)
            if (notifications.status != null && notifications.status == "success") {
                val rvNotifications = findViewById<RecyclerView>(R.id.rvNotifications)
                data = notifications.data
                // reverse works in place, so data now holds the last received item first: a reply
                // of a, b, c is listed as c, b, a.
                data.reverse()

                // No adapter is set in this branch; the list stays unbound until
                // notificationDetailsResponse binds it, and that handler relies on data already
                // being stored above.
                if(FirebaseConfig.showBusAttendancePopup) {
                    // To show bus attendance pop up
                    val authKey = DataHelper.getDefaults(this, "authToken")
                    RequestManager.getNotificationsDetails(this, "notificationDetailsResponse", authKey)
                } else {
                    val notificationsAdapter =
                        NotificationsAdapter(data, null)
                    rvNotifications.adapter = notificationsAdapter
                }

            } else {
                if (notifications.message != null) {
                    Toast.makeText(this, notifications.message, Toast.LENGTH_LONG).show()
                }
            }

        } catch (e: Exception) {
            Log.d(Constants.TAG, "exception on noti act - " + e.toString())
        }

        // Runs on every path, including failures, so an unsuccessful reply while data is still
        // empty shows the "No Notifications yet." message.
        checkEmptyView(data.size, "No Notifications yet.")
    }

    /**
     * Binds the list once details arrive, pairing the stored data with the detail entries; an
     * unsuccessful status or any exception still binds data alone, so the list appears either way.
     */
    fun notificationDetailsResponse(response: String, type: String) {
        try {
            val gson = GsonBuilder().create()
            val notification = gson.fromJson(response, CttNotification::class.java)

            if (notification.status != null && notification.status == "success") {
                dataDetails = notification.data

                val rvNotifications = findViewById<RecyclerView>(R.id.rvNotifications)
                val notificationsAdapter =
                    NotificationsAdapter(data, dataDetails)
                rvNotifications.adapter = notificationsAdapter

            } else {
                val rvNotifications = findViewById<RecyclerView>(R.id.rvNotifications)
                val notificationsAdapter =
                    NotificationsAdapter(data, null)
                rvNotifications.adapter = notificationsAdapter
            }

        } catch (e: Exception) {
            findViewById<RecyclerView>(R.id.rvNotifications).adapter = NotificationsAdapter(data, null)
        }
    }

    /**
     * Switches between the list and the empty-state stub: size 0 shows the stub and hides the
     * list, any other size does the opposite. The whole body is skipped when the viewStub id can
     * no longer be found.
     */
    private fun checkEmptyView(size: Int, msg: String) {
        try {
            if(findViewById<ViewStub>(R.id.viewStub) != null) {
                findViewById<ViewStub>(R.id.viewStub)?.visibility = if (size == 0) View.VISIBLE else View.GONE
                findViewById<RecyclerView>(R.id.rvNotifications)?.visibility = if (size == 0) View.GONE else View.VISIBLE

                findViewById<TextView>(R.id.txtContext)?.text = msg
            }
        } catch (e: Exception) {
            Log.d(Constants.TAG, "Error on check ewmpty view")
        }
    }

    /**
     * Shows a popup listing the students of the notification at position in data; position must be
     * a valid index and dataDetails must already be filled.
     */
    fun showPopup(position: Int) {
        try {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x

            val inflater: LayoutInflater =
                LayoutInflater.from(applicationContext)
            popupView = inflater.inflate(R.layout.popup_layout, null)
            // Popup width is the screen width less DataHelper.toDip(this, 40f); for example, a
            // 1080-pixel screen and a result of 105 give 975.
            val popupWidth = width - DataHelper.toDip(this, 40f).toInt()
            val popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT
            popupWindow =
                PopupWindow(popupView, popupWidth, popupHeight)
            popupWindow?.isFocusable = true
            popupWindow?.isTouchable = true
            popupWindow?.isOutsideTouchable = true
            popupWindow?.setBackgroundDrawable(
                ColorDrawable(
                    Color.TRANSPARENT
                )
            )
            popupWindow?.showAtLocation(
                findViewById<RecyclerView>(R.id.rvNotifications),
                Gravity.CENTER,
                0,
                0
            )

            // These fields are overwritten on each popup; the close button hides imageLayout but
            // leaves the popup open, while closeOut dismisses the popup.
            imageLayout = popupView?.findViewById<RelativeLayout>(R.id.imagePop)!!
            studentImage = popupView?.findViewById<ImageView>(R.id.studentImage)!!
            popupView?.findViewById<ImageView>(R.id.close)?.setOnClickListener {
                imageLayout.visibility = View.GONE
            }

            popupView?.findViewById<ImageView>(R.id.closeOut)?.setOnClickListener {
                popupWindow?.dismiss()
            }

            popupView?.findViewById<RecyclerView>(R.id.recycleStudents)?.setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(applicationContext)
            popupView?.findViewById<RecyclerView>(R.id.recycleStudents)?.layoutManager =
                layoutManager
            // first throws when no detail has a notification_id equal to data[position].id; the
            // catch then only prints the trace, leaving the popup shown without its student list
            // or background dimming.
            val childAdapter = CttChildListAdapter(this, dataDetails.first { it.notification_id == data[position].id })
            popupView?.findViewById<RecyclerView>(R.id.recycleStudents)?.adapter = childAdapter

            // Dim the background behind the popup
            var container: View
            container = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M the content view sits one level deeper inside the popup's window,
                // so the window root is its grandparent; earlier versions use the direct parent.
                popupWindow?.contentView!!.parent.parent as View
            } else {
                // for root element
                popupWindow?.contentView!!.parent as View
            }
            val p = container.layoutParams as WindowManager.LayoutParams
            // Assignment replaces the window's existing flags with FLAG_DIM_BEHIND alone;
            // updateViewLayout then applies it with a dim amount of 0.6.
            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            p.dimAmount = 0.6f
            val wm = getSystemService(WINDOW_SERVICE) as WindowManager
            wm.updateViewLayout(container, p)


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
