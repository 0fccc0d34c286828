/*
 * Exercises the admin side through Host against the local backend: sign-in, the dashboard's
 * schools, counts, filters and polling, per-row trip progress, the forced-update popup, the live
 * vehicle map, history, the time filter and unit conversions. Host.wait advances the app's own
 * clock, so ten-second polls take no real time; only the moving bus needs a real sleep. Most tests
 * start from admin(), which fails early if sign-in does not reach AdminMainActivity.
 */
package com.oblevan.app

import android.content.Intent
import android.os.AsyncTask
import android.view.View
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.oblevan.app.activity.AdminMainActivity
import com.oblevan.app.activity.AdminMapActivity
import com.oblevan.app.activity.TimeFilterActivity
import com.oblevan.app.fragment.AdminMapViewFragment
import com.oblevan.app.model.Vehicle
import com.oblevan.app.model.adapter.VehiclesListAdapter
import com.oblevan.app.model.helper.DataHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class AdminTest {
    @Before
    fun backend() {
        // Runs before each test: the server starts once, but each sandbox needs the base URLs set
        // again.
        Host.backend()
    }

    /** Signs in as the backend's admin with the password, from the app's start. */
    private fun admin(): Host {
        // Fifteen seconds of app clock leave time for the login answer and the dashboard to open.
        val h = Host().launch().wait(2.0).click("txtLoginWithCredentials")
            .type("etMobileNumberCredentials", "9800000001").type("edtPassword", "admin123").click("btnLogin").wait(15.0)
        assertEquals(AdminMainActivity::class.java, h.activity.javaClass)
        return h
    }

    /**
     * The adapter's current rows, after any type or name filter.
     */
    private fun vehicles(h: Host) = ((h.view("rvVehicles") as RecyclerView).adapter as VehiclesListAdapter).arrData

    private fun mapFragment(h: Host) =
        (h.activity as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<AdminMapViewFragment>().single()

    /**
     * Five vehicles with statuses 1, 3, 4, 2, 2: status 2 counts as off trip twice, and the other
     * three split into two in progress and one completed.
     */
    private val fleet = """[{"clientId":"a","name":"Alpha","status":"1"},{"clientId":"b","name":"Beta","status":"3"},
        {"clientId":"c","name":"Gamma","status":"4"},{"clientId":"d","name":"Delta","status":"2"},{"clientId":"e","name":"Echo","status":"2"}]"""

    @Test
    fun dashboardShowsTheSchoolsFleetFiltersAndRefreshes() {
        val h = admin()
        // Three schools in the spinner; the second has one vehicle, the third none and the first
        // five.
        assertEquals(3, (h.view("spinnerItems") as Spinner).count)
        assertEquals("02", h.activity.findViewById<TextView>(R.id.txtNotificationsCount).text.toString())
        h.select("spinnerItems", 1).wait(12.0)
        assertEquals(listOf("V201"), vehicles(h).map { it.clientId })
        h.select("spinnerItems", 2).wait(12.0)
        assertEquals("No vehicle here", h.text("txtContext"))
        h.select("spinnerItems", 0).wait(12.0)
        assertEquals("05", h.text("txtAllVehicles"))
        // The three status counts together must cover all five vehicles.
        assertEquals(5, listOf("txtOnTripInProgress", "txtOnTripCompleted", "txtOffTrip").sumOf { h.text(it).toInt() })
        h.click("lytOffTrip").wait(0.5)
        assertTrue(vehicles(h).all { it.status == "2" } && vehicles(h).any { it.clientId == "V105" })
        // Tapping the off-trip tab moves the selector to three quarters of the screen width,
        // within 1 px.
        assertEquals(DataHelper.screenWidth * 0.75f, h.view("selector").x, 1f)
        h.click("lytAllVehicles").type("etSearch", "van")
        assertEquals(listOf("V104"), vehicles(h).map { it.clientId })
        val shown = vehicles(h)[0]
        h.wait(11.0) // the list's timer asks again and the answer replaces the shown data
        // Identity, not equality: the poll's answer builds new row objects even when the data is
        // the same.
        assertNotSame(shown, vehicles(h)[0])
    }

    /** The requests the app sends while [seconds] of its clock pass (here only the dashboard's vehicle-list polls). */
    private fun requests(h: Host, seconds: Double): Long {
        // taskCount counts every task ever given to AsyncTask's pool, so the difference counts
        // requests sent during the wait; this holds only while nothing else uses that pool.
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        val before = pool.taskCount
        h.wait(seconds)
        return pool.taskCount - before
    }

    @Test
    fun theListPollRunsOnceAfterAReconnectUnblocksAfterASchoolWithoutVehiclesAndEndsWithTheDashboard() {
        val h = admin().network(false).network(true)
        // Turning the network off and on must not start a second poll chain: 30 s at one poll per
        // 10 s gives exactly 3.
        assertEquals(3, requests(h, 30.0)) // one poll every 10 s
        h.select("spinnerItems", 2).wait(12.0)
        assertEquals("No vehicle here", h.text("txtContext"))
        h.select("spinnerItems", 0).until { it.text("txtAllVehicles") == "05" && it.view("spinnerItems").isEnabled } // a late S3 answer may come first
        assertEquals("05", h.text("txtAllVehicles"))
        assertFalse(h.shown("lytProgressAdmin"))
        h.back()
        // After leaving the dashboard no poll may be sent at all.
        assertEquals(0, requests(h, 30.0))
    }

    @Test
    fun aRunningRowShowsItsOwnProgressAlsoWithACommaDecimalSeparator() {
        val h = admin()
        (h.activity as AdminMainActivity).removeCallbacks() // the list's polls would replace the rows shown below
        val adapter = (h.view("rvVehicles") as RecyclerView).adapter as VehiclesListAdapter
        fun show(json: String) = adapter.setData(Gson().fromJson(json, Array<Vehicle.VehicleData>::class.java), "all").also { h.wait(0.1) }
        val locale = Locale.getDefault()
        // A German locale makes the decimal separator a comma; the finally block restores the
        // default so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY)
        try {
            show("""[{"clientId":"a","name":"Alpha","status":"1","onTripData":{"eta":{"covered":"42.5"}}}]""")
            assertEquals("42,5%", h.text("txtProgress"))
            // The bar holds the whole number 42 for 42.5.
            assertEquals(42, (h.view("progressBarTrip") as ProgressBar).progress)
        } finally {
            Locale.setDefault(locale)
        }
        // The same row view is rebound with a trip that has no ETA, so text and bar must be
        // cleared rather than keep the old values.
        show("""[{"clientId":"b","name":"Beta","status":"1","onTripData":{}}]""") // no ETA yet, in the same row
        assertEquals("", h.text("txtProgress"))
        assertEquals(0, (h.view("progressBarTrip") as ProgressBar).progress)
    }

    @Test
    fun forcedUpdateShowsThePopup() {
        // The chosen school index is stored first, so the relaunch below opens the dashboard for
        // that school with the session kept.
        admin().select("spinnerItems", 2).until { DataHelper.getDefaultsInt(it.activity, "schoolPosition") == 2 } // S3 forces the update; the app keeps the chosen school
        System.setProperty("oblevan_show_update_popup", "true")
        System.setProperty("oblevan_app_version", "3.0")
        try {
            // The two system properties make the relaunched app show its update dialog; the test
            // waits until it is showing and checks for its update button.
            val h = Host().launch().until { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals(AdminMainActivity::class.java, h.activity.javaClass)
            assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.update_now))
        } finally {
            System.clearProperty("oblevan_show_update_popup")
            System.clearProperty("oblevan_app_version")
        }
    }

    @Test
    fun countsGroupStatusesAndTheListFiltersByTypeAndName() {
        val h = admin()
        val a = h.activity as AdminMainActivity
        val data = Gson().fromJson(fleet, Array<Vehicle.VehicleData>::class.java)
        // setVehicleCount is private, so it is called by reflection with the five-vehicle fleet.
        AdminMainActivity::class.java.getDeclaredMethod("setVehicleCount", Array<Vehicle.VehicleData>::class.java)
            .apply { isAccessible = true }.invoke(a, data)
        assertEquals(listOf("05", "02", "01", "02"),
            listOf("txtAllVehicles", "txtOnTripInProgress", "txtOnTripCompleted", "txtOffTrip").map { h.text(it) })
        val adapter = VehiclesListAdapter(a, ArrayList(data.toList()))
        assertEquals(listOf(2, 1, 2, 5), listOf("onTripProgress", "onTripCompleted", "offTrip", "all").map { adapter.filterWithType(it) })
        // Name matching ignores case: "TA" finds Beta and Delta; with the off-trip type only Delta
        // (status 2) stays.
        adapter.filter("TA", "all")
        assertEquals(listOf("b", "d"), adapter.arrData.map { it.clientId })
        adapter.filter("ta", "offTrip")
        assertEquals(listOf("d"), adapter.arrData.map { it.clientId })
        adapter.filter("zz", "all")
        // An empty result also sets the dashboard's "No vehicle here" text.
        assertTrue(adapter.arrData.isEmpty())
        assertEquals("No vehicle here", a.findViewById<TextView>(R.id.txtContext).text.toString())
    }

    @Test
    fun vehicleMapFollowsTheBusOnEachPoll() {
        val h = admin()
        h.click("lytParent", 0).wait(3.0)
        val a = h.activity as AdminMapActivity
        assertEquals("Bus 1 - KA01 F 1101", h.text("txtVehicleTitle"))
        assertEquals("On Trip", h.text("txtType"))
        assertEquals(ContextCompat.getColor(a, R.color.colorGreenOntrip), (h.view("txtType") as TextView).currentTextColor)
        assertTrue(h.text("txtETATime").matches(Regex("\\d\\d:\\d\\d [AP]M")) && h.text("txtPercentage").endsWith("%"))
        val f = mapFragment(h)
        val points = f.drivenTripRoutes.size
        val bus = f.drivenTripMarkerEnd!!.position
        // Two lines on the map: the driven track and the reference route.
        assertTrue(points > 0 && h.mapOf()!!.polylines.size == 2)
        // Real time must pass for the server's bus to move; the following twelve seconds of app
        // clock let a poll fetch the new point.
        Thread.sleep(20500) // the backend's bus sends a point every 20 s of real time
        h.wait(12.0)
        assertTrue(f.drivenTripRoutes.size > points)
        assertNotEquals(bus, f.drivenTripMarkerEnd!!.position)
        h.drag("seekBar", 100f, 0f)
        assertTrue(h.text("txtDuration").matches(Regex("\\d\\d:\\d\\d [AP]M - ")))
        h.click("callBtn")
        // The dial request names no component, so Host records it in its log as a system request
        // instead of opening an activity.
        assertTrue(h.log.contains("DIAL tel: +919845000101"))
        h.click("switch_button_admin").wait(11.0)
        assertEquals("Off Trip", h.text("txtType"))
        assertTrue(h.text("txtKms").matches(Regex("Total Distance - [\\d.]+ kms")))
        h.click("switch_button_admin") // back to on trip; an off-trip answer without a locations list still ends the wait
        // A direct off-trip answer with no locations list must still hide the map's progress view.
        f.onUserTrackingDataReady("""{"status":"success","data":{"userid":"u","routeTrackings":[{"clientId":"V101","status":"2","offTripData":{}}]}}""", "")
        assertFalse(h.shown("lytProgressAdminMap"))
        h.click("imageButtonBack")
        assertEquals(AdminMainActivity::class.java, h.activity.javaClass)
    }

    @Test
    fun historyDrawsTheChosenRangeAndDate() {
        val h = admin()
        h.click("lytParent", 0).wait(3.0).click("btnTimeFilter")
        assertEquals(TimeFilterActivity::class.java, h.activity.javaClass)
        h.click("btnApply").wait(3.0)
        val f = mapFragment(h)
        val today = SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(Date())
        assertEquals("$today - $today", h.text("txtCalSelDate"))
        // Seven date chips, and one line whose point count equals historyRoutes: history draws
        // only the driven track.
        assertEquals(7, (h.view("rvCalenderDates") as RecyclerView).adapter!!.itemCount)
        assertTrue(f.historyRoutes.isNotEmpty())
        assertEquals(f.historyRoutes.size, h.mapOf()!!.polylines.single().points.size)
        // Tapping the fourth date shows that single date instead of a range.
        h.click("txtDate", 3).wait(3.0)
        assertEquals(today, h.text("txtCalSelDate"))
        assertEquals(f.historyRoutes.size, h.mapOf()!!.polylines.single().points.size)
        // The third vehicle has no history for the range, so the app shows a toast instead of
        // drawing.
        h.click("imageButtonBack").click("lytParent", 2).wait(4.0).click("btnTimeFilter").click("btnApply").wait(3.0)
        assertEquals("No Data for given time", h.toasts().last())
    }

    @Test
    fun timeFilterReturnsTheRangeInTwelveHourTimes() {
        val h = Host().launch(Intent(RuntimeEnvironment.getApplication(), TimeFilterActivity::class.java))
        val t = h.activity
        // Hour row 11 is 12 and minute row 3 is 03, so the start becomes 12:03 PM.
        h.click("txtFromTime").select("lvHours", 11).select("lvMinutes", 3).click("txtPM")
        assertEquals("12:03\tPM", h.text("txtFromTime"))
        h.click("txtUntilTime").select("lvHours", 10) // the end time keeps its own minute and PM
        assertEquals("11:59\tPM", h.text("txtUntilTime"))
        // Switching the end to AM puts 11:59 AM before 12:03 PM, so the range is refused and the
        // screen stays open.
        h.click("txtUntilTime").click("txtAM").click("btnApply")
        assertEquals("End date should before start date!!!", h.toasts().last())
        assertFalse(t.isFinishing)
        h.click("txtPM").click("btnApply")
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
        val result = shadowOf(t).resultIntent
        assertEquals("$day 12:03:00", result.getStringExtra("startDate"))
        // The returned extras use 24-hour times with today's date: 12:03 PM stays 12:03:00 and
        // 11:59 PM becomes 23:59:00.
        assertEquals("$day 23:59:00", result.getStringExtra("endDate"))
    }

    @Test
    fun speedAndDistanceInKmOrMiles() {
        val a = Robolectric.buildActivity(AdminMapActivity::class.java).setup().get()
        // Distance arrives in metres: 2500 becomes 2.5 kms, and the speed line shows the third
        // argument, 30.
        a.setMaxSpeedAndDistance("45", "2500", "30")
        assertEquals("Speed - 30 kmph", a.findViewById<TextView>(R.id.txtUserMessage).text.toString())
        assertEquals("Total Distance - 2.5 kms", a.findViewById<TextView>(R.id.txtKms).text.toString())
        // countrycode is private, so reflection switches the screen to miles.
        a.javaClass.getDeclaredField("countrycode").apply { isAccessible = true }.set(a, "US")
        a.setMaxSpeedAndDistance("", "2500", "30")
        assertEquals(View.GONE, a.findViewById<View>(R.id.txtUserMessage).visibility)
        // 2500 m is about 1.55 miles, shown as 1.6; an empty first argument hides the speed line.
        assertEquals("Total Distance - 1.6 miles", a.findViewById<TextView>(R.id.txtKms).text.toString())
        assertEquals("30 mph", DataHelper.kmphAndMphConversion("US", "30"))
        assertEquals("1 miles", DataHelper.milesAndKmsConversion("US", "1609.34"))
        // 1609.34 m rounds to 1 mile and 360 m to 0.4 kms, one decimal at most.
        assertEquals("0.4 kms", DataHelper.milesAndKmsConversion("IN", "360"))
    }
}
