/*
 * Shows attendance records for a chosen date range. When started with the showMenu extra set true,
 * it also hosts a sliding drawer menu with profile, notification, contact and logout entries.
 * onCreate fills both date labels with today's date and calls getFromTo at once. getFromTo reads
 * the labels back, widens them to whole days and hands them to reqAttendance, whose network reply
 * reaches attendanceResponse. The labels are the only place the chosen range is kept, so the
 * picker callbacks shown here rewrite a label and then call getFromTo again.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.oblevan.app.R
import com.oblevan.app.model.AttendanceTrans
import com.oblevan.app.model.adapter.AttendanceListAdapterTrans
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.app.model.helper.RequestManager
import com.oblevan.app.service.AnalyticsApplication
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder

import android.app.DatePickerDialog

import java.util.Calendar

import org.json.JSONObject

class AttendanceActivityTrans : AppCompatActivity() {

    /**
     * Set only when the drawer is built in onCreate; it stays null when the activity opens with a
     * back button instead, which is why closeSidePanel and the logout handler check for null.
     */
    internal var slidingRootNav: SlidingRootNav? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance_trans)
        // The drawer is built only when the showMenu extra is present and true; any other case
        // hides the toolbar and shows the back button instead.
        if (intent.hasExtra("showMenu")) if (intent.getBooleanExtra("showMenu", false)) {
            val btnBack = findViewById<ImageButton>(R.id.btnBackAttendance)
            btnBack.visibility = View.GONE
            slidingRootNav =
                    SlidingRootNavBuilder(this)
                            .withToolbarMenuToggle(findViewById(R.id.toolbarAttendance))
                            .withRootViewScale(.85f).withDragDistance(270)
                            .withContentClickableWhenMenuOpened(true)
                            .withSavedState(savedInstanceState)
                            .withMenuLayout(R.layout.menu_left_drawer).inject()
            // Called only on the drawer path, so the menu click handlers exist only when
            // slidingRootNav is non-null.
            initNavigationMenu()
            // The name is set only when the first user-meta entry has a non-null parentName;
            // otherwise the label keeps its layout text.
            if (DataHelper.arrUserMeta != null && DataHelper.arrUserMeta!!.size > 0 && DataHelper.arrUserMeta!![0].userProfile
                            .parentName != null
            )
                findViewById<TextView>(R.id.txtName).text =
                        DataHelper.arrUserMeta!![0].userProfile.parentName
            findViewById<TextView>(R.id.txtAppVersion).text = "Version 2.93"
        } else {
            val btnBack = findViewById<ImageButton>(R.id.btnBackAttendance)
            btnBack.visibility = View.VISIBLE
            findViewById<Toolbar>(R.id.toolbarAttendance).visibility = View.GONE
        }
        findViewById<ImageButton>(R.id.btnBackAttendance).setOnClickListener { finish() }
        // Today's date is read once here. The from-icon picker opens on these values rather than
        // on the date already shown in the label, and the other click listeners receive the same
        // three values.
        val cal = Calendar.getInstance()
        val y = cal[Calendar.YEAR]
        val m = cal[Calendar.MONTH]
        val d = cal[Calendar.DAY_OF_MONTH]
        // Calendar.MONTH is zero-based, hence m + 1: day 5 with month index 2 gives "From : 5-3-"
        // followed by the year. The "From : " and "To : " prefixes must keep the ": " separator,
        // because getFromTo splits on it to get the date back.
        findViewById<TextView>(R.id.fromdateAtt).text =
                "From : $d-" + (m + 1) + "-$y"
        findViewById<TextView>(R.id.todateAtt).text =
                "To : $d-" + (m + 1) + "-$y"
        // Loads today's attendance as soon as the screen opens.
        getFromTo()

        //DatePickers...
        findViewById<ImageView>(R.id.from).setOnClickListener {
            // The chosen date replaces the from label, and attendance is reloaded right away for
            // the new range.
            val datePickerDialog = DatePickerDialog(
                    this@AttendanceActivityTrans,
                    R.style.AlertDialogTheme,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        findViewById<TextView>(R.id.fromdateAtt).text =
                                "From : $dayOfMonth-" + (monthOfYear + 1) + "-$year"
                        getFromTo()
                    },
                    y, m, d
            )
            datePickerDialog.show()
        }

        findViewById<TextView>(R.id.fromdateAtt).setOnClickListener(
                AttendanceActivityTransFromDateLabelClickListener(
                        this,
                        y, m, d
                )
        )
        findViewById<TextView>(R.id.todateAtt).setOnClickListener(
                AttendanceActivityTransToDateLabelClickListener(
                        this,
                        y, m, d
                )
        )
        findViewById<ImageView>(R.id.to).setOnClickListener(
                AttendanceActivityTransToDateIconClickListener(
                        this,
                        y, m, d
                )
        )
        // Reloads using whatever dates the two labels currently show.
        findViewById<Button>(R.id.submitAtt).setOnClickListener { getFromTo() }

        //RecyclerView...
        val rv = findViewById<RecyclerView>(R.id.attendanceListAdap)
        // No adapter is set here; attendanceResponse attaches one once data arrives.
        rv.setHasFixedSize(true)
        rv.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Hides five drawer entries and wires the rest; every handler except change password logs a
     * button event before it acts.
     */
    private fun initNavigationMenu() {
        findViewById<TextView>(R.id.txtOffers).visibility = View.GONE
        findViewById<TextView>(R.id.txtGuardian).visibility = View.GONE
        findViewById<TextView>(R.id.txtMyAttendance).visibility = View.GONE
        findViewById<TextView>(R.id.help).visibility = View.GONE
        findViewById<TextView>(R.id.txtNotificationsCount).visibility = View.GONE
        // One Bundle is shared by all handlers; each click overwrites its button_events key before
        // logging, so only the current event's value is sent.
        val parameters = Bundle()
        findViewById<TextView>(R.id.txtAbout).setOnClickListener {
            parameters.putString("button_events", "aboutParent")
            (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    parameters
            )
            val intent = Intent(this@AttendanceActivityTrans, AboutUsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        }
        findViewById<TextView>(R.id.txtMyProfile).setOnClickListener {
            parameters.putString("button_events", "profileParent")
            (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    parameters
            )
            slidingRootNav!!.closeMenu()
            // Since && binds tighter than ||, this reduces to arrUserMeta being non-null, online
            // or not. The toast below appears only when online with no user meta; offline with
            // none does nothing.
            if (DataHelper.checkInternetConnection(this@AttendanceActivityTrans) &&
                    DataHelper.arrUserMeta != null || !DataHelper.checkInternetConnection(
                            this@AttendanceActivityTrans
                    ) &&
                    DataHelper.arrUserMeta != null
            ) {
                val intent = Intent(this@AttendanceActivityTrans, ProfileActivity::class.java)
                intent.putExtra("showGuardians", false)
                startActivity(intent)
            } else if (DataHelper.checkInternetConnection(this@AttendanceActivityTrans) &&
                    DataHelper.arrUserMeta == null
            )
                Toast.makeText(
                        this@AttendanceActivityTrans,
                        "Please wait profile loading..",
                        Toast.LENGTH_SHORT
                ).show()
        }

        findViewById<TextView>(R.id.changePasssword).setOnClickListener {
            slidingRootNav!!.closeMenu()
            val intent = Intent(this@AttendanceActivityTrans, ChangePasswordActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.txtNotifications).setOnClickListener {
            parameters.putString("button_events", "notificationsParent")
            (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    parameters
            )
            slidingRootNav!!.closeMenu()
            val intent = Intent(this, NotificationActivity::class.java)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.txtDashboard).setOnClickListener {
            parameters.putString("button_events", "dashboardParent")
            (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    parameters
            )
            // Dashboard only closes the drawer and leaves this screen in place.
            closeSidePanel()
        }
        findViewById<TextView>(R.id.txtContactUs).setOnClickListener {
            parameters.putString("button_events", "contactusParent")
            (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    parameters
            )
            val intent = Intent(this@AttendanceActivityTrans, ContactUsActivity::class.java)
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        }

        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            parameters.putString("button_events", "logoutParent")
            (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    parameters
            )
            // Offline, logout only closes the drawer. Online, the progress overlay stays up until
            // logoutResponse hides it.
            if (DataHelper.checkInternetConnection(this)) {
                if (slidingRootNav != null) slidingRootNav!!.closeMenu()
                val pb = findViewById<RelativeLayout>(R.id.lytProgressAttendance)
                pb.visibility = View.VISIBLE
                // The string "logoutResponse" matches the name of the reply handler below, and the
                // stored auth token is passed with the request.
                RequestManager.logout(
                        this@AttendanceActivityTrans,
                        "logoutResponse",
                        DataHelper.getDefaults(
                                this@AttendanceActivityTrans, "authToken"
                        )
                )
            } else closeSidePanel()
        }
    }

    /**
     * Handles the logout reply. On status success it wipes the preferences and the local database,
     * keeps the device id, and restarts at login after finishing the activities in this task's
     * affinity. Any other status, a missing status key or unparsable JSON shows an error toast
     * instead.
     */
    fun logoutResponse(response: String, type: String) {
        try {
            val obj = JSONObject(response)
            if (obj.get("status") != null && obj.get("status") == "success") {
                DataHelper.clearDefaults(this@AttendanceActivityTrans)
                // Written again right after clearDefaults so the device id is present in the fresh
                // preferences.
                DataHelper.setDefaults(
                        this@AttendanceActivityTrans, "DeviceId",
                        Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
                )
                DatabaseHelper.clearDatabase(this@AttendanceActivityTrans)
                // This is non-null here because the logout button is wired only in
                // initNavigationMenu, which runs only after the drawer is built.
                slidingRootNav!!.closeMenu()
                DataHelper.setDefaults(this, "authToken", "")
                finishAffinity()
                val loginIntent = Intent(this@AttendanceActivityTrans, LoginWithMobileActivity::class.java)
                startActivity(loginIntent)
            } else Toast.makeText(
                    this@AttendanceActivityTrans, "Error While Logout!",
                    Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            Toast.makeText(
                    this@AttendanceActivityTrans, "Error While Logout!",
                    Toast.LENGTH_LONG
            ).show()
        }
        // Runs on every outcome, including the caught exception, so the overlay shown at logout is
        // cleared.
        val lytProgress = findViewById<RelativeLayout>(R.id.lytProgressAttendance)
        lytProgress.visibility = View.GONE
    }

    /**
     * Does nothing when there is no drawer or it is already closed, so it can be called from
     * either layout.
     */
    fun closeSidePanel() {
        if (slidingRootNav != null) if (slidingRootNav!!.isMenuOpened) slidingRootNav!!.closeMenu()
    }

    /**
     * Takes the text after ": " in each label and appends times so the range covers whole days.
     * For example, "5-3-" plus the year becomes that date with " 00:00:01" for the start, and the
     * to date gets " 23:59:59".
     */
    fun getFromTo() {
        val from = findViewById<TextView>(R.id.fromdateAtt).text.toString().split(
                ": "
        )[1] + " 00:00:01"
        val to = findViewById<TextView>(R.id.todateAtt).text.toString().split(": ")[1] + " 23:59:59"
        reqAttendance(from, to)
    }

    /**
     * Shows the progress overlay and converts both strings to GMT milliseconds through DataHelper.
     * It then posts them with fixed appType, requestId and operationId values, and the string
     * "attendanceResponse" matches the name of the reply handler below.
     */
    fun reqAttendance(from: String, to: String) {
        try {
            val pb = findViewById<RelativeLayout>(R.id.lytProgressAttendance)
            pb.visibility = View.VISIBLE
            val inputData = JSONObject()
            val fromInMillis = DataHelper.convertDateToGMTmillis(from)
            val toInMillis = DataHelper.convertDateToGMTmillis(to)

            inputData.put("from", fromInMillis)
            inputData.put("to", toInMillis)
            inputData.put("appType", 2)
            inputData.put("requestId", 103)
            inputData.put("operationId", 5)

            RequestManager.cttAttendance(
                    this, "attendanceResponse", inputData.toString(), DataHelper.getDefaults(
                    this, "authToken"
            )
            )
        } catch (e: Exception) {
        }
    }

    /**
     * Parses the reply with Gson into AttendanceTrans. On status success it shows the list, stores
     * the records in DataHelper.arrAttendanceTrans and sets a fresh adapter; otherwise it hides
     * the list and shows the empty text.
     */
    fun attendanceResponse(response: String, type: String) {
        try {
            Log.d("schoolapp", response)
            val pb = findViewById<RelativeLayout>(R.id.lytProgressAttendance)
            // Hidden before parsing, so the overlay clears even when parsing throws.
            pb.visibility = View.GONE
            val gson = GsonBuilder().create()
            val attendanceRes = gson.fromJson(response, AttendanceTrans::class.java)
            if (attendanceRes.status != null && attendanceRes.status == "success") {
                findViewById<RecyclerView>(R.id.attendanceListAdap).visibility = View.VISIBLE
                findViewById<TextView>(R.id.emptyTxt).visibility = View.GONE
                DataHelper.arrAttendanceTrans = attendanceRes.data
                // A new adapter is created for every reply instead of updating the previous one.
                val adapter = AttendanceListAdapterTrans(
                        this@AttendanceActivityTrans, attendanceRes.data
                )
                findViewById<RecyclerView>(R.id.attendanceListAdap).adapter = adapter
            } else {
                findViewById<RecyclerView>(R.id.attendanceListAdap).visibility = View.GONE
                findViewById<TextView>(R.id.emptyTxt).visibility = View.VISIBLE
            }
        } catch (e: Exception) {
        }
    }
}
