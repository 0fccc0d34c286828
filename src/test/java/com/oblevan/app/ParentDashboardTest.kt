/*
 * Drives the parent's dashboard under Robolectric through Host. Each test signs in through the
 * mobile-number and OTP screens and waits for the map fragment. It then clicks, types, drags or
 * feeds JSON answers straight into ParentMainActivity and ParentMapViewFragment, and checks the
 * views, the fragment's driven route and what DatabaseHelper stored. FirebaseConfig and DataHelper
 * hold static state, so a test that changes FirebaseConfig flags restores them with
 * fetchRemoteConfigValues in a finally block. The profile, child and answer helpers build the
 * server responses those tests inject.
 */
package com.oblevan.app

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.oblevan.app.activity.*
import com.oblevan.app.fragment.ParentMapViewFragment
import com.oblevan.app.model.Location
import com.oblevan.app.model.RouteTrack
import com.oblevan.app.model.Type
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.view.RoundCornerProgressBar
import com.oblevan.app.service.FirebaseConfig
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Every test starts from its own sign-in, so it never depends on the screen another test left
 * behind.
 */
@RunWith(RobolectricTestRunner::class)
class ParentDashboardTest {
    /**
     * Helpers shared by the tests; the Host extension below is visible inside them as well.
     */
    companion object {
        /** Signs in with the OTP as the app's user does; returns once the next screen has loaded. */
        fun signIn(mobile: String = "9876543210"): Host {
            // Starts the backend in this JVM before the app launches, so the login and OTP calls
            // have a server to answer them.
            Host.backend()
            // Waits for the login screen, because the launcher activity may pass through other
            // screens first.
            val host = Host().launch().until { it.activity is LoginWithMobileActivity }
            host.type("etMobileNumber", mobile).click("btnLogin").until { it.activity is OTPActivity }
            // The OTP is looked up by the number with 91 in front, so the default mobile gives
            // 919876543210. The wait ends on whatever screen follows OTPActivity, not on a named
            // one.
            return host.otp("91$mobile").until { it.activity !is OTPActivity }
        }

        /** Signs in as the parent and waits until the map shows the reference route and the driven route. */
        fun dashboard(): Host = signIn().until { h -> (runCatching { h.mapOf()!!.polylines.size }.getOrNull() ?: 0) >= 2 }

        /**
         * Finds the map fragment among the activity's support fragments. first throws
         * NoSuchElementException if none is attached, and the cast throws if the activity isn't an
         * AppCompatActivity.
         */
        fun Host.fragment() = (activity as AppCompatActivity).supportFragmentManager.fragments.first { it is ParentMapViewFragment } as ParentMapViewFragment
    }

    @Test
    fun dashboardShowsTheChildTheHelpAndTheTerms() {
        val host = dashboard()
        assertEquals("Aarav Sharma", host.text("txtChildName"))
        assertEquals("5 A", host.text("txtClassStandard"))
        assertEquals("Priya Sharma", host.text("txtName"))
        assertEquals(2, (host.view("spinnerBus") as Spinner).count)
        assertEquals("Bus 1 - KA01 F 1101", host.text("txtSpinnerTitle"))
        // Clicking the help overlay's steps in this order walks through it to the end, after which
        // the more-options and child steps must both be hidden.
        for (id in listOf("child_layout", "vehicle_layout", "currentLocLayout", "notificationLayout", "moreOptionsLayout")) host.click(id)
        assertFalse(host.shown("moreOptionsLayout") || host.shown("child_layout"))
        // The terms prompt depends on the profile, so it is accepted only when it appears.
        if (host.shown("accept")) host.click("accept").wait(2.0)
        host.until { it.shown("ratingBar") }.click("rateLater")
        // A second launch must show none of the help, terms or rating prompts, which proves the
        // answers given above outlast the first activity.
        val again = Host().launch().until { it.activity is ParentMainActivity && it.shown("txtChildName") }.wait(2.0)
        assertFalse(again.shown("accept") || again.shown("child_layout") || again.shown("ratingBar"))
    }

