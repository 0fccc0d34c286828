package com.oblevan.app

import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.oblevan.app.service.MyFirebaseMessagingService
import com.oblevan.backend.BackendServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ThreadPoolExecutor

/**
 * The host's part, as Android does it for a phone app: starts the launcher activity, starts what the shown
 * activity starts, finishes activities and hands their results back, answers the system picker with a file,
 * delivers push messages, and lets a user click, type, select, drag and go back. Used by Launcher and the tests.
 */
class Host {
    /**
     * One entry per activity on the stack, bottom first. requester is the activity that started
     * it, and requestCode is -1 when no result is awaited.
     */
    private class Entry(val controller: ActivityController<out Activity>, val requester: Activity?, val requestCode: Int) {
        /**
         * Set only once the activity is stopped under a newer one. It tells settle() which
         * lifecycle calls are still owed on removal and which entry to restart.
         */
        var covered = false  // paused and stopped under the activity above it
    }

    private val stack = ArrayList<Entry>()
    /**
     * Only one request to the system is pending at a time: a later implicit start replaces it, and
     * pick() clears it.
     */
    private var systemRequest: Pair<Activity, Int>? = null
    /**
     * screen() reports only the toasts that came after this many.
     */
    private var toastsSeen = 0
    val log = StringBuilder()

    /**
     * Throws NoSuchElementException once every activity has finished and the stack is empty.
     */
    val activity: Activity get() = stack.last().controller.get()

