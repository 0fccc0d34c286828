/*
 * Robolectric tests of the remaining screens against a backend set up before each test, with the
 * frame clock paused. Signing in leads to the notification list, attendance for a chosen range,
 * bus attendance, the contact and about screens and offers; manual attendance, feedback and class
 * selection are started by their intents alone. Push messages are delivered to the app, and the
 * posted notification is read from the shadow notification manager. Remote Config flags are turned
 * on through system properties and applied again around a block. Two tests run a local HTTP
 * server, one to capture the attendance request body and one to count image fetches. newProcess
 * clears Glide's static instances, so the next load builds Glide and its disk cache anew and a
 * disk-cache hit can be told from a fresh fetch.
 */
package com.oblevan.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import com.bumptech.glide.request.Request
import com.oblevan.app.activity.AboutUsActivity
import com.oblevan.app.activity.AttendanceActivity
import com.oblevan.app.activity.AttendanceActivityTrans
import com.oblevan.app.activity.FeedBackActivity
import com.oblevan.app.activity.ManualAttendanceActivity
import com.oblevan.app.activity.NotificationActivity
import com.oblevan.app.activity.OffersActivity
import com.oblevan.app.activity.ParentMainActivity
import com.oblevan.app.activity.SelectionActivity
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.service.FirebaseConfig
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun backend() {
        Host.backend()
        ShadowChoreographer.setPaused(true) // frames follow the clock: the dashboard's endless blink would not let idle() end
    }

    /** Signs in from the app's start with the password, as the user does. */
    private fun signIn(mobile: String = "9876543210", password: String = "parent123") = Host().launch()
        .click("txtLoginWithCredentials").type("etMobileNumberCredentials", mobile).type("edtPassword", password)
        .click("btnLogin").wait(5.0)


    /**
     * Counts the adapter's items rather than the laid-out children, so rows off screen count too.
     */
    private fun Host.rows(id: String = "attendanceListAdap") = (view(id) as RecyclerView).adapter!!.itemCount

    /** Turns a Remote Config flag on (a fetched value) for [block]. */
    private fun <T> flag(key: String, block: () -> T): T {
        // The flag is set as a system property and the config is applied, so the app reads it as a
        // fetched value.
        System.setProperty(key, "true")
        FirebaseConfig.applyRemoteConfig()
        try {
            return block()
        } finally {
            System.clearProperty(key)
            FirebaseConfig.applyRemoteConfig()
        }
    }

    /**
     * Returns a calendar set a whole number of days from now; negative offsets give past days.
     */
    private fun day(offset: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, offset) }

    /**
     * Builds day-month-year without zero padding, with Calendar's 0-based month raised by one; day
     * 5 of Calendar month 2 gives 5-3 followed by the year.
     */
    private fun label(c: Calendar) = "${c[Calendar.DAY_OF_MONTH]}-${c[Calendar.MONTH] + 1}-${c[Calendar.YEAR]}"

    /**
     * The date picker takes a 1-based month, hence the +1 on both ends.
     */
    private fun Host.pickRange(from: Calendar, to: Calendar) = click("from")
        .date(from[Calendar.YEAR], from[Calendar.MONTH] + 1, from[Calendar.DAY_OF_MONTH]).wait(3.0)
        .click("to").date(to[Calendar.YEAR], to[Calendar.MONTH] + 1, to[Calendar.DAY_OF_MONTH]).wait(3.0)

    private fun lastToast() = ShadowToast.getTextOfLatestToast()

    /** Lets the app run until Glide has shown the image of the [n]th view [id]. */
    private fun Host.loaded(id: String, n: Int = 0) = until { runCatching { (it.view(id, n).tag as Request).isComplete }.getOrDefault(false) }

    /** The app's process ends and a new one starts: Glide and its disk cache are built anew on the files left. */
    private fun newProcess() {
        // Clearing Glide's static instance makes the next Glide use build a new one.
        ReflectionHelpers.setStaticField(Glide::class.java, "glide", null)
        // The disk cache wrapper is held statically as well, so it is cleared too; otherwise the
        // earlier instance would be reused.
        ReflectionHelpers.setStaticField(DiskLruCacheWrapper::class.java, "wrapper", null)
    }

    /**
     * Counts the files in Glide's disk cache directory; !! fails if the directory does not exist
     * yet.
     */
    private fun diskCacheFiles() = File(app.cacheDir, "image_manager_disk_cache").list()!!.size

    private fun latestNotification() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.lastOrNull()

    /** Delivers a push message and gives the service up to 5 s to post its notification. */
    private fun Host.pushed(data: Map<String, String>) = apply {
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // Earlier notifications were cancelled just above, so any notification seen afterwards
        // comes from this push.
        push(data)
        // Up to 50 waits of 0.1 s, which stop once a notification appears; with none, this returns
        // after about 5 s.
        for (i in 1..50) if (latestNotification() == null) wait(0.1)
    }

    @Test
    fun notificationsFromTheBellNewestFirst() {
        val host = signIn().click("notiButton").wait(3.0)
        val a = host.activity as NotificationActivity
        val ids = a.data.map { it.id }
        // N3 must come before N2, and N2 before N1; the 0 lower bound also fails the test if N3 is
        // missing, since indexOf then returns -1.
        assertTrue(ids.indexOf("N3") in 0 until ids.indexOf("N2") && ids.indexOf("N2") < ids.indexOf("N1"))
        // The notification times must be in descending order.
        assertEquals(a.data.map { it.time.toLong() }.sortedDescending(), a.data.map { it.time.toLong() })
        assertEquals(a.data.size, host.rows("rvNotifications"))
        // Without the popup flag, the first row's details view is gone.
        assertEquals(View.GONE, (host.view("rvNotifications") as RecyclerView).getChildAt(0).findViewById<View>(R.id.txtDetails).visibility)
        // An empty success answer replaces the list with the empty-state text.
        a.notificationResponse("""{"status":"success","data":[]}""", "getNotifications")
        assertEquals("No Notifications yet.", host.text("txtContext"))
    }

    @Test
    fun busAttendancePopupShowsTheTappedNotificationsStudents() = flag("show_bus_attendance_popup") {
        val host = signIn().click("notiButton").wait(3.0)
        val a = host.activity as NotificationActivity
        val row = a.data.indexOfFirst { it.id == "N2" }
        // Scrolls row i into view and waits so that its view holder exists, then returns that
        // row's details view; !! fails if the row is not bound.
        fun details(i: Int) = (host.view("rvNotifications") as RecyclerView).run { scrollToPosition(i); host.wait(0.2); findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.txtDetails) }
        assertEquals(listOf(row), a.data.indices.filter { details(it).visibility == View.VISIBLE }) // only the row with details, recycled rows too
        newProcess() // Glide starts on this run's cache
        details(row).performClick()
        host.wait(1.0)
        val students = a.popupView!!.findViewById<RecyclerView>(R.id.recycleStudents)
        // The popup lists the two students of the tapped notification.
        assertEquals(2, students.adapter!!.itemCount)
        assertEquals("Aarav Sharma", students.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txtName).text)
        // Both student photos finish loading before the popup closes, so they reach the disk
        // cache.
        host.loaded("imgChildImage").loaded("imgChildImage", 1).click("closeOut").back()
        // This is the file count after the first round of photos is cached.
        val cached = diskCacheFiles()
        newProcess() // and the user opens the notification again
        details((host.click("notiButton").wait(3.0).activity as NotificationActivity).data.indexOfFirst { it.id == "N2" }).performClick()
        host.loaded("imgChildImage").loaded("imgChildImage", 1)
        assertEquals(cached + 2, diskCacheFiles()) // the photos were fetched again, not read from the disk cache
    }

    @Test
    fun busAttendanceStartScreenNotificationsWithoutDetailsAndBackWithoutTheCache() = flag("is_bus_attendance") {
        // Both flags are on for this block, nested so each is cleared on the way out.
        flag("show_bus_attendance_popup") {
            val host = signIn("9876500002", "parent234")
            assertEquals(AttendanceActivityTrans::class.java, host.activity.javaClass)
            assertEquals(1, host.menu().click("txtNotifications").wait(3.0).rows("rvNotifications")) // none has details
            host.back()
            DataHelper.arrUserMeta = null // the system ended the app's process behind the screen and restores the screen
            // Relaunching the same intent rebuilds the screen while DataHelper holds no user data,
            // and the toolbar must still show.
            host.launch(host.activity.intent).wait(2.0)
            assertEquals(View.VISIBLE, host.view("toolbarAttendance").visibility)
        }
    }

    @Test
    fun attendanceFromTheMenuForTheChosenRange() {
        val host = signIn().menu().click("txtMyAttendance").wait(3.0)
        assertEquals(AttendanceActivity::class.java, host.activity.javaClass)
        // Both ends of the range default to today.
        assertEquals("From : " + label(day(0)), host.text("fromdateAtt"))
        assertEquals("To : " + label(day(0)), host.text("todateAtt"))
        val from = day(-13)
        // The range runs from 13 to 7 days back, seven days in all.
        host.pickRange(from, day(-7)).click("submitAtt").wait(3.0)
        assertEquals("From : " + label(from), host.text("fromdateAtt"))
        val records = DataHelper.arrAttendance!!
        assertEquals(listOf("Aarav Sharma", "Diya Sharma"), records.map { it.name })
        records.forEach { assertEquals(5, it.attendance.size) } // 7 days: 5 weekdays
        // There is one list row per child.
        assertEquals(2, host.rows())
    }

    @Test
    fun attendanceAsksForItsRangeFromTheFirstToTheLastSecond() {
        val bodies = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The local server, on a free port, records each request body and answers with an empty
        // JSON object; the declared length of 2 matches the two bytes written.
        server.createContext("/") { ex ->
            bodies.add(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        val url = Constants.URL_ATTENDANCE
        try {
            val host = signIn().menu().click("txtMyAttendance").wait(3.0)
            // The URL points at the server only once the screen is open, so only the submit below
            // reaches it.
            Constants.URL_ATTENDANCE = "http://127.0.0.1:${server.address.port}/attendance"
            host.click("submitAtt").wait(2.0)
            val body = JSONObject(bodies.poll(5, TimeUnit.SECONDS)!!)
            // The expected range starts one second after today's midnight, at 00:00:01.
            val start = day(0).apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 1); set(Calendar.MILLISECOND, 0) }
            assertEquals(start.timeInMillis, body.getLong("from"))
            // The range ends 86400 - 2 seconds after its start, at 23:59:59 of the same day.
            assertEquals(start.timeInMillis + (24 * 3600 - 2) * 1000L, body.getLong("to"))
        } finally {
            // The constant is restored and the server stopped even when an assertion fails.
            Constants.URL_ATTENDANCE = url
            server.stop(0)
        }
    }

    @Test
    fun attendanceAsTheStartScreenHasTheMenu() {
        val host = signIn("9876500002", "parent234")
        assertEquals(AttendanceActivity::class.java, host.activity.javaClass)
        // As the start screen, attendance hides its back button and shows its toolbar.
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.btnBackAttendance).visibility)
        assertEquals(View.VISIBLE, host.view("toolbarAttendance").visibility)
        assertEquals("Rahul Menon", host.activity.findViewById<TextView>(R.id.txtName).text)
    }

    @Test
    fun busAttendanceFromTheMenu() = flag("is_bus_attendance") {
        val host = signIn().menu().click("txtMyAttendance").wait(3.0)
        assertEquals(AttendanceActivityTrans::class.java, host.activity.javaClass)
        host.pickRange(day(-13), day(-7)).click("submitAtt").wait(3.0)
        val records = DataHelper.arrAttendanceTrans!!
        assertEquals(listOf("Aarav Sharma", "Diya Sharma"), records.map { it.name })
        records.forEach { assertEquals(5, it.attendance.size) }
        assertEquals(2, host.rows())
        // With records present, the empty text is hidden.
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.emptyTxt).visibility)
    }

    @Test
    fun busAttendanceWithoutRecordsShowsTheEmptyText() {
        val host = signIn("9800000001", "admin123").launch(Intent(app, AttendanceActivityTrans::class.java)).wait(3.0)
        // For this account with no records, the empty text shows and the list is hidden.
        assertEquals(View.VISIBLE, host.view("emptyTxt").visibility)
        assertEquals(View.GONE, host.activity.findViewById<View>(R.id.attendanceListAdap).visibility)
    }

    @Test
    fun contactUsForTheTimeZoneHandsOnMailDialAndWeb() {
        val host = signIn().menu().click("txtContactUs").wait(3.0) // the login's country (India) set the time zone
        assertEquals("1800-555-0100", host.text("txtPhone"))
        // tap clicks the view and returns the next activity start that the shadow recorded, so
        // each tap is checked against its own intent.
        fun tap(id: String): Intent {
            host.view(id).performClick()
            return shadowOf(host.activity).nextStartedActivity
        }
        // The text and its button must each send the same mail intent.
        for (id in listOf("txtEmail", "mailButton")) {
            val mail = tap(id)
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto:support@oblevan.example", mail.dataString)
            assertEquals("Feedback - 919876543210", mail.getStringExtra(Intent.EXTRA_SUBJECT))
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("Regards,\n Priya Sharma"))
        }
        for (id in listOf("txtPhone", "callButton")) assertEquals(Intent.ACTION_DIAL to "tel:1800-555-0100", tap(id).let { it.action to it.dataString })
        for (id in listOf("txtWebAddress", "browserButton")) assertEquals(Intent.ACTION_VIEW to "http://www.oblevan.example", tap(id).let { it.action to it.dataString })
        // A package is registered with the shadow package manager before its two views are tapped.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        for (id in listOf("whatsappText", "whatsapp")) assertTrue(tap(id).dataString!!.startsWith("https://api.whatsapp.com/send?phone=919845055500&text="))
    }

    @Test
    fun aboutUsKeptElseFetchedAndKept() {
        val host = Host().launch().wait(2.0) // the login screen keeps the contact details
        val description = DataHelper.getDefaults(app, "description")
        assertTrue(description.startsWith("Oblevan keeps parents"))
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetworkInfo
        // With no network, the about screen must show the description already stored in
        // preferences.
        shadowOf(cm).setActiveNetworkInfo(null)
        host.launch(Intent(app, AboutUsActivity::class.java)).wait(1.0)
        assertEquals(description, host.text("txtContent"))
        host.back()
        shadowOf(cm).setActiveNetworkInfo(network)
        // With the stored description cleared and the network back, the screen fetches it and
        // stores it again.
        DataHelper.setDefaults(app, "description", "")
        host.launch(Intent(app, AboutUsActivity::class.java)).wait(2.0)
        assertEquals(description, host.text("txtContent"))
        assertEquals(description, DataHelper.getDefaults(app, "description"))
    }

    @Test
    fun offersFromTheMenuOfAParentInQatarAndBack() {
        val asked = AtomicInteger()
        // The local server sends the same 8 by 8 PNG for every path and counts the requests.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            asked.incrementAndGet()
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        server.start()
        // The config is applied once to read the default offers JSON, whose image host is pointed
        // at the local server's port, then applied again so the app sees the changed value.
        FirebaseConfig.applyRemoteConfig()
        System.setProperty("offers_json", FirebaseConfig.offersJson.replace("127.0.0.1:8080", "127.0.0.1:${server.address.port}"))
        FirebaseConfig.applyRemoteConfig()
        try {
            // Glide starts fresh, so the first images come from the server.
            newProcess()
            val host = Host().launch().click("txtLoginWithCredentials").country("Qatar").type("etMobileNumberCredentials", "55012345").type("edtPassword", "parent456")
                .click("btnLogin").wait(5.0).click("accept").wait(1.0).menu().click("txtOffers").wait(1.0)
            assertEquals(OffersActivity::class.java, host.activity.javaClass)
            assertEquals(2, host.rows("recyclerViewOffers"))
            assertTrue(host.screen().contains("\"Doha Book House\""))
            host.loaded("companyImage").loaded("companyImage", 1).click("btnBackOffers").wait(0.5)
            assertEquals(ParentMainActivity::class.java, host.activity.javaClass)
            newProcess()
            // Two images on each of two openings make four requests in all.
            host.menu().click("txtOffers").loaded("companyImage").loaded("companyImage", 1)
            assertEquals(4, asked.get()) // the images were fetched again, not read from the disk cache
        } finally {
            // Removes the override and applies the config again, so later tests see the default
            // offers.
            System.clearProperty("offers_json")
            FirebaseConfig.applyRemoteConfig()
            server.stop(0)
        }
    }

    @Test
    fun screensNothingStartsByTheirIntent() {
        // Class names come from the resource array, so the spinner count and the toasts are
        // checked against it.
        val classes = app.resources.getStringArray(R.array.class_array)
        var host = Host().launch(Intent(app, ManualAttendanceActivity::class.java))
        assertEquals(classes.size, (host.view("classAtt") as Spinner).adapter.count)
        host.select("classAtt", 2)
        assertEquals(classes[2], lastToast())
        host.select("sectionAtt", 1)
        assertEquals("B", lastToast())
        // The date picker takes a 1-based month, and the label shows day-month-year.
        host.click("dateBtn").date(2026, 11, 20).wait(1.0)
        assertEquals("Date : 20-11-2026", host.text("todateAtt"))
        assertEquals(23, host.rows("manualAttendanceList"))

        host = Host().launch(Intent(app, FeedBackActivity::class.java))
        // Each tap on the timing text toggles its selection.
        assertTrue(host.click("txtTiming").view("txtTiming").isSelected)
        assertFalse(host.click("txtTiming").view("txtTiming").isSelected)
        host.click("btnGood").click("btnGreat")
        // The rating buttons act as a single choice: picking Great after Good leaves only Great
        // selected, along with its label.
        assertEquals(listOf(false, false, false, true), listOf("btnBad", "btnOkay", "btnGood", "btnGreat").map { (host.view(it) as ImageButton).isSelected })
        assertTrue(host.view("txtGreat").isSelected && !host.view("txtGood").isSelected)

        host = Host().launch(Intent(app, SelectionActivity::class.java))
        host.select("classList", 3)
        assertEquals(classes[3], lastToast())
    }

    @Test
    fun pushWhileSignedInOpensNotifications() {
        val host = signIn()
        host.pushed(mapOf("title" to "Bus arriving", "msg" to "Aarav's bus is near", "userid" to "C201", "vehicleid" to "V101"))
        val n = latestNotification()!!
        assertEquals("Bus arriving", n.extras.getCharSequence("android.title").toString())
        assertEquals("Aarav's bus is near", n.extras.getCharSequence("android.text").toString())
        // Opening the notification starts the notification screen, with the push's user and
        // vehicle ids as extras.
        host.openNotification().wait(3.0)
        assertEquals(NotificationActivity::class.java, host.activity.javaClass)
        assertEquals("C201" to "V101", host.activity.intent.getStringExtra("userid") to host.activity.intent.getStringExtra("vehicleid"))
    }

    @Test
    fun pushTitleAndMessageFallBackOnlyWhileSignedIn() {
        var host = Host().launch().wait(1.0)
        host.pushed(mapOf("title" to "T", "msg" to "M"))
        // While signed out, a push posts nothing.
        assertNull(latestNotification())
        host = signIn()
        fun shown(vararg data: Pair<String, String>): Pair<String, String> {
            host.pushed(mapOf(*data))
            val e = latestNotification()!!.extras
            return e.getCharSequence("android.title").toString() to e.getCharSequence("android.text").toString()
        }
        // With neither a title nor a message, the built-in default texts are used.
        assertEquals("NeoTrack notification" to "You have received a notification", shown("userid" to "C201"))
        // An empty title counts as absent, so the notification part's title and body are used.
        assertEquals("Part title" to "Part body", shown("gcm.n.title" to "Part title", "gcm.n.body" to "Part body", "title" to ""))
        // When both are present, the data title and msg win over the notification part.
        assertEquals("T" to "M", shown("title" to "T", "msg" to "M", "gcm.n.title" to "Part title", "gcm.n.body" to "Part body"))
    }

    @Test
    fun compareVersionsForTheUpdatePopup() {
        // The result is 1 when the second version is newer, 0 when equal and -1 when older,
        // compared number by number: against 2.9, the 93 of 2.93 is compared with 9.
        assertEquals(1, DataHelper.compareVersions("2.93", "3.0"))
        assertEquals(1, DataHelper.compareVersions("2.93", "2.95"))
        assertEquals(0, DataHelper.compareVersions("2.93", "2.93"))
        assertEquals(-1, DataHelper.compareVersions("2.93", "2.9"))
        assertEquals(-1, DataHelper.compareVersions("3.1", "2.93"))
        // A three-part, null or blank version gives -2.
        assertEquals(-2, DataHelper.compareVersions("2.93", "2.9.1"))
        assertEquals(-2, DataHelper.compareVersions(null, "3.0"))
        assertEquals(-2, DataHelper.compareVersions("2.93", " "))
    }
}