    @Test
    fun liveTrackingMovesTheBusOnEachPoll() {
        val host = dashboard().until { it.shown("lytProgress") }
        val map = host.mapOf()!!
        val fragment = host.fragment()
        val before = fragment.drivenTripRoutes.size
        val bus = fragment.drivenTripMarkerEnd!!.position
        assertTrue(map.markers.size >= 4) // start, bus, stops, home
        assertEquals(View.VISIBLE, host.view("lytProgress").visibility)
        assertTrue(host.text("txtEndProgressTime").isNotEmpty())
        assertTrue(host.text("btnEtaTime").startsWith("Reaching the"))
        assertTrue(host.text("text_timeline_title").contains("started the"))
        // Real time must pass for the backend to add a point: this sleeps until 21 s after the
        // newest point's timestamp. A point stamped 5 s ago gives a 16 s sleep. maxOf keeps the
        // value at 0 or above, since Thread.sleep throws on a negative time.
        Thread.sleep(maxOf(0, fragment.drivenTripRoutes.last().ti + 21000 - System.currentTimeMillis()))
        // Then the app's clock runs 11 s so that its poll fetches the new point.
        host.wait(11.0)
        assertTrue(fragment.drivenTripRoutes.size > before)
        assertNotEquals(bus, fragment.drivenTripMarkerEnd!!.position)
        // The driven line is the polyline whose point count matches the grown route list.
        assertTrue(map.polylines.any { it.points.size == fragment.drivenTripRoutes.size })
    }

    @Test
    fun switchingVehicleChildAndTripView() {
        val host = dashboard()
        // The second vehicle's route id begins with V102, and the wait also lets its loading
        // spinner close.
        host.select("spinnerBus", 1).until { it.fragment().routeId.startsWith("V102") && !it.shown("lytProgressMain") }
        assertEquals("Bus 2 - KA01 F 1102", host.text("txtSpinnerTitle"))
        host.select("spinnerBus", 0).until { it.fragment().currentState == 1 }
        // Toggling the switch moves the fragment from state 1 to state 2 and sets the static
        // DataHelper.offTrip flag. In state 2 the ETA area shows the empty-state message instead
        // of progress.
        host.click("switch_button").until { it.fragment().currentState == 2 }
        assertTrue(DataHelper.offTrip)
        assertEquals(View.VISIBLE, host.view("lytProgressEmpty").visibility)
        assertEquals("The ETA shows when the trip starts.", host.text("lytProgressEmptyMessage"))
        host.click("switch_button").until { it.fragment().currentState == 1 }
        // Opens the child list and picks its second entry. The second child has a single vehicle
        // and no live data, so the spinner holds one item and the no-network text reports lost
        // communication.
        host.click("lytChildImage").click("lytParent", 1).until { it.text("txtChildName") == "Diya Sharma" && it.fragment().currentState == 2 }
        assertEquals(1, (host.view("spinnerBus") as Spinner).count)
        assertTrue(host.text("txtNoNetworkMsg").startsWith("Lost communication with vehicle. last updated"))
    }

    @Test
    fun playbackMyLocationAndLayers() {
        val host = dashboard().until { it.shown("lytProgress") }
        val map = host.mapOf()!!
        val markers = map.markers.size
        // A 60 px horizontal drag moves the seek bar off 0. Its progress is then used as an index
        // into drivenTripRoutes.
        host.drag("seekBarParent", 60f, 0f)
        val seek = host.view("seekBarParent") as SeekBar
        assertTrue(seek.progress > 0)
        val point = host.fragment().drivenTripRoutes[seek.progress]
        assertEquals(DataHelper.convertTimeStampToDate(point.ti.toString(), "hh:mm aa"), host.text("seekbar_text").trim())
        // Playback adds exactly one marker, markerDragSlide, placed at the chosen point's
        // latitude.
        assertEquals(markers + 1, map.markers.size)
        assertEquals(point.lat, host.fragment().markerDragSlide!!.position.latitude, 1e-9)
        // My-location recentres the camera on the bus marker after the 1 s of app time.
        host.click("btnMyLocation").wait(1.0)
        assertEquals(host.fragment().drivenTripMarkerEnd!!.position, map.cameraPosition.target)
        assertFalse(host.shown("mapStyles"))
        assertTrue(host.click("layers").shown("mapStyles"))
        assertFalse(host.click("layers").shown("mapStyles"))
    }

