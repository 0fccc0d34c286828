/*
 * Shows the signed-in user's attendance records for a chosen date range, and can also act as a
 * drawer-menu screen with profile, notifications and logout entries. onCreate puts today's date in
 * both date labels and fetches at once. The labels' text is the only store of the chosen range.
 * Each picker, or the Submit button, goes through getFromTo, which parses the labels and calls
 * reqAttendance; that posts a JSON body to RequestManager along with the string
 * "attendanceResponse", which names the method that binds the result to the list. Logout works the
 * same way, passing "logoutResponse".
 */
package com.oblevan.app.activity

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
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

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.oblevan.app.R
import com.oblevan.app.model.Attendance
import com.oblevan.app.model.adapter.AttendanceListAdapter
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.app.model.helper.RequestManager
import com.oblevan.app.service.AnalyticsApplication
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder

import java.util.Calendar

import org.json.JSONObject

class AttendanceActivity : AppCompatActivity() {
    /**
     * Set only when the "showMenu" extra is true. Otherwise it stays null and no drawer exists.
     */
    internal var slidingRootNav: SlidingRootNav? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)
        val btnBack = findViewById<ImageButton>(R.id.btnBackAttendance)
        // When the extra is missing, neither branch runs: the layout's default back-button and
        // toolbar visibility stay, and no drawer is built.
        if (intent.hasExtra("showMenu")) {
            if (intent.getBooleanExtra("showMenu", false)) {
                btnBack.setVisibility(View.GONE)
                val toolbar: Toolbar = findViewById<Toolbar>(R.id.toolbarAttendance)
                // Scales the content to 85% and allows a 270 drag distance when the menu opens.
                // The saved state lets the drawer's open or closed state survive recreation.
                slidingRootNav = SlidingRootNavBuilder(this)
                    .withToolbarMenuToggle(toolbar)
                    .withRootViewScale(0.85f)
                    .withDragDistance(270)
                    .withContentClickableWhenMenuOpened(true)
                    .withSavedState(savedInstanceState)
                    .withMenuLayout(R.layout.menu_left_drawer)
                    .inject()
                initNavigationMenu()
                // Only the first user-meta entry is used. The name label keeps its layout text
                // when the list is null or empty, or when parentName is null.
                if (DataHelper.arrUserMeta != null && DataHelper.arrUserMeta!!.size > 0) {
                    if (DataHelper.arrUserMeta!![0].userProfile.parentName != null) findViewById<TextView>(
                        R.id.txtName
                    ).setText(
                        DataHelper.arrUserMeta!![0].userProfile.parentName
                    )
                }
                findViewById<TextView>(R.id.txtAppVersion).text =
                    "Version 2.93"
            } else {
                btnBack.setVisibility(View.VISIBLE)
                findViewById<Toolbar>(R.id.toolbarAttendance).setVisibility(View.GONE)
            }
        }
        btnBack.setOnClickListener(View.OnClickListener { view: View? -> finish() })
        // Today's date is captured once here. Every picker opens on this date, not on the date
        // currently shown in its label. Calendar.MONTH is zero-based, so MONTH 2 is shown as 3,
        // for example "From : 5-3-2024".
        val calendar: Calendar = Calendar.getInstance()
        val myear: Int = calendar.get(Calendar.YEAR)
        val mmonth: Int = calendar.get(Calendar.MONTH)
        val mday: Int = calendar.get(Calendar.DAY_OF_MONTH)
        findViewById<TextView>(R.id.fromdateAtt).text =
            "From" + " : " + mday + '-' + (mmonth + 1) + '-' + myear
        findViewById<TextView>(R.id.todateAtt).text =
            "To" + " : " + mday + '-' + (mmonth + 1) + '-' + myear
        // The first request covers all of today, because both labels hold the same date.
        getFromTo()
        // The From icon and the From label open the same picker. Picking a date rewrites the label
        // and fetches again right away, even if "From" is then later than "To".
        findViewById<ImageView>(R.id.from).setOnClickListener(View.OnClickListener { view: View? ->
            DatePickerDialog(
                this@AttendanceActivity,
                R.style.AlertDialogTheme,
                DatePickerDialog.OnDateSetListener { picker, year, month, day ->
                    findViewById<TextView>(R.id.fromdateAtt).text =
                        "From" + " : " + day + '-' + (month + 1) + '-' + year
                    getFromTo()
                },
                myear,
                mmonth,
                mday
            ).show()
        })
        findViewById<TextView>(R.id.fromdateAtt).setOnClickListener(View.OnClickListener { view: View? ->
            DatePickerDialog(
                this@AttendanceActivity,
                R.style.AlertDialogTheme,
                DatePickerDialog.OnDateSetListener { picker, year, month, day ->
                    findViewById<TextView>(R.id.fromdateAtt).text =
                        "From" + " : " + day + '-' + (month + 1) + '-' + year
                    getFromTo()
                },
                myear,
                mmonth,
                mday
            ).show()
        })
        // The To label and To icon get listener objects built with this activity and today's date
        // parts, which match the arguments the From pickers use.
        findViewById<TextView>(R.id.todateAtt).setOnClickListener(
            AttendanceActivityToDateLabelClickListener(
                this,
                myear,
                mmonth,
                mday
            )
        )
        findViewById<ImageView>(R.id.to).setOnClickListener(
            AttendanceActivityToDateIconClickListener(
                this,
                myear,
                mmonth,
                mday
            )
        )
        // Submit re-reads both labels and fetches again without changing them.
        findViewById<Button>(R.id.submitAtt).setOnClickListener(View.OnClickListener { view: View? -> getFromTo() })
        val lstAttendance: RecyclerView = findViewById<RecyclerView>(R.id.attendanceListAdap)
        // The list gets its layout manager here, but no adapter; one is attached only when
        // attendanceResponse succeeds.
        lstAttendance.setHasFixedSize(true)
        lstAttendance.setLayoutManager(LinearLayoutManager(this))
    }

    /**
     * One Bundle is shared by all menu listeners. Each click overwrites "button_events" before
     * logging, so only the latest value is sent.
     */
    private fun initNavigationMenu() {
        findViewById<TextView>(R.id.txtOffers).setVisibility(View.GONE)
        findViewById<TextView>(R.id.txtGuardian).setVisibility(View.GONE)
        findViewById<TextView>(R.id.txtMyAttendance).setVisibility(View.GONE)
        findViewById<TextView>(R.id.help).setVisibility(View.GONE)
        findViewById<TextView>(R.id.txtNotificationsCount).setVisibility(View.GONE)
        val params = Bundle()
        findViewById<TextView>(R.id.txtAbout).setOnClickListener(View.OnClickListener { v: View? ->
            params.putString("button_events", "aboutParent")
            (application as AnalyticsApplication).logEvent(
                "neotrack_button_events",
                params
            )
            val intent = Intent(this@AttendanceActivity, AboutUsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        })
        findViewById<TextView>(R.id.txtMyProfile).setOnClickListener(View.OnClickListener { v: View? ->
            params.putString("button_events", "profileParent")
            (application as AnalyticsApplication).logEvent(
                "neotrack_button_events",
                params
            )
            slidingRootNav!!.closeMenu()
            // Both sides of the OR need arrUserMeta to be non-null, so the profile opens whenever
            // user meta is loaded, whatever the connectivity. When it is null, the toast shows
            // only while online; offline, the click does nothing beyond closing the menu.
            if (DataHelper.checkInternetConnection(this@AttendanceActivity) && DataHelper.arrUserMeta != null
                || !DataHelper.checkInternetConnection(this@AttendanceActivity) && DataHelper.arrUserMeta != null
            ) {
                val intent = Intent(this@AttendanceActivity, ProfileActivity::class.java)
                intent.putExtra("showGuardians", false)
                startActivity(intent)
            } else if (DataHelper.checkInternetConnection(this@AttendanceActivity) && DataHelper.arrUserMeta == null) {
                Toast.makeText(
                    this,
                    "Please wait profile loading..",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
        // Unlike the other entries, this one logs no analytics event.
        findViewById<TextView>(R.id.changePasssword).setOnClickListener(View.OnClickListener { v: View? ->
            slidingRootNav!!.closeMenu()
            val intent = Intent(this@AttendanceActivity, ChangePasswordActivity::class.java)
            startActivity(intent)
        })

        findViewById<TextView>(R.id.txtNotifications).setOnClickListener { v: View? ->
            run {
                params.putString("button_events", "notificationsParent")
                (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    params
                )
                slidingRootNav!!.closeMenu()
                val intent = Intent(this@AttendanceActivity, NotificationActivity::class.java)
                startActivity(intent)
            }
        }

        findViewById<TextView>(R.id.txtDashboard).setOnClickListener(View.OnClickListener { v: View? ->
            params.putString("button_events", "dashboardParent")
            (application as AnalyticsApplication).logEvent(
                "neotrack_button_events",
                params
            )
            // The Dashboard entry only closes the drawer and opens no other screen.
            closeSidePanel()
        })
        findViewById<TextView>(R.id.txtContactUs).setOnClickListener(View.OnClickListener { v: View? ->
            params.putString("button_events", "contactusParent")
            (application as AnalyticsApplication).logEvent(
                "neotrack_button_events",
                params
            )
            val intent = Intent(this@AttendanceActivity, ContactUsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        })
        findViewById<Button>(R.id.btnLogout).setOnClickListener(View.OnClickListener { v: View? ->
            params.putString("button_events", "logoutParent")
            (application as AnalyticsApplication).logEvent(
                "neotrack_button_events",
                params
            )
            // Offline, logout sends no request and shows no message; it only closes the drawer.
            // Online, it shows the progress overlay until logoutResponse hides it.
            if (DataHelper.checkInternetConnection(this@AttendanceActivity)) {
                if (slidingRootNav != null) slidingRootNav!!.closeMenu()
                findViewById<RelativeLayout>(R.id.lytProgressAttendance).setVisibility(View.VISIBLE)
                RequestManager.logout(
                    this@AttendanceActivity,
                    "logoutResponse",
                    DataHelper.getDefaults(this@AttendanceActivity, "authToken")
                )
            } else closeSidePanel()
        })
    }

    /**
     * Treats the reply as a success only when "status" is exactly the string "success". A missing
     * key makes JSONObject.get throw, and any other status falls into the error toast. The
     * progress overlay is hidden on every path.
     */
    fun logoutResponse(response: String, type: String) {
        try {
            val jsonObject = JSONObject(response)
            if (jsonObject.get("status") != null && (jsonObject.get("status") == "success")) {
                // Defaults are cleared first and DeviceId is then written back from ANDROID_ID, so
                // the device id is kept. If the order were reversed, it would be wiped.
                DataHelper.clearDefaults(this)
                DataHelper.setDefaults(
                    this, "DeviceId", Settings.Secure.getString(
                        applicationContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                    )
                )
                DatabaseHelper.clearDatabase(this)
                slidingRootNav!!.closeMenu()
                DataHelper.setDefaults(this, "authToken", "")
                // finishAffinity removes this task's activities before the login screen starts, so
                // back cannot return to a logged-out screen.
                finishAffinity()
                startActivity(Intent(this, LoginWithMobileActivity::class.java))
            } else {
                Toast.makeText(this, "Error While Logout!", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Error While Logout!", Toast.LENGTH_LONG).show()
        }
        findViewById<RelativeLayout>(R.id.lytProgressAttendance).setVisibility(View.GONE)
    }

    fun closeSidePanel() {
        // Does nothing when there is no drawer or the drawer is already closed.
        if (slidingRootNav != null) if (slidingRootNav!!.isMenuOpened()) slidingRootNav!!.closeMenu()
    }

    /**
     * Turns the labels into an inclusive whole-day range. For example, "From : 5-3-2024" becomes
     * "5-3-2024 00:00:01", and the To label gets " 23:59:59". The order of the two dates is not
     * checked.
     */
    fun getFromTo() {
        // The labels read "From : d-m-yyyy" / "To : d-m-yyyy"; the date is the part after ": "
        val from = findViewById<TextView>(R.id.fromdateAtt).text.toString()
            .split(": ")[1] + " 00:00:01"
        val to = findViewById<TextView>(R.id.todateAtt).text.toString()
            .split(": ")[1] + " 23:59:59"
        reqAttendance(from, to)
    }

    fun reqAttendance(from: String, to: String) {
        try {
            // The overlay is shown before the body is built. attendanceResponse hides it when the
            // reply arrives.
            findViewById<RelativeLayout>(R.id.lytProgressAttendance).setVisibility(View.VISIBLE)
            val inputData = JSONObject()
            // Both ends go through DataHelper.convertDateToGMTmillis, which receives the "d-m-yyyy
            // HH:mm:ss" strings that getFromTo builds. The fixed appType, requestId and
            // operationId values are sent with every request.
            inputData.put("from", DataHelper.convertDateToGMTmillis(from))
            inputData.put("to", DataHelper.convertDateToGMTmillis(to))
            inputData.put("appType", 2)
            inputData.put("requestId", 103)
            inputData.put("operationId", 5)
            RequestManager.attendance(
                this,
                "attendanceResponse",
                inputData.toString(),
                DataHelper.getDefaults(this, "authToken")
            )
        } catch (e: Exception) {
        }
    }

    /**
     * The overlay is hidden before parsing, so a reply that fails to parse still removes it. If
     * the status is not "success", nothing else changes and the list keeps its previous adapter.
     */
    fun attendanceResponse(response: String, type: String) {
        try {
            findViewById<RelativeLayout>(R.id.lytProgressAttendance).setVisibility(View.GONE)
            val gson: Gson = GsonBuilder().create()
            val attendance: Attendance = gson.fromJson<Attendance>(response, Attendance::class.java)
            if (attendance.status != null && "success" == attendance.status) {
                // On success, the records are stored in DataHelper.arrAttendance and a new adapter
                // replaces the list's contents on every fetch.
                DataHelper.arrAttendance = attendance.data
                val adapter: AttendanceListAdapter =
                    AttendanceListAdapter(this, attendance.data)
                val lstAttendance: RecyclerView =
                    findViewById<RecyclerView>(R.id.attendanceListAdap)
                lstAttendance.setAdapter(adapter)
            }
        } catch (e: Exception) {
        }
    }
}