    /** Starts the manifest's launcher activity (or [intent]) as the phone's launcher does. */
    fun launch(intent: Intent? = null): Host {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE)
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")  // a phone's id
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))  // a phone's 60 Hz display (Robolectric's default: 1 ms)
        ShadowChoreographer.setPaused(true)  // frames follow the clock, as on a phone: an endless blink lets idle() end
        // Without an intent, the manifest must declare a launcher activity, or `!!` throws.
        val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(start, null, -1)
        settle()
        return this
    }

    private fun open(intent: Intent, requester: Activity?, requestCode: Int) {
        // Only explicit intents reach here; settle() hands intents without a component to the
        // system.
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // The cleared activities are only marked finishing here; settle() removes and destroys
        // them.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.toList().forEach { it.controller.get().finish() }
        // A finishing activity below is left alone, since settle() pauses, stops and destroys it.
        val below = stack.lastOrNull()?.takeIf { !it.controller.get().isFinishing }
        // The activity below is paused before the new one is created and stopped after it is
        // resumed, in Android's order.
        below?.controller?.pause()
        stack.add(Entry(Robolectric.buildActivity(cls, intent).setup(), requester, requestCode))
        below?.let { it.controller.stop(); it.covered = true }
        note("opened ${cls.simpleName}")
    }

    /** Does what Android would after the app ran: starts started activities, removes finished ones. */
    fun settle() {
        // Loops until a pass changes nothing, acting on one kind of change per pass: recreations
        // first, then starts, then finishes.
        var changed = true
        while (changed && stack.isNotEmpty()) {
            changed = false
            // remove() returns true once, so each recreate() request is handled once.
            val recreated = stack.firstOrNull { PhoneActivity.recreating.remove(it.controller.get()) }
            if (recreated != null) {
                changed = true
                recreate(recreated)
                continue
            }
            val top = activity
            // Only the top activity's start requests are read; Robolectric queues them and hands
            // back each one once.
            val next = shadowOf(top).nextStartedActivityForResult
            if (next != null) {
                changed = true
                // An intent without a component has no activity here to open, so it is held for
                // pick().
                if (next.intent.component != null) open(next.intent, top, next.requestCode)
                else {
                    systemRequest = top to next.requestCode
                    note("system: ${next.intent.action} ${next.intent.data ?: ""} ${next.intent.extras?.keySet() ?: ""}")
                }
                continue
            }
            // Walks top-down, so the topmost finished activity is removed first.
            for (entry in stack.toList().reversed()) {
                val a = entry.controller.get()
                if (!a.isFinishing) continue
                changed = true
                stack.remove(entry)
                val shadow = shadowOf(a)
                // A covered activity is already paused and stopped, so it only needs destroying.
                if (entry.covered) entry.controller.destroy() else entry.controller.pause().stop().destroy()
                note("finished ${a.javaClass.simpleName}")
                val top = stack.lastOrNull()?.takeIf { it.covered }
                top?.controller?.restart()
                // A result goes back only to a requester still on the stack, and only for a
                // non-negative request code, as on Android.
                if (entry.requester != null && entry.requestCode >= 0 && stack.any { it.controller.get() === entry.requester }) {
                    // The result is delivered after restart() and before resume(), the order
                    // Android calls onActivityResult in.
                    deliver(entry.requester, entry.requestCode, shadow.resultCode, shadow.resultIntent)
                }
                top?.let { it.controller.resume(); it.covered = false }
            }
        }
    }

    /** Activity.recreate() as Android does it: the shown activity saves its state and is destroyed, and a new one is created from that state in its place. */
    private fun recreate(entry: Entry) {
        val old = entry.controller.get()
        val state = Bundle()
        // The state is saved after stop() and before destroy(); the new activity is set up from
        // that Bundle.
        entry.controller.pause().stop().saveInstanceState(state).destroy()
        // The new activity takes the old one's place and keeps its requester and request code.
        stack[stack.indexOf(entry)] = Entry(Robolectric.buildActivity(old.javaClass, old.intent).setup(state), entry.requester, entry.requestCode)
        note("recreated ${old.javaClass.simpleName}")
    }

    private fun deliver(to: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Reflection is used because onActivityResult is protected.
        ReflectionHelpers.callInstanceMethod<Any>(to, "onActivityResult",
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, requestCode),
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, resultCode),
            ReflectionHelpers.ClassParameter.from(Intent::class.java, data))
    }

    /** Runs the main looper and the clock for [seconds], letting background requests finish as they would. */
    fun wait(seconds: Double): Host {
        // The clock advances in steps of at most 100 ms, with background work and settle() after
        // each. For example, 0.25 s runs as 100, 100 and 50 ms.
        var left = (seconds * 1000).toLong()
        do {
            background()
            val step = minOf(left, 100L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
            settle()
        } while (left > 0)
        background()
        settle()
        return this
    }

    /**
     * Waits up to 20 s of real time for the AsyncTask pool to drain, while running the main looper
     * so posted results run.
     */
    private fun background() {
        val pool = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        val end = System.currentTimeMillis() + 20000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // The pool looks done. The 2 ms sleep and the second idle() catch a task that a posted
            // result has just submitted.
            if (pool.completedTaskCount == pool.taskCount) Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idle()
            if (pool.completedTaskCount == pool.taskCount) break
            Thread.sleep(2)
        } while (System.currentTimeMillis() < end)
        settle()
    }

    /**
     * WindowManagerGlobal.mViews holds every window's root view (dialogs and popups too), oldest
     * first. Reversing puts the topmost first.
     */
    private fun roots(): List<View> {
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance")
        val views = ReflectionHelpers.getField<List<View>>(global, "mViews").filter { it.isShown }
        return (views.reversed() + activity.window.decorView).distinct()
    }

    /** Finds the [n]th shown view with this id name, the topmost window first. */
    fun view(id: String, n: Int = 0): View {
        // getIdentifier returns 0 for an unknown name, so the lookup finds nothing and throws.
        val resId = activity.resources.getIdentifier(id, "id", activity.packageName)
        val found = ArrayList<View>()
        roots().forEach { collect(it) { v -> v.id == resId && v.isShown }.forEach { v -> found.add(v) } }
        return found.getOrNull(n) ?: throw IllegalStateException("no view $id on ${activity.javaClass.simpleName}")
    }

    private fun collect(v: View, test: (View) -> Boolean): List<View> {
        val out = ArrayList<View>()
        if (test(v)) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) out.addAll(collect(v.getChildAt(i), test))
        return out
    }

    /** The text of the [n]th shown view with this id, else of the activity's own one (in a closed menu, a hidden panel). */
    fun text(id: String, n: Int = 0) = ((runCatching { view(id, n) }.getOrNull()
        ?: activity.findViewById(activity.resources.getIdentifier(id, "id", activity.packageName))) as TextView).text.toString()

    fun shown(id: String) = runCatching { view(id) }.isSuccess

    /** Lets the app run until [test] holds (at most 40 s of its clock). */
    fun until(test: (Host) -> Boolean): Host {
        // The test is checked before each half-second step, 80 steps in all: 40 s of app clock.
        repeat(80) { if (test(this)) return this; wait(0.5) }
        throw AssertionError("timed out on ${activity.javaClass.simpleName}")
    }

    /** Types the code the backend sent to [number] into the OTP boxes, as the user reads the SMS. */
    fun otp(number: String) = apply {
        // Digit i goes into box i, so a code longer than four digits throws.
        BackendServer.lastOtp(number).forEachIndexed { i, c -> type(listOf("etFirst", "etSecond", "etThird", "etFourth")[i], c.toString()) }
    }

    fun click(id: String, n: Int = 0) = act { view(id, n).performClick() }

    /** Taps the navigation (menu) button of the toolbar with this id. */
    fun navigate(id: String) = act {
        // The navigation button is taken to be the toolbar's first ImageButton child.
        val bar = view(id) as ViewGroup
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
    }

    fun type(id: String, text: String) = act { (view(id) as EditText).setText(text) }

    fun select(id: String, position: Int) = act {
        val rv = view(id) as? RecyclerView  // a list row: tapped as a user taps it
        // Only a row that is laid out has a view holder; an off-screen position fails on `!!`.
        if (rv != null) { rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick(); return@act }
        val v = view(id) as AdapterView<*>
        if (v is Spinner) v.setSelection(position)
        else {
            // The child index is the position minus the first visible one. For example, position
            // 12 with row 10 first visible is child 2.
            if (v.getChildAt(position - v.firstVisiblePosition) == null) {  // scrolls the row into view first
                v.setSelection(position)
                // Gives the list 50 ms to lay out the scrolled-to rows before looking up the
                // child.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            v.performItemClick(v.getChildAt(position - v.firstVisiblePosition), position, v.getItemIdAtPosition(position))
        }
    }

    /** Picks this country in the shown screen's country picker, as a user does. */
    fun country(name: String) = click("rlClickConsumer").type("editText_search", name).select("recycler_countryDialog", 0)

    fun back() = act { activity.onBackPressed() }

    /** Taps the shown toolbar's navigation (menu) button. */
    fun menu() = act {
        val bar = roots().flatMap { collect(it) { v -> v is androidx.appcompat.widget.Toolbar && v.isShown } }.first()
        // mNavButtonView is Toolbar's private field, and it is null when the toolbar has no
        // navigation icon.
        ReflectionHelpers.getField<View>(bar, "mNavButtonView").performClick()
    }

    /**
     * The network that was active when it was turned off, restored when it is turned on.
     */
    private var network: NetworkInfo? = null

    /** Turns the phone's network off or on, as airplane mode does (the system broadcasts the change). */
    fun network(on: Boolean) = act {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!on) network = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(if (on) network else null)
        // Receivers registered for CONNECTIVITY_ACTION learn of the change only through this
        // broadcast.
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** The server ends the saved session elsewhere (as when it expires): the app's token stops working. */
    fun endSession() = act {
        // The base URL is the one backend() set; without a saved token the header is empty.
        val c = URL(System.getProperty("oblevan_base_url") + "logout").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", activity.getSharedPreferences("NeoTrack", 0).getString("authToken", ""))
        c.responseCode
    }

    /** A touch drag over the view, from its centre by dx, dy pixels. */
    fun drag(id: String, dx: Float, dy: Float) = act {
        val v = view(id)
        // Coordinates are relative to the view, because events go straight to it.
        val x = v.width / 2f
        val y = v.height / 2f
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Five moves 20 ms apart. For example, with dx = 100 the x offsets are 20, 40, 60, 80 and
        // 100, and the up event comes at t + 120.
        for (i in 1..5) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
    }

    /** Sets the open date picker to this day and presses its OK button, as a user does. */
    fun date(year: Int, month: Int, day: Int) = act {
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Takes a 1-based month, as the step file does; the picker counts from 0, so March (3)
        // becomes 2.
        d.updateDate(year, month - 1, day)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Answers the activity waiting on the system (picker) with this file, as the system picker does. */
    fun pick(file: File) = act {
        val (to, code) = systemRequest ?: throw IllegalStateException("nothing asked the system for a file")
        systemRequest = null
        deliver(to, code, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Delivers a push message to the app's messaging service, as the system does. */
    fun push(data: Map<String, String>) = act {
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        // startCommand(flags 0, startId 1), as for a first start.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        // Real time passes here, while the app's clock stays where it is.
        Thread.sleep(200)
    }

    /** Taps the newest notification in the shade: its PendingIntent starts what it names. */
    fun openNotification() = act {
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // last() throws when no notification is shown.
        val n = shadowOf(nm).allNotifications.last()
        // Opened without a requester, so no result is delivered.
        open(shadowOf(n.contentIntent).savedIntent, null, -1)
    }

    private fun act(action: () -> Unit): Host {
        // The 20 ms lets a 16 ms frame run, so the action meets a laid-out screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))  // a user acts on a drawn frame
        action()
        // Runs what the action posted, then settle() handles any starts and finishes it caused.
        shadowOf(Looper.getMainLooper()).idle()
        settle()
        return this
    }

    private fun note(s: String) {
        log.append(s).append('\n')
    }

    /**
     * MapView's private "map" field is null until the map is ready.
     */
    fun mapOf(id: String = "mapView"): GoogleMap? = ReflectionHelpers.getField<GoogleMap?>(view(id) as MapView, "map")

    fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map {
        // A toast without text gives "null".
        ReflectionHelpers.getField<String?>(org.robolectric.shadow.api.Shadow.extract<ShadowToast>(it), "text").toString()
    }

    /** The shown activity, its visible views (id, class, text), new toasts, the open dialog and notifications. */
    fun screen(): String {
        val sb = StringBuilder("== ${activity.javaClass.simpleName}\n")
        // Only ids whose top byte is 0x7f, the app's own package, get a name; the rest show as
        // "-".
        roots().forEach { root ->
            collect(root) { it.isShown && (it.id != View.NO_ID || (it is TextView && it.text.isNotEmpty())) }.forEach { v ->
                val name = if (v.id != View.NO_ID && v.id ushr 24 == 0x7f) v.resources.getResourceEntryName(v.id) else "-"
                sb.append("  ").append(name).append(" ").append(v.javaClass.simpleName)
                if (v is TextView && v.text.isNotEmpty()) sb.append(" \"").append(v.text.toString().replace("\n", "\\n")).append('"')
                if (v is Spinner && v.selectedItem != null) sb.append(" [").append(v.selectedItem).append(']')
                if (v is MapView) ReflectionHelpers.getField<GoogleMap?>(v, "map")?.let { m ->
                    sb.append(" markers=").append(m.markers.size).append(" lines=").append(m.polylines.size)
                        .append(" points=").append(m.polylines.sumOf { it.points.size })
                        .append(" camera=").append(m.cameraPosition.target)
                }
                sb.append('\n')
            }
        }
        val toasts = toasts()
        toasts.drop(toastsSeen).forEach { sb.append("  toast \"").append(it).append("\"\n") }
        toastsSeen = toasts.size
        // Only the latest dialog is reported, and only while it is showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { sb.append("  dialog ").append(it.javaClass.simpleName).append('\n') }
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        shadowOf(nm).allNotifications.forEach {
            // These are the keys of Notification.EXTRA_TITLE and EXTRA_TEXT.
            sb.append("  notification \"").append(it.extras.getCharSequence("android.title")).append("\" \"")
                .append(it.extras.getCharSequence("android.text")).append("\"\n")
        }
        // The activity changes logged since the last screen() go on top, and then the log is
        // cleared.
        if (log.isNotEmpty()) sb.insert(0, log).also { log.setLength(0) }
        return sb.toString()
    }

    companion object {
        /**
         * 0 means the backend has not been started in this sandbox.
         */
        private var port = 0

        /** Starts the backend stand-in once per sandbox and points the app at it (the Remote Config setting). */
        fun backend(): Int {
            if (port == 0) {
                // Its result becomes the port in the app's URLs.
                port = BackendServer.start(0)
                try {
                    BackendServer.startHttps(443)
                } catch (e: java.net.BindException) {
                    println("port 443 is taken: the fixed https URLs go to whatever holds it")
                }
            }
            // each Robolectric sandbox (test configuration) loads its own app and backend classes: point at this one's
            System.setProperty("oblevan_base_url", "http://127.0.0.1:$port/")
            System.setProperty("oblevan_attendance_url", "http://127.0.0.1:$port/attendance")
            return port
        }
    }
}

/** An activity's recreate() goes to the Host, as it goes to the system on a phone (Robolectric's own one fails before the new window has drawn). */
@Implements(Activity::class)
class PhoneActivity : ShadowActivity() {
    @Implementation
    override fun recreate() {
        // Only recorded: settle() performs the recreation on its next pass.
        recreating.add(realActivity)
    }

    companion object {
        val recreating = HashSet<Activity>()
    }
}

/** The phone's geocoder service (Robolectric's own Geocoder finds nothing): an address line for any point. */
@Implements(Geocoder::class)
class PhoneGeocoder {
    @Implementation
    fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> =
        listOf(Address(Locale.getDefault()).apply { setAddressLine(0, address(lat, lon)) })

    companion object {
        // Locale.US keeps '.' as the decimal point under any default locale. For example, 12.9716,
        // 77.5946 gives "Road at 12.97160, 77.59460, Bengaluru".
        fun address(lat: Double, lon: Double) = String.format(Locale.US, "Road at %.5f, %.5f, Bengaluru", lat, lon)
    }
}