    @Test
    fun menuOpensEachScreen() {
        val host = dashboard()
        val items = listOf("txtAbout" to AboutUsActivity::class.java, "txtMyProfile" to ProfileActivity::class.java,
            "txtMyAttendance" to AttendanceActivity::class.java,
            "changePasssword" to ChangePasswordActivity::class.java, "txtNotifications" to NotificationActivity::class.java,
            "txtContactUs" to ContactUsActivity::class.java)
        for ((id, screen) in items) {
            // Each entry is opened from the toolbar menu and then finished, and the 0.5 s waits
            // let the dashboard resume before the next entry.
            host.navigate("toolbarMain").click(id).wait(0.5)
            assertEquals(id, screen, host.activity.javaClass)
            host.activity.finish()
            host.wait(0.5)
        }
        // Guardians is hidden in the menu whatever showGuardians says (both branches of onCreate hide it)
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.txtGuardian).visibility)
        host.navigate("toolbarMain").click("help")
        assertTrue(host.shown("overlayLayout") && host.shown("child_layoutHelp"))
        host.navigate("toolbarMain").click("txtDashboard")
        assertEquals(ParentMainActivity::class.java, host.activity.javaClass)
        assertFalse(host.shown("txtOffers"))
        (host.activity as ParentMainActivity).profileResponse(profile("QA", "showAttendance" to true), "")
        FirebaseConfig.isBusAttendance = true
        try {
            host.navigate("toolbarMain").click("txtMyAttendance")
            assertEquals(AttendanceActivityTrans::class.java, host.wait(0.5).activity.javaClass)
            host.activity.finish()
            host.wait(0.5)
            host.navigate("toolbarMain").click("txtOffers")
            assertEquals(OffersActivity::class.java, host.wait(0.5).activity.javaClass)
        } finally {
            // Restores the remote-config flags even if an assertion fails, since they are static
            // and other tests would see them.
            FirebaseConfig.fetchRemoteConfigValues()
        }
    }

    /**
     * Builds a successful profile answer with one child and one tracker, V101. Tracking is on,
     * terms and force-update are off, and the extra pairs override these because putAll runs after
     * the defaults. The school argument fills countryCode.
     */
    private fun profile(school: String, vararg extra: Pair<String, Any>): String {
        val details = mutableMapOf<String, Any>("name" to "School", "showTracking" to true, "showTerms" to false, "forceAppUpdate" to false)
        details.putAll(extra)
        return Gson().toJson(mapOf("status" to "success", "data" to mapOf("userMetaDetails" to listOf(mapOf(
            "userProfile" to mapOf("userid" to "C201", "name" to "Aarav Sharma", "classStd" to "5 A", "parentName" to "Priya Sharma", "countryCode" to school),
            "schoolDetails" to details, "trackerDetails" to listOf(mapOf("clientId" to "V101", "name" to "Bus 1")))))))
    }

    /**
     * One profile entry for the multi-child answer. The tracking flag sets both showTracking and
     * showPinBP, so the pin button shows only for a tracked school.
     */
    private fun child(id: String, name: String, tracking: Boolean, vehicle: String) = mapOf(
        "userProfile" to mapOf("userid" to id, "name" to name, "classStd" to "2 B", "parentName" to "Priya Sharma", "countryCode" to "IN"),
        "schoolDetails" to mapOf("name" to "School", "showTracking" to tracking, "showTerms" to false, "showPinBP" to tracking),
        "trackerDetails" to listOf(mapOf("clientId" to vehicle, "name" to "Bus")))

    @Test
    fun childPositionCountsChildrenWithoutTracking() {
        val host = dashboard()
        val main = host.activity as ParentMainActivity
        // a tapped notification for Diya; before her in the profile a child whose school has no tracking
        DataHelper.setDefaults(main, "notification_userId", "C202")
        DataHelper.setDefaults(main, "notification_vehicleid", "V105")
        main.profileResponse(Gson().toJson(mapOf("status" to "success", "data" to mapOf("userMetaDetails" to listOf(
            child("C203", "Kabir Menon", false, "V201"), child("C201", "Aarav Sharma", true, "V101"), child("C202", "Diya Sharma", true, "V105"))))), "")
        host.until { it.text("txtChildName") == "Diya Sharma" && it.fragment().routeId == "V105_C202" }
        // Aarav from the child list: the map reads his school (pin button shown), not Kabir's
        host.click("lytChildImage").click("lytParent", 0).until { it.fragment().routeId == "V101_C201" }
        assertTrue(host.shown("btnPinBoardingPoint"))
    }

    @Test
    fun profileResponseBranches() {
        val host = dashboard()
        val main = host.activity as ParentMainActivity
        // The name is cleared first, so the wait below can only pass once the revert answer has
        // filled it in again.
        main.findViewById<TextView>(R.id.txtChildName).text = ""
        // A revert answer with an empty child list still restores the dashboard to the first
        // child.
        main.profileResponse("{\"status\":\"success\",\"data\":{\"revert\":true,\"userMetaDetails\":[]}}", "")
        host.until { it.text("txtChildName") == "Aarav Sharma" }
        main.profileResponse("{\"status\":\"fail\",\"message\":\"x\"}", "")
        assertTrue(host.toasts().contains("Error While getting profile data"))
        // A plain "Request Timeout" body, not JSON, gives the slow-connection message.
        main.profileResponse("Request Timeout", "")
        assertEquals("Slow connection. Fetching data from server...", host.text("txtNoNetworkMsg"))
        main.profileResponse(profile("IN", "showTerms" to true), "")
        assertTrue(host.wait(0.5).shown("accept"))
        // With the popup flag on and appVersion set, a profile with forceAppUpdate must open a
        // dialog that holds update_now.
        FirebaseConfig.showUpdatePopup = true
        FirebaseConfig.appVersion = 3.1
        try {
            main.profileResponse(profile("IN", "forceAppUpdate" to true), "")
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing && dialog.findViewById<View>(R.id.update_now) != null)
        } finally {
            FirebaseConfig.fetchRemoteConfigValues()
        }
    }

    @Test
    fun slowConnectionMessageAndEtaLegs() {
        val host = dashboard()
        val main = host.activity as ParentMainActivity
        // A timestamp 10,000 ms old reads as 10 or 11 seconds, depending on when the text is
        // computed, hence the 1[01] in the pattern.
        main.setInternetSlowMessage(System.currentTimeMillis() - 10_000, false, false)
        assertTrue(host.text("txtNoNetworkMsg").matches(Regex("Slow connection. Fetching data from server... last updated 1[01] seconds ago")))
        // With the third argument true, the message gives the date and time of the last update
        // instead of a count of seconds.
        main.setInternetSlowMessage(1_700_000_000_000, false, true)
        assertEquals("Slow connection. Fetching data from server.. last updated " +
            DataHelper.convertTimeStampToDate("1700000000000", "dd-MM-yyy hh:mm a"), host.text("txtNoNetworkMsg"))
        // A timestamp of -1 with the second argument true drops the "last updated" part and shows
        // only lost communication.
        main.setInternetSlowMessage(-1, true, false)
        assertEquals("Lost communication with vehicle.", host.text("txtNoNetworkMsg"))

        val start = "1700000000000"
        fun legs(json: String) = Gson().fromJson(json, Array<RouteTrack.Eta>::class.java)
        // The end time is cleared so that the next assertion shows a single leg never writes it.
        main.findViewById<TextView>(R.id.txtEndProgressTime).text = ""
        // One leg with 40 covered fills the first bar to 40 and puts that leg's time in the middle
        // label.
        main.eta(legs("[{\"covered\":\"40\",\"time\":\"1700000600000\"}]"), start, 1, "")
        assertEquals(40f, (host.view("progressBarFirst") as RoundCornerProgressBar).progress)
        assertEquals(DataHelper.convertTimeStampToDate("1700000600000", "hh:mm a"), host.text("txtMiddleProgressTime"))
        assertEquals("", host.text("txtEndProgressTime"))
        // With two legs, the second bar takes the second leg's 30 and the end label takes its
        // time. The start label comes from the start argument.
        main.eta(legs("[{\"covered\":\"100\",\"time\":\"1700000600000\"},{\"covered\":\"30\",\"time\":\"1700001200000\"}]"), start, 1, "")
        assertEquals(30f, (host.view("progressBarSecond") as RoundCornerProgressBar).progress)
        assertEquals(DataHelper.convertTimeStampToDate("1700001200000", "hh:mm a"), host.text("txtEndProgressTime"))
        assertEquals(DataHelper.convertTimeStampToDate(start, "hh:mm a"), host.text("txtStartProgressTime"))
        main.eta(arrayOf(), "", 0, "The ETA shows when the trip starts.")
        assertEquals(View.VISIBLE, host.view("lytProgressEmpty").visibility)
        assertEquals("The ETA shows when the trip starts.", host.text("lytProgressEmptyMessage"))
    }

    /**
     * Builds a tracking answer for user C201 with one point per timestamp, each 0.001 further
     * north. Status "1" gives on-trip data with clearRouteData "true" and the first timestamp as
     * startTime; any other status gives off-trip data. returnBackKey is the last timestamp, so the
     * stored key can be checked against it.
     */
    private fun answer(client: String, status: String, tis: List<Long>, doRefresh: Boolean = false): String {
        val locs = tis.mapIndexed { i, ti -> mapOf("ti" to ti, "lat" to 12.95 + i * 0.001, "lon" to 77.6, "sp" to 20, "di" to 0, "co" to 90) }
        val data = if (status == "1") "onTripData" to mapOf("type" to 1, "clearRouteData" to "true", "refRouteId" to "V101-1",
            "startTime" to "${tis.first()}", "locations" to locs) else "offTripData" to mapOf("clearRouteData" to "false", "locations" to locs)
        return Gson().toJson(mapOf("status" to "success", "data" to listOf(mapOf("userid" to "C201", "routeTrackings" to listOf(mapOf(
            "clientId" to client, "status" to status, "returnBackKey" to tis.last(), "doRefresh" to "$doRefresh", data))))))
    }

    @Test
    fun trackingAnswerClearRouteIdChangedAndRefresh() {
        val host = dashboard().wait(2.0)
        val fragment = host.fragment()
        val threads = HashSet<Thread>()  // where points join the driven route
        // Wraps the route list so that every add records its thread. The last assertion then shows
        // that all points, even those from background answers, joined on the main looper.
        fragment.drivenTripRoutes = object : ArrayList<Location>(fragment.drivenTripRoutes) {
            override fun add(element: Location) = super.add(element).also { threads.add(Thread.currentThread()) }
        }
        val now = System.currentTimeMillis()
        fragment.onUserTrackingDataReady(answer("V101", "1", listOf(now - 2000, now - 1000)), "")
        host.until { DatabaseHelper.getTracks("V101_C201", Type.ON_TRIP, 0).firstOrNull()?.ti == now - 2000 }
        assertEquals(now - 2000, fragment.drivenTripRoutes.first().ti)
        assertTrue(DatabaseHelper.getReturnKey("V101_C201_key") >= now - 1000)

        // An answer for V102 is stored under V102_C201 but leaves the V101 driven route untouched
        // and sets currentState to -1.
        fragment.onUserTrackingDataReady(answer("V102", "1", listOf(now - 500)), "")
        host.wait(0.5)
        assertEquals(listOf(now - 500), DatabaseHelper.getTracks("V102_C201", Type.ON_TRIP, 0).map { it.ti })
        assertEquals(now - 2000, fragment.drivenTripRoutes.first().ti)
        assertEquals(-1, fragment.currentState)

        // doRefresh clears the stored key to -1 and the V101 on-trip tracks before the call
        // returns, as the unwaited assertions show. A fresh fetch then sets the key again and the
        // route grows past two points.
        fragment.onUserTrackingDataReady(answer("V101", "1", listOf(now), doRefresh = true), "")
        assertEquals(-1L, DatabaseHelper.getReturnKey("V101_C201_key"))
        assertTrue(DatabaseHelper.getTracks("V101_C201", Type.ON_TRIP, 0).isEmpty())
        host.until { DatabaseHelper.getReturnKey("V101_C201_key") > 0 && it.fragment().drivenTripRoutes.size > 2 }
        assertEquals(setOf(Looper.getMainLooper().thread), threads)
    }
}
