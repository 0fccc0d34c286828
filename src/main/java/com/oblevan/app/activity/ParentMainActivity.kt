/*
 * Runs the parent's home screen: a map of a child's vehicle under a sliding panel with trip
 * progress, notifications and a playback seek bar, plus a side menu, guided help overlays and
 * rating, terms and update popups. Creation sets up the window, reads remote-config flags, wires
 * the listeners and, one second later, sends a profile request whose reply arrives in
 * profileResponse. That reply keeps the profile in DataHelper, settles the child and route indexes
 * held in the childPosition and routePosition preferences, and calls setChildInfo, which has the
 * map fragment load that child's route. Public methods such as eta, notifications, setUpSeekbar,
 * showPlayback and networkStatus take data from outside the activity and redraw parts of the
 * screen. The fields userId, routeId, currentUserId, isStart and isProfileLoaded together decide
 * when the map is reloaded.
 */
package com.oblevan.app.activity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RatingBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.oblevan.app.R
import com.oblevan.app.fragment.ParentMapViewFragment
import com.oblevan.app.model.Location
import com.oblevan.app.model.Notifications
import com.oblevan.app.model.Notifications.NotificationsData
import com.oblevan.app.model.RouteTrack
import com.oblevan.app.model.UserMeta
import com.oblevan.app.model.UserMeta.UserMetaDetails
import com.oblevan.app.model.adapter.ChildListAdapter
import com.oblevan.app.model.adapter.TimeLineAdapter
import com.oblevan.app.model.adapter.TrackAdapter
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.app.model.helper.NetworkManager
import com.oblevan.app.model.helper.RequestManager
import com.oblevan.app.model.view.RoundCornerProgressBar
import com.oblevan.app.model.view.TimeLineModel
import com.oblevan.app.service.AnalyticsApplication
import com.oblevan.app.service.FirebaseConfig
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * The activity is its own listener for the bus spinner, the drag card's touches and the playback
 * seek bar, so those callbacks share this class's fields directly.
 */
class ParentMainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Created on the first non-empty notification list in initView and reused afterwards, so later
     * lists only swap the adapter's data.
     */
    private var mTimeLineAdapter: TimeLineAdapter? = null
    private var trackAdapter: TrackAdapter? = null
    /**
     * Delay in milliseconds, read from remote config in onCreate, before profileResponse repeats a
     * profile request that timed out or hit an unavailable service.
     */
    private var triggerTime: Long = 0
    /**
     * Set by setUpSeekbar whenever it changes the bar's maximum; the next onProgressChanged then
     * updates only the time label, leaves the map marker alone and clears the flag.
     */
    var isSetMaxValue = false
    var showAttendanceFlag: Boolean = false
    var showTrackingFlag: Boolean = false
    /**
     * Holds the fragment's driven route once setUpSeekbar runs; onProgressChanged reads it inside
     * a try, so a seek-bar event before that lands in the empty catch.
     */
    lateinit var pathLocationParent: ArrayList<Location>
    /**
     * Last seek-bar progress; 0 means the bar is at the first point, which makes
     * onStartTrackingTouch zoom to the whole route.
     */
    private var pos: Int = 0
    private var popupWindow: PopupWindow? = null
    private var popupWindowRatings: PopupWindow? = null
    private var mDataList: ArrayList<TimeLineModel> = ArrayList()
    private lateinit var networkManager: NetworkManager
    private lateinit var mapFragment: ParentMapViewFragment
    /**
     * The profile's child list from the last successful profileResponse; showChildPopup and
     * updateChildPosition read it with !!.
     */
    private var arrUserMeta: Array<UserMetaDetails>? = arrayOf()
    private var popupWindowUpdate: PopupWindow? = null
    private var mLayout: SlidingUpPanelLayout? = null
    private var slidingRootNav: SlidingRootNav? = null
    /**
     * True until the first spinner selection, which moves the dashed line under the spinner once
     * through setConstraint.
     */
    private var setConstraint: Boolean = true
    /**
     * Set by appUpdatePopup; profileResponse checks it so the update dialog is built only once,
     * and ratingInit checks it before scheduling a rating popup.
     */
    private var isUpdatePopupVisible: Boolean = false
    /**
     * True only until the first doRefresh, so the first refresh after creation is skipped; the
     * delayed block in onCreate already sends the first profile request.
     */
    private var isStart: Boolean = true
    private var routeId: String = ""
    private var userId: String = ""
    /**
     * Child whose route the map currently shows; setChildInfo reloads the map only when the
     * selected child differs, and doRefresh blanks it to force a reload.
     */
    private var currentUserId: String = ""
    private var instituteName: String = ""
    private var childName: String = ""
    var pwcEnabled: Boolean = false
    /**
     * Step number for the help walkthrough opened from the menu; overlay taps raise it and the
     * step handlers reset it to 0 at the last step.
     */
    private var counter: Int = 0
    /**
     * Keys of help steps already seen, kept in insertion order and written back through
     * DataHelper.setViewedHelpScreen after each step.
     */
    var helpList: MutableSet<String> = LinkedHashSet()
    /**
     * Taken from the selected child's school details in setChildInfo; profileResponse shows the
     * first-run help only while it is true.
     */
    var showOffTrip: Boolean = true
    val verticalShake = DataHelper.verticalAnimation()
    val horizontalShake = DataHelper.horizontalAnimation()
    /**
     * Once the daily image loads, later empty notification lists keep the image already shown
     * instead of loading it again.
     */
    private var dailyImageLoaded: Boolean = false
    private var lastContactTime: Long = 0
    private var isProfileLoaded: Boolean = false
    /**
     * Time of the previous back press; two presses less than 3000 ms apart leave the app.
     */
    private var lastBackPressTime: Long = 0

    /**
     * Order matters here: setContentView must come before any findViewById, remote flags are read
     * before views are shown or hidden, and the map fragment object exists before the delayed
     * block runs. Profile loading itself waits one second in a posted Runnable.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // The light status-bar flag exists only from API 23, so newer devices get a transparent
        // bar with dark icons and older ones a translucent bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.TRANSPARENT
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        setContentView(R.layout.activity_main)
        // clipToOutline needs API 21; it trims the map-style thumbnails to the shape of their
        // backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val defaultMap = findViewById<ImageView>(R.id.defaultMap)
            defaultMap.clipToOutline = true
            val satelliteMap = findViewById<ImageView>(R.id.satelliteMap)
            satelliteMap.clipToOutline = true
            val neotrackMap = findViewById<ImageView>(R.id.neotrackMap)
            neotrackMap.clipToOutline = true
            val trafficMap = findViewById<ImageView>(R.id.trafficMap)
            trafficMap.clipToOutline = true
        }

        // The flags are read right after the fetch call, so this screen uses whatever values
        // FirebaseConfig holds at that moment.
        FirebaseConfig.fetchRemoteConfigValues()
        triggerTime = FirebaseConfig.triggerTime
        val showMapLayers = FirebaseConfig.showMapLayers
        val showTrafficLayer = FirebaseConfig.showTrafficLayer
        val showAttendance = FirebaseConfig.showAttendance
        val showGuardians = FirebaseConfig.showGuardians

        pwcEnabled = FirebaseConfig.pwcEnabled

        if (showMapLayers) {
            findViewById<ImageButton>(R.id.layers).visibility = View.VISIBLE
        } else {
            findViewById<ImageButton>(R.id.layers).visibility = View.GONE
        }

        if (showTrafficLayer) {
            findViewById<LinearLayout>(R.id.trafficLayout).visibility = View.GONE
            findViewById<View>(R.id.verticalLine).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.trafficLayout).visibility = View.GONE
            findViewById<View>(R.id.verticalLine).visibility = View.GONE
        }

        // One Bundle is shared by every button listener below; each click overwrites the
        // button_events key before logging, so only the latest value is sent.
        val params = Bundle()

        // Counts this launch and may schedule the rating popup ten seconds from now.
        ratingInit()

        DatabaseHelper.initDB(applicationContext)
        DataHelper.appContext = this
        networkManager = NetworkManager(this)
        networkManager.init()
        // Side menu driven by the toolbar toggle: the content shrinks to 85 percent, drags 270
        // along, stays clickable while the menu is open and restores its open state from
        // savedInstanceState.
        slidingRootNav = SlidingRootNavBuilder(this)
                .withToolbarMenuToggle(findViewById<Toolbar>(R.id.toolbarMain))
                .withRootViewScale(0.85f)
                .withDragDistance(270)
                .withContentClickableWhenMenuOpened(true)
                .withSavedState(savedInstanceState)
                .withMenuLayout(R.layout.menu_left_drawer)
                .inject()

        if (showAttendance){
            findViewById<TextView>(R.id.txtMyAttendance).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.txtMyAttendance).visibility = View.GONE
        }

        if (showGuardians){
            findViewById<TextView>(R.id.txtGuardian).visibility = View.GONE
        }else{
            findViewById<TextView>(R.id.txtGuardian).visibility = View.GONE
        }

        val appVersion = findViewById<TextView>(R.id.txtAppVersion)
        appVersion.text = "Version 2.93"

        findViewById<TextView>(R.id.txtReport).visibility = View.GONE

        mLayout?.getChildAt(1)?.setOnClickListener(null)
        // Seek-bar events go to onProgressChanged, onStartTrackingTouch and onStopTrackingTouch of
        // this class.
        findViewById<SeekBar>(R.id.seekBarParent).setOnSeekBarChangeListener(this)
        // Start state: no timeline, no ETA button, the empty trip-progress card shown and the
        // network banner and notification badge hidden until data arrives.
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.etaButton).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.lytProgressEmpty).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.lytProgress).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.txtNoNetwork).visibility = View.GONE
        findViewById<CardView>(R.id.cardCount).visibility = View.GONE
        val animation = DataHelper.alphaAnimationInfinite()
        findViewById<ImageView>(R.id.switchColor).startAnimation(animation)
        // Any touch on the drag card closes the side menu through onTouch without consuming the
        // event.
        findViewById<CardView>(R.id.dragView).setOnTouchListener(this)
        // After one second the panel is reset to its empty state and the profile request is
        // chosen: a revertCall extra uses the token stored by setDefaultsToken; with pwcEnabled
        // and normalLogin set to anything but "true" it goes through pwcProfileCall; otherwise it
        // is a plain profile call with authToken. For example, normalLogin "false" with pwcEnabled
        // goes the pwc way, while an empty normalLogin uses the plain call.
        Handler().postDelayed({

            notifications(arrayOf<Notifications.NotificationsData>(), "")
            eta(arrayOf<RouteTrack.Eta>(), "", 1, "")
            initNavigationMenu()
            setUpDragView()
            val authToken = DataHelper.getDefaults(this, "authToken")
            if (DataHelper.checkInternetConnection(this)) {
                val normalLogin = DataHelper.getDefaults(this, "normalLogin")
                if (intent.hasExtra("revertCall") && intent.getBooleanExtra("revertCall", false)) {
                    val neotrackToken = DataHelper.getDefaultsToken(this, "neotrackToken")
                    RequestManager.profile(this, "profileResponse", neotrackToken)
                } else if (pwcEnabled && normalLogin.isNotEmpty() && normalLogin != "true") {
                    pwcProfileCall()
                    Log.d("riverdale", "pwcProfileCall")
                } else {
                    Log.d("riverdale", "RequestManager.profile")
                    RequestManager.profile(this, "profileResponse", authToken)
                }
            } else {
                // Offline at start, only the banner is shown; no request is queued here, and a
                // later networkStatus(true) goes through doRefresh.
                findViewById<RelativeLayout>(R.id.txtNoNetwork).visibility = View.VISIBLE
            }
        }, 1000)

        val horizontalShakeAnim = DataHelper.horizontalAnimation()
        val verticalShakeAnim = DataHelper.verticalAnimation()
        // The fragment is created now but added to the container only after its first layout pass.
        initMapFragment()

        // Tapping the child's photo or the child information strip opens the child list popup
        // online; offline, both shake the no-network banner instead.
        findViewById<LinearLayout>(R.id.lytChildImage).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                params.putString("button_events", "userSwitchBtn")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    showChildPopup()
                } else {

                    doAnimation()
                }
            }
        })

        findViewById<RelativeLayout>(R.id.lytChildInformation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                params.putString("button_events", "userSwitchBtn")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    showChildPopup()
                } else {
                    doAnimation()
                }
            }
        })

        findViewById<ImageButton>(R.id.btnPinBoardingPoint).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                params.putString("button_events", "pinBoardingBtn")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    val intent = Intent(this@ParentMainActivity, PinBoardingPointActivity::class.java)
                    startActivity(intent)
                } else {
                    doAnimation()
                }
            }
        })

        findViewById<ImageButton>(R.id.btnMyLocation).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                params.putString("button_events", "currentLocParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)
                mapFragment.goToMyLocation()
            }
        })

        // Opening the notification screen also hides the unread dot; setNotificationCount can show
        // it again.
        findViewById<ImageView>(R.id.notiButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                params.putString("button_events", "notiBtnParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)
                val intent = Intent(this@ParentMainActivity, NotificationActivity::class.java)
                startActivity(intent)
                findViewById<ImageView>(R.id.notiColor).visibility = View.GONE
            }
        })

        // Only flips the shared DataHelper.offTrip flag between current-trip and full-day views
        // and shows the loading overlay with a matching message; this listener starts no request
        // itself.
        findViewById<ImageView>(R.id.switch_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                params.putString("button_events", "tripSwitchParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

                if (DataHelper.offTrip) {

                    DataHelper.offTrip = false
                    findViewById<TextView>(R.id.txtLoading).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txtLoading).text = "Please wait. Switching to current trip view.."
                    showProgressMain()
                    findViewById<ImageView>(R.id.switchColor).visibility = View.GONE
                    findViewById<ImageView>(R.id.switchColor).clearAnimation()
                } else {
                    DataHelper.offTrip = true
                    findViewById<TextView>(R.id.txtLoading).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txtLoading).text = "Please wait. Switching to full day view.."
                    showProgressMain()
                    findViewById<ImageView>(R.id.switchColor).visibility = View.GONE
                    findViewById<ImageView>(R.id.switchColor).clearAnimation()
                }
            }
        })

        // First-run guide chain: each tap hides its step, shows the next one with its arrow
        // animation and records the key, in the order childSwitch, vehicleSwitch, currLoc,
        // notiBtn, moreOptions.
        findViewById<RelativeLayout>(R.id.child_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                findViewById<RelativeLayout>(R.id.child_layout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.vehicle_layout).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.childChangeArrow).clearAnimation()
                findViewById<ImageView>(R.id.vehicleChangeArrow).startAnimation(verticalShakeAnim)

                helpList.add("vehicleSwitch")
                DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
            }
        })
        findViewById<RelativeLayout>(R.id.vehicle_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                findViewById<RelativeLayout>(R.id.vehicle_layout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.currentLocLayout).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.vehicleChangeArrow).clearAnimation()
                findViewById<ImageView>(R.id.currentLocationArrow).startAnimation(horizontalShakeAnim)

                helpList.add("currLoc")
                DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
            }
        })
        findViewById<RelativeLayout>(R.id.currentLocLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                findViewById<RelativeLayout>(R.id.currentLocLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.notificationLayout).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.currentLocationArrow).clearAnimation()
                findViewById<ImageView>(R.id.notificationArrow).startAnimation(verticalShakeAnim)

                helpList.add("notiBtn")
                DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
            }
        })
        findViewById<RelativeLayout>(R.id.notificationLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                findViewById<RelativeLayout>(R.id.notificationLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.moreOptionsLayout).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.notificationArrow).clearAnimation()
                findViewById<ImageView>(R.id.moreOptionsArrow).startAnimation(horizontalShakeAnim)

                helpList.add("moreOptions")
                DataHelper.setViewedHelpScreen(this@ParentMainActivity, helpList)
            }
        })

        // Last step of the first-run guide: it only hides itself, and moreOptions was already
        // recorded when the step appeared.
        findViewById<RelativeLayout>(R.id.moreOptionsLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                findViewById<ImageView>(R.id.moreOptionsArrow).clearAnimation()
                findViewById<RelativeLayout>(R.id.moreOptionsLayout).visibility = View.GONE

            }
        })

        // Overlay for the walkthrough started from the menu's help entry; counter is raised before
        // dispatch so the first tap is step 1, and DataHelper.showHelpBtn picks the five-step or
        // three-step sequence.
        findViewById<RelativeLayout>(R.id.overlayLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                counter++
                if (DataHelper.showHelpBtn) {
                    helpShowOffTrip()
                } else {
                    helpHideOffTrip()
                }
            }
        })


        // Toggles the map style picker between VISIBLE and GONE; a picker in any other state is
        // left unchanged.
        findViewById<ImageButton>(R.id.layers).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                params.putString("button_events", "mapLayersBtn")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

                if (findViewById<LinearLayout>(R.id.mapStyles).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.mapStyles).visibility = View.GONE
                } else if (findViewById<LinearLayout>(R.id.mapStyles).visibility == View.GONE) {
                    findViewById<LinearLayout>(R.id.mapStyles).visibility = View.VISIBLE
                }
            }
        })
    }


    /**
     * Shows the remote-config terms text in a centred popup over a dimmed screen; Accept sends the
     * acceptance through termsandConditions and then closes the popup. Any failure, including
     * showing before the window exists, is printed and ignored.
     */
    private fun showTermsPopup() {
        try {

            val inflater = LayoutInflater.from(applicationContext)
            val customView = inflater.inflate(R.layout.terms_and_conditions_popup, null)
            val popupWindowTerms = PopupWindow(
                    customView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            popupWindowTerms.isFocusable = true
            popupWindowTerms.isTouchable = true
            popupWindowTerms.isOutsideTouchable = true
            popupWindowTerms.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupWindowTerms.showAtLocation(findViewById<View>(R.id.lytParent), Gravity.CENTER, 0, 0)

            customView.findViewById<TextView>(R.id.title)?.text = FirebaseConfig.termsandConditionsTitle

            customView.findViewById<TextView>(R.id.desc)?.text = FirebaseConfig.termsandConditionsDesc

            customView.findViewById<Button>(R.id.accept)?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    termsandConditions()
                    popupWindowTerms.dismiss()
                }
            })

            // The window that can be dimmed sits one level higher from Android M on
            val viewRef: View
            viewRef = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                popupWindowTerms.contentView.parent.parent as View
            } else {
                popupWindowTerms.contentView.parent as View
            }
            // The dim flag and a 0.6 dim amount are set on the popup's window and applied through
            // WindowManager.updateViewLayout.
            val lp = viewRef.layoutParams as WindowManager.LayoutParams
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            lp.dimAmount = 0.6f
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.updateViewLayout(viewRef, lp)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends a JSON body with status 1 and, when the first profile entry has one, its phone number,
     * using the stored authToken; the reply is routed to termsandConditionsResponse. Any exception
     * is ignored.
     */
    fun termsandConditions() {
        try{
            val authToken: String = DataHelper.getDefaults(this, "authToken")
            val jsonObj = JSONObject()
            if (DataHelper.arrUserMeta != null) {
                if (DataHelper.arrUserMeta != null && DataHelper.arrUserMeta!!.isNotEmpty()) {
                    if (DataHelper.arrUserMeta?.get(0)?.userProfile?.phone != null) {
                        jsonObj.put("phone", DataHelper.arrUserMeta?.get(0)?.userProfile?.phone)
                    }
                }
            }
            jsonObj.put("status", 1)
            RequestManager.acceptTermsandConditions(this, "termsandConditionsResponse", jsonObj.toString(), authToken)
        }catch (e:Exception){

        }
    }

    /**
     * Only logs the reply; acceptance state is not stored anywhere on this screen.
     */
    fun termsandConditionsResponse(response: String, type: String){
        Log.d("riverdale", response)
    }

    /**
     * Points the seek bar at the fragment's driven route so each step selects one stored point,
     * with the maximum at size minus 1. For 10 points the bar runs 0 to 9. While the bar is at 0
     * it labels the first point's time as hours, minutes and AM/PM.
     */
    fun setUpSeekbar() {

        if(mapFragment.drivenTripRoutes != null){
            pathLocationParent = mapFragment.drivenTripRoutes
            if (pathLocationParent.size > 0) {
                isSetMaxValue = true
                findViewById<SeekBar>(R.id.seekBarParent).max = pathLocationParent.size - 1
                if (pos == 0) {
                    val time = DataHelper.convertTimeStampToDate(pathLocationParent[0].ti.toString(), "hh:mm aa")
                    findViewById<TextView>(R.id.seekbar_text).text = time
                }
            }
        }

    }

    /**
     * Profile request for the pwc login path: sends the stored OAuth token pair, the device token
     * (empty with hasDeviceId false when Firebase has none yet), fixed device and app type codes
     * and the app version. The reply goes to profileResponse, the same handler as the plain
     * profile call.
     */
    fun pwcProfileCall(){
        val instanceID: FirebaseInstanceId = FirebaseInstanceId.getInstance()
        var deviceToken: String? = instanceID.token
        if (deviceToken == null)
            deviceToken = ""
        val accessToken = DataHelper.getDefaults(this, "oAuthToken")
        val accessRefreshToken = DataHelper.getDefaults(this, "oAuthRefreshToken")
        val authToken = DataHelper.getDefaults(this, "authToken")


        val params = JSONObject()
        params.put("oAuthToken", accessToken)
        params.put("oAuthRefreshToken", accessRefreshToken)
        params.put("deviceType", 1)
        params.put("deviceId", deviceToken)
        params.put("appType", 2)
        params.put("hasDeviceId", deviceToken.isNotEmpty())
        params.put("appVersion", "2.93")

        DataHelper.appendLog("profileRequest")

        RequestManager.pwcProfile(this, "profileResponse", authToken, params.toString())
    }

    /**
     * Takes a child and vehicle stored by a tapped notification and turns them into indexes: a
     * matching child userid sets userId and childPosition, and a matching tracker clientId under
     * that child sets routeId and routePosition. For a match on the second child's third tracker,
     * childPosition becomes 1 and routePosition 2. The loops do not break, so with duplicates the
     * last match wins.
     */
    private fun checkForNotificationData(arrUserMeta: Array<UserMetaDetails>?) {
        try {
            val notification_userId = DataHelper.getDefaults(this, "notification_userId")
            val notification_vehicleid = DataHelper.getDefaults(this, "notification_vehicleid")
            if(notification_userId.isNotEmpty()){
                if (notification_vehicleid.isNotEmpty()){
                    if (arrUserMeta != null) {
                        for (index in arrUserMeta.indices) {
                            val userProfile = arrUserMeta[index].userProfile
                            val userid = userProfile!!.userid
                            val arrTrackerDetails = arrUserMeta[index].trackerDetails
                            if (userid == notification_userId) {
                                userId = notification_userId
                                DataHelper.setDefaultsInt(this, "childPosition", index)
                                for (j in arrTrackerDetails!!.indices) {
                                    if (arrTrackerDetails[j].clientId == notification_vehicleid) {
                                        routeId = notification_vehicleid
                                        DataHelper.setDefaultsInt(this, "routePosition", j)

                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Both keys are cleared after every successful pass, matched or not, so a notification
            // steers the selection only once; an exception skips the clearing.
            DataHelper.setDefaults(this, "notification_userId", "")
            DataHelper.setDefaults(this, "notification_vehicleid", "")
        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception on notification check")
        }

    }


    /**
     * Online, hides the banner, refreshes through doRefresh and re-enables the bus spinner.
     * Offline, shows the message and sets isStart false, so the next online call refreshes even
     * when it is the first one.
     */
    fun networkStatus(hasNetwork: Boolean) {

        findViewById<RelativeLayout>(R.id.txtNoNetwork).visibility = if (hasNetwork) View.GONE else View.VISIBLE
        if (hasNetwork) {
            doRefresh()
            findViewById<Spinner>(R.id.spinnerBus).isClickable = true
            findViewById<Spinner>(R.id.spinnerBus).isEnabled = true
        } else {
            isStart = false
            findViewById<Spinner>(R.id.spinnerBus).isEnabled = false
            findViewById<Spinner>(R.id.spinnerBus).isClickable = true
            findViewById<TextView>(R.id.txtNoNetworkMsg).text = "No internet connection!!"
        }
    }

    /**
     * Shows at most one first-run guide step per call, the first key in the order childSwitch,
     * vehicleSwitch, currLoc, notiBtn, moreOptions not yet stored, and marks it seen at once. The
     * tap listeners set up in onCreate then lead through the remaining steps.
     */
    fun helpScreen() {
        val helpPrefs = this.applicationContext.getSharedPreferences("NeoTrackHelp", Context.MODE_PRIVATE)
        val showHelp = helpPrefs.getStringSet("viewedHelpScreen", mutableSetOf<String>())!!
        // The set from SharedPreferences is copied because Android does not allow changing the
        // instance getStringSet returns.
        helpList = showHelp.toMutableSet()

        if (!showHelp.contains("childSwitch")) {
            findViewById<RelativeLayout>(R.id.child_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.childChangeArrow).startAnimation(verticalShake)

            helpList.add("childSwitch")
            DataHelper.setViewedHelpScreen(this, helpList)
        } else if (!showHelp.contains("vehicleSwitch")) {
            findViewById<RelativeLayout>(R.id.child_layout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.vehicle_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.childChangeArrow).clearAnimation()
            findViewById<ImageView>(R.id.vehicleChangeArrow).startAnimation(verticalShake)

            helpList.add("vehicleSwitch")
            DataHelper.setViewedHelpScreen(this, helpList)
        } else if (!showHelp.contains("currLoc")) {
            findViewById<RelativeLayout>(R.id.vehicle_layout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.currentLocLayout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.vehicleChangeArrow).clearAnimation()
            findViewById<ImageView>(R.id.currentLocationArrow).startAnimation(horizontalShake)

            helpList.add("currLoc")
            DataHelper.setViewedHelpScreen(this, helpList)
        } else if (!showHelp.contains("notiBtn")) {
            findViewById<RelativeLayout>(R.id.currentLocLayout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.notificationLayout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.currentLocationArrow).clearAnimation()
            findViewById<ImageView>(R.id.notificationArrow).startAnimation(verticalShake)

            helpList.add("notiBtn")
            DataHelper.setViewedHelpScreen(this, helpList)
        } else if (!showHelp.contains("moreOptions")) {
            findViewById<RelativeLayout>(R.id.notificationLayout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.moreOptionsLayout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.notificationArrow).clearAnimation()
            findViewById<ImageView>(R.id.moreOptionsArrow).startAnimation(horizontalShake)

            helpList.add("moreOptions")
            DataHelper.setViewedHelpScreen(this, helpList)
        }
    }


    /**
     * Makes the next doRefresh request the profile again instead of skipping or only resuming the
     * map.
     */
    fun resetValues() {
        isStart = false
        isProfileLoaded = false
    }

    /**
     * Moves the map marker to the stored point for the new progress and shows its time padded with
     * spaces. After setUpSeekbar changed the maximum the marker is left in place for this one
     * call. Errors, including a route not set yet, are ignored, and the flag is always cleared at
     * the end.
     */
    override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {
        pos = progress

        try {
            if (pathLocationParent.size > 0) {
                if (progress <= pathLocationParent.size) {
                    val location = pathLocationParent[progress]
                    if (!isSetMaxValue) {
                        mapFragment.moveSlider(location)
                    }
                    val time = DataHelper.convertTimeStampToDate(location.ti.toString(), "hh:mm aa")

                    findViewById<TextView>(R.id.seekbar_text).text = "  " + time + "  "
                }
            }

        } catch (e: Exception) {
        }

        isSetMaxValue = false
    }

    /**
     * Logs the drag, shows the time label and, when the bar sits at the start, zooms the map to
     * the whole route.
     */
    override fun onStartTrackingTouch(seekbar: SeekBar) {

        val params = Bundle()
        params.putString("button_events", "seekbarParent")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

        findViewById<TextView>(R.id.seekbar_text).visibility = View.VISIBLE
        if (!isSetMaxValue) {
            if (pos == 0) {
                mapFragment.zoomToFullRoute()
            }
            isSetMaxValue = false
        }
    }

    override fun onStopTrackingTouch(seekbar: SeekBar) {
        findViewById<TextView>(R.id.seekbar_text).visibility = View.GONE
    }


    /**
     * Returns false so the drag card still gets the touch after the side menu is closed.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        closeSidePanel()
        return false
    }

    fun closeSidePanel() {
        if (slidingRootNav != null) {
            if (slidingRootNav!!.isMenuOpened) {
                slidingRootNav!!.closeMenu()
            }
        }
    }

    /**
     * Three cases: the first call after creation does nothing; with no loaded profile and a
     * connection, currentUserId is blanked and the profile is requested by the same pwc-or-plain
     * rule as onCreate; with a loaded profile and a connection the map fragment is told the app is
     * in the foreground. isStart is false afterwards in every case that does not throw.
     */
    fun doRefresh() {
        try {
            if (!isStart) {
                if (!isProfileLoaded && DataHelper.checkInternetConnection(this)) {
                    currentUserId = ""
                    val normalLogin = DataHelper.getDefaults(this, "normalLogin")
                    if (pwcEnabled && normalLogin.isNotEmpty() && normalLogin != "true"){
                        pwcProfileCall()
                    }else{
                        RequestManager.profile(this, "profileResponse", DataHelper.getDefaults(this, "authToken"))
                    }
                } else if (isProfileLoaded && DataHelper.checkInternetConnection(this)) {
                    mapFragment.appComesForeground(true)
                }
            }
            isStart = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shakes the no-network banner 20 pixels sideways seven times over 750 ms, using a
     * CycleInterpolator with 7 cycles.
     */
    private fun doAnimation() {
        try {
            val anim = TranslateAnimation(0f, 20f, 0f, 0f)
            anim.duration = 750
            anim.interpolator = CycleInterpolator(7f)
            findViewById<RelativeLayout>(R.id.txtNoNetwork).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.txtNoNetwork).startAnimation(anim)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The fragment object is created at once, so mapFragment is set before any listener can use
     * it, but the add transaction waits for the container's first global layout. The listener
     * removes itself after a commit, so the fragment is added once; if the commit throws, the
     * listener stays and retries on the next layout.
     */
    private fun initMapFragment() {
        try {

            mapFragment = ParentMapViewFragment()
            val lytMapContainer = findViewById<FrameLayout>(R.id.lytMapContainer)
            lytMapContainer.viewTreeObserver
                    .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            try {
                                supportFragmentManager
                                        .beginTransaction()
                                        .add(R.id.lytMapContainer, mapFragment)
                                        .commit()

                                findViewById<FrameLayout>(R.id.lytMapContainer).viewTreeObserver.removeOnGlobalLayoutListener(this)
                            } catch (e: Exception) {
                            }

                        }
                    })
        } catch (e: Exception) {
        }

    }

    /**
     * Tapping the faded area above the sliding panel collapses it.
     */
    private fun setUpDragView() {
        mLayout = findViewById<SlidingUpPanelLayout>(R.id.lytParent)
        mLayout!!.setFadeOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        mLayout?.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                    }
                }
        )
    }


    /**
     * The vehicle status wins over the user message; the ETA button is hidden only when both are
     * empty. For example, "" and "Running late" shows "Running late", while "Arrived" and "Running
     * late" shows "Arrived".
     */
    fun setVehicleStatusMsg(vehicleStatusMsg: String, userMessage: String) {

        if (vehicleStatusMsg.isEmpty()) {
            if (userMessage.isNotEmpty()) {
                findViewById<RelativeLayout>(R.id.etaButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.btnEtaTime).text = userMessage
            } else {
                findViewById<RelativeLayout>(R.id.etaButton).visibility = View.GONE
            }
        } else {
            findViewById<RelativeLayout>(R.id.etaButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnEtaTime).text = vehicleStatusMsg
        }

    }

    /**
     * returnBackKey is a millisecond timestamp of the last update. Under 60 seconds old the text
     * names the seconds, for example 45,000 ms ago gives "last updated 45 seconds ago"; older
     * values show the formatted date and time, and 0 or less shows the message alone.
     * offlineMessage replaces the slow-connection text with the lost-communication text.
     */
    fun setInternetSlowMessage(returnBackKey: Long, offlineMessage: Boolean, isServerDown: Boolean) {
        var msg = if (isServerDown) "Slow connection. Fetching data from server.." else "Slow connection. Fetching data from server..."
        if (offlineMessage) msg = "Lost communication with vehicle."
        try {

            findViewById<RelativeLayout>(R.id.txtNoNetwork).visibility = View.VISIBLE
            hideProgressMain()
            if (returnBackKey > 0) {
                val time = DataHelper.convertTimeStampToDate(returnBackKey.toString(), "dd-MM-yyy hh:mm a")
                val gpsTs = System.currentTimeMillis() - returnBackKey
                val seconds = TimeUnit.MILLISECONDS.toSeconds(gpsTs)
                if (seconds < 60) {
                    findViewById<TextView>(R.id.txtNoNetworkMsg).text = "$msg last updated $seconds seconds ago"
                } else {
                    findViewById<TextView>(R.id.txtNoNetworkMsg).text = "$msg last updated $time"
                }
            } else {
                findViewById<TextView>(R.id.txtNoNetworkMsg).text = msg
            }
        } catch (e: Exception) {
            findViewById<TextView>(R.id.txtNoNetworkMsg).text = msg
        }

    }


    /**
     * Handles the reply to both profile calls. A timeout or unavailable service schedules the same
     * request again after triggerTime. A success either re-requests, retries the pwc call, or
     * stores tokens and the child list, decides between update dialog, attendance screen and map,
     * and selects the child to show.
     */
    fun profileResponse(response: String, type: String) {

        DataHelper.appendLog("profileResponse - received")
        // On a timeout or service failure isProfileLoaded keeps its value and the retry uses the
        // same pwc-or-plain choice as onCreate.
        if (response == "Request Timeout" || response.contains("Service Unavailable")) {
            findViewById<RelativeLayout>(R.id.txtNoNetwork).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtNoNetworkMsg).text = "Slow connection. Fetching data from server..."

            Handler().postDelayed({
                val normalLogin = DataHelper.getDefaults(this, "normalLogin")
                if (pwcEnabled && normalLogin.isNotEmpty() && normalLogin != "true"){
                    pwcProfileCall()
                }else{
                    RequestManager.profile(this, "profileResponse", DataHelper.getDefaults(this, "authToken"))
                }
            }, triggerTime)
        } else {
            try {
                val gson = GsonBuilder().create()
                val profileModel = gson.fromJson(response, UserMeta::class.java)
                // Both spellings of the success status are accepted.
                if (profileModel.status != null && (profileModel.status == "success" || profileModel.status == "sucess")) {
                    val data = profileModel.data
                    val arrUserMetaDetails = data!!.userMetaDetails
                    // A revert flag with an authToken already stored sends a plain profile request
                    // and skips the rest of this reply.
                    if (data.revert != null && data.revert!! && DataHelper.getDefaults(this, "authToken").isNotEmpty()) {
                        RequestManager.profile(this, "profileResponse", DataHelper.getDefaults(this, "authToken"))
                    } else if (pwcEnabled && data.retry != null && data.retry!!) {
                        findViewById<TextView>(R.id.retryMsg).visibility = View.VISIBLE
                        Handler().postDelayed({
                            pwcProfileCall()
                        }, 5000)

                    } else {
                        findViewById<TextView>(R.id.retryMsg).visibility = View.GONE
                        // The OAuth pair is stored only when both tokens are present, so the two
                        // values always come from the same reply.
                        if (data.oAuthToken != null && data.oAuthRefreshToken != null) {
                            DataHelper.setDefaults(this, "oAuthToken", data.oAuthToken!!)
                            DataHelper.setDefaults(this, "oAuthRefreshToken", data.oAuthRefreshToken!!)

                        }
                        // A non-empty token goes to authToken and to the separate store read for
                        // revertCall launches.
                        if (data.token != null && data.token!!.isNotEmpty()) {
                            DataHelper.setDefaults(this, "authToken", data.token!!)
                            DataHelper.setDefaultsToken(this, "neotrackToken", data.token!!)
                            Log.d("riverdale", "data.token - in")
                        }
                        val childTrackerDetails = ArrayList<UserMetaDetails>()
                        arrUserMeta = arrUserMetaDetails
                        DataHelper.arrUserMeta = arrUserMetaDetails
                        DataHelper.arrUserMetaCopy = profileModel.data!!.userMetaDetails


                        // showAttendanceFlag becomes true when any child's school shows
                        // attendance; for [false, true] the loop sets false, then true and stops.
                        // An empty list leaves the previous value.
                        for (details in arrUserMetaDetails) {
                            if(details.schoolDetails.showAttendance == true){
                                showAttendanceFlag = true
                                break
                            }else{
                                showAttendanceFlag = false
                            }
                        }

                        if (showAttendanceFlag) {
                            findViewById<TextView>(R.id.txtMyAttendance).visibility = View.VISIBLE
                        } else {
                            findViewById<TextView>(R.id.txtMyAttendance).visibility = View.GONE
                        }

                        // Same rule for tracking; with no tracking child the flag stays false,
                        // which can send the user to the attendance screen below.
                        for (details in arrUserMetaDetails) {
                            if(details.schoolDetails.showTracking == true){
                                showTrackingFlag = true
                                break
                            }else{
                                showTrackingFlag = false
                            }
                        }

                        // Must run before childPosition is read, since a pending notification can
                        // rewrite that index.
                        checkForNotificationData(DataHelper.arrUserMeta)
                        val childPos = DataHelper.getDefaultsInt(this, "childPosition")
                        val showUpdatePopup = FirebaseConfig.showUpdatePopup
                        // The forced-update flag comes from the school of the child at the saved
                        // position; a missing flag counts as false.
                        val forceUpdate: Boolean = if (arrUserMeta!![childPos].schoolDetails!!.forceAppUpdate != null) {
                            arrUserMeta!![childPos].schoolDetails!!.forceAppUpdate!!
                        } else {
                            false
                        }
                        // The dialog needs a forced update from the school, the remote show flag,
                        // no dialog already up, and a compareVersions result of 1 for this app's
                        // version against the remote one.
                        if (forceUpdate && showUpdatePopup) {
                            if (!isUpdatePopupVisible) {
                                val serverVersion = FirebaseConfig.appVersion
                                val currentVersion: Double = "2.93".toDouble()
                                val versionCount = DataHelper.compareVersions(currentVersion.toString(), serverVersion.toString())
                                if (versionCount == 1) {
                                    appUpdatePopup()
                                }
                            }
                        }

                        // Only when neither update condition holds: with no tracking child the
                        // attendance screen opens with its menu shown and this activity finishes;
                        // otherwise the first child's showTerms may open the terms popup and the
                        // covering hideLayout is removed.
                        if (!forceUpdate && !showUpdatePopup) {
                            if (!showTrackingFlag) {
                                var intent: Intent
                                if (FirebaseConfig.isBusAttendance){
                                    intent = Intent(this@ParentMainActivity, AttendanceActivityTrans::class.java)
                                }else{
                                    intent = Intent(this@ParentMainActivity, AttendanceActivity::class.java)
                                }
                                intent.putExtra("showMenu", true)
                                startActivity(intent)
                                finish()
                            } else {
                                if (arrUserMeta!![0].schoolDetails.showTerms != null && arrUserMeta!![0].schoolDetails.showTerms == true){
                                    showTermsPopup()
                                }
                                findViewById<RelativeLayout>(R.id.hideLayout).visibility = View.GONE
                            }
                        }

                        // Children whose schools allow tracking; with none, no child is shown on
                        // the map.
                        for (i in arrUserMetaDetails.indices) {
                            val schoolDetails = arrUserMetaDetails[i].schoolDetails
                            val showTracking = schoolDetails.showTracking
                            if (showTracking) {
                                childTrackerDetails.add(arrUserMetaDetails[i])
                            }
                        }

                        if (childTrackerDetails.size > 0) {
                            // childPosition is the child's place in the whole profile; for a child without tracking, the first child with it
                            val child = if (arrUserMetaDetails[childPos].schoolDetails.showTracking) arrUserMetaDetails[childPos] else childTrackerDetails[0]
                            // Stores the chosen child's place in the full list. For children [A
                            // without tracking, B with tracking] and a saved position 0, B is
                            // chosen and childPosition becomes 1.
                            DataHelper.setDefaultsInt(this, "childPosition", arrUserMetaDetails.indexOf(child))
                            setChildInfo(child)
                        }
                        Log.d("riverdale", "data.token - out")

                        // showOffTrip was just set by setChildInfo for the chosen child; the
                        // first-run guide is skipped while an update condition holds.
                        if (showOffTrip){
                            if (!showUpdatePopup && !forceUpdate) {
                                helpScreen()
                            }
                        }
                    }

                    // The server message is toasted for any success reply, including revert and
                    // retry replies.
                    if (profileModel.message != null)
                        Toast.makeText(this, profileModel.message, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "Error While getting profile data", Toast.LENGTH_LONG).show()
                }
                // Marked loaded even when the status was not a success; only an exception, such as
                // a parse error or a missing field hit by !!, clears the flag so doRefresh asks
                // again.
                isProfileLoaded = true
            } catch (e: Exception) {
                isProfileLoaded = false
                Log.d("riverdale", e.toString())
                Toast.makeText(this, "Error While getting profile data.Please try again!!", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Resets the trip view to the current trip, fills the child's labels and analytics properties,
     * and reloads the map, spinner and photo only when the child differs from currentUserId. A
     * missing name, id or school name throws at !! and is caught, leaving earlier labels already
     * updated.
     */
    private fun setChildInfo(childData: UserMetaDetails?) {

        try {
            DataHelper.offTrip = false
            findViewById<TextView>(R.id.txtLoading).text = "Drawing route please wait..."
            val animation = DataHelper.alphaAnimationInfinite()
            findViewById<ImageView>(R.id.switchColor).setImageDrawable(applicationContext.resources.getDrawable(R.drawable.circle_offtrip))
            findViewById<ImageView>(R.id.switchColor).startAnimation(animation)

            if (childData != null) {

                findViewById<TextView>(R.id.txtClassStandard).text = childData.userProfile!!.classStd
                findViewById<TextView>(R.id.txtChildName).text = childData.userProfile!!.name
                findViewById<TextView>(R.id.txtName).text = childData.userProfile!!.parentName

                val arrTrackerDetails = childData.trackerDetails
                userId = childData.userProfile!!.userid!!
                instituteName = childData.schoolDetails!!.name!!
                childName = childData.userProfile!!.name!!


                // The offers entry is shown only for country code QA while remote config enables
                // offers.
                if (childData.userProfile!!.countryCode == "QA" && FirebaseConfig.showOffers){
                    findViewById<TextView>(R.id.txtOffers).visibility = View.VISIBLE
                }else{
                    findViewById<TextView>(R.id.txtOffers).visibility = View.GONE
                }

                // showOffTrip is true unless the school sends a string other than "true"; a
                // missing value counts as true.
                if (childData.schoolDetails!!.showOffTrip != null){
                    showOffTrip = childData.schoolDetails.showOffTrip == "true"
                }else{
                    showOffTrip = true
                }

                val bundle = Bundle()
                (application as AnalyticsApplication).setUserProperty("customer_name", instituteName)

                (application as AnalyticsApplication).setUserProperty("user_type", "parent")
                bundle.putString("user_type", "Parent")
                bundle.putString("user_name", childName)
                bundle.putString("customer_name", instituteName)

                (application as AnalyticsApplication).logEvent("neotrack_analysis", bundle)

                // Loading again for the same child is skipped, so repeated profile replies do not
                // clear and redraw the map.
                if (currentUserId != userId) {
                    currentUserId = userId

                    mapFragment.setZoomLevelChanged(false)
                    if (arrTrackerDetails != null && arrTrackerDetails.isNotEmpty()) {
                        val routePos = DataHelper.getDefaultsInt(this, "routePosition")
                        // routeId is set before the spinner gets its selection, so when
                        // onItemSelected fires for routePos it finds the same clientId and does
                        // not load a second time.
                        routeId = arrTrackerDetails[routePos].clientId!!

                        trackAdapter = TrackAdapter(arrTrackerDetails)
                        trackAdapter!!.setSelectedPositionValue(routePos)
                        findViewById<Spinner>(R.id.spinnerBus).adapter = trackAdapter
                        findViewById<Spinner>(R.id.spinnerBus).setSelection(routePos)
                        findViewById<TextView>(R.id.txtSpinnerTitle).text = arrTrackerDetails[routePos].name
                        findViewById<Spinner>(R.id.spinnerBus).onItemSelectedListener = this
                    }
                    // The photo is fetched with the auth token as an Authorization header and
                    // bypasses both Glide caches, so each child switch downloads it again; the
                    // avatar shows while loading and on error.
                    val imageUrl = Constants.BASE_URL + "photo/" + userId
                    val authToken: String = DataHelper.getDefaults(this, "authToken")
                    val glideUrl = GlideUrl(imageUrl,
                            LazyHeaders.Builder()
                                    .addHeader("Authorization", authToken)
                                    .build())
                    Glide.with(this)
                            .load(glideUrl)
                            .placeholder(R.drawable.avatar)
                            .signature(ChildImageSignatureKey)
                            .error(R.drawable.avatar)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(findViewById<ImageButton>(R.id.imgChildImage))

                    // The map is cleared before loading so the previous child's route is not drawn
                    // under the new one.
                    mapFragment.clearMap()
                    showProgressMain()
                    mapFragment.loadData(this, userId, routeId, -1, true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * true shows the pin-boarding button and false hides it.
     */
    fun hideBoardingIcon(isVisible: Boolean) {
        findViewById<ImageButton>(R.id.btnPinBoardingPoint).visibility = if (isVisible) View.VISIBLE else View.GONE
    }


    /**
     * Both dates are cut to yyyy-MM-dd and parsed back, so the comparison is by calendar day only.
     * Playback is shown when asked for and the last contact was today or later; a contact
     * yesterday at 23:50 hides it.
     */
    @Throws(ParseException::class)
    fun showPlayback(isVisible: Boolean) {
        lastContactTime = DataHelper.lastContactTime
        val lastContactDate = DataHelper.convertTimeStampToDate(lastContactTime.toString(), "yyyy-MM-dd")
        val todayDate = DataHelper.convertTimeStampToDate(System.currentTimeMillis().toString(), "yyyy-MM-dd")
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val today = format.parse(todayDate)
        val lastContactDay = format.parse(lastContactDate)
        if (isVisible && !lastContactDay.before(today)) {
            findViewById<LinearLayout>(R.id.seekbarLayout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.seekbarLayout).visibility = View.GONE
        }
    }

    /**
     * Five-step walkthrough by counter: child switch, vehicle switch, current location,
     * notifications, more options; the fifth tap hides the overlay and resets counter to 0.
     */
    private fun helpShowOffTrip() {

        if (counter == 1) {
            findViewById<ImageView>(R.id.childChangeArrowHelp).clearAnimation()
            findViewById<RelativeLayout>(R.id.vehicle_layoutHelp).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.child_layoutHelp).visibility = View.GONE
            findViewById<ImageView>(R.id.vehicleChangeArrowHelp).startAnimation(verticalShake)
        }
        if (counter == 2) {
            findViewById<ImageView>(R.id.childChangeArrowHelp).clearAnimation()
            findViewById<RelativeLayout>(R.id.vehicle_layoutHelp).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.currentLocLayoutHelp).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.currentLocationArrowHelp).startAnimation(horizontalShake)
        }
        if (counter == 3) {
            findViewById<ImageView>(R.id.currentLocationArrowHelp).clearAnimation()
            findViewById<RelativeLayout>(R.id.currentLocLayoutHelp).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.notificationLayoutHelp).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.notificationArrowHelp).startAnimation(verticalShake)
        }
        if (counter == 4) {
            findViewById<ImageView>(R.id.notificationArrowHelp).clearAnimation()
            findViewById<RelativeLayout>(R.id.notificationLayoutHelp).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.moreOptionsLayoutHelp).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.moreOptionsArrowHelp).startAnimation(horizontalShake)
        }
        if (counter == 5) {
            findViewById<RelativeLayout>(R.id.moreOptionsLayoutHelp).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.overlayLayout).visibility = View.GONE
            counter = 0
        }

    }

    /**
     * Three-step walkthrough by counter: child switch, vehicle switch, more options; the third tap
     * hides the overlay and resets counter to 0.
     */
    private fun helpHideOffTrip() {

        if (counter == 1) {
            findViewById<ImageView>(R.id.childChangeArrowHelp).clearAnimation()
            findViewById<RelativeLayout>(R.id.vehicle_layoutHelp).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.child_layoutHelp).visibility = View.GONE
            findViewById<ImageView>(R.id.vehicleChangeArrowHelp).startAnimation(verticalShake)
        }
        if (counter == 2) {
            findViewById<ImageView>(R.id.vehicleChangeArrowHelp).clearAnimation()
            findViewById<RelativeLayout>(R.id.vehicle_layoutHelp).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.moreOptionsLayoutHelp).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.moreOptionsArrowHelp).startAnimation(horizontalShake)
        }
        if (counter == 3) {
            findViewById<RelativeLayout>(R.id.moreOptionsLayoutHelp).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.overlayLayout).visibility = View.GONE
            counter = 0
        }

    }

    /**
     * Zero or a negative count hides the badge and the dot; 3 shows both with the text "3".
     */
    fun setNotificationCount(count: Int) {

        if (count <= 0) {
            findViewById<CardView>(R.id.cardCount).visibility = View.GONE
            findViewById<ImageView>(R.id.notiColor).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.notiColor).visibility = View.VISIBLE
            findViewById<CardView>(R.id.cardCount).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtNotificationsCount).text = count.toString()
        }
    }

    /**
     * Counts launches, records the install time on first use, and schedules the rating popup ten
     * seconds later when remote config allows it and either the user never rated and
     * ratingPopupTime has passed since install, or rated 3 or less and ratingPopupDays has passed
     * since submitting. Both config values are added directly to millisecond timestamps.
     */
    private fun ratingInit(){
        val settings = applicationContext.getSharedPreferences("NeoTrackInstalls", Context.MODE_PRIVATE)
        val editor = settings.edit()
        var installTime = settings.getLong("InstallTime", 0)
        val access = settings.getInt("numOfTimeAccess", 0)
        val ratingCompleted = settings.getBoolean("isRatingSubmitted", false)
        editor.putInt("numOfTimeAccess", access + 1)
        // With no stored time the package's first-install time is used; if the package lookup
        // fails the stored value stays 0.
        if (installTime == 0L) {
            val packageManager = applicationContext.packageManager
            try {
                val packageInfo = packageManager.getPackageInfo(applicationContext.packageName, 0)
                installTime = Date(packageInfo.firstInstallTime).time
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            editor.putLong("InstallTime", installTime)
        }
        editor.apply()

        val currentTime = System.currentTimeMillis()
        val ratingPopupTime = FirebaseConfig.ratingPopupTime
        // Read back after apply, which updates the in-memory preferences at once, so a time stored
        // a few lines up is already visible here.
        val installedTime = settings.getLong("InstallTime", 0)
        val submittedDate = settings.getLong("ratingSubmittedDate", 0)
        val rating = settings.getInt("rating", 0)
        val ratingPopupDays = FirebaseConfig.ratingPopupDays

        if(FirebaseConfig.showRatingPopup && !isUpdatePopupVisible) {
            // With installedTime 1,000,000 and ratingPopupTime 500,000, an unrated user gets the
            // popup once currentTime passes 1,500,000.
            if((!ratingCompleted && currentTime > installedTime + ratingPopupTime) || (rating <= 3 && submittedDate > 0 && currentTime > submittedDate + ratingPopupDays)){
                Handler().postDelayed(Runnable {
                    ratingsPopup()
                }, 10000)

            }
        }
    }

    /**
     * Shows the child list in a centred popup the screen width minus DataHelper.toDip's value for
     * 40 wide, dimming the screen at 0.4; selecting a child is handled by ChildListAdapter, which
     * is given this activity. Failures are printed and ignored.
     */
    private fun showChildPopup() {

        try {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x

            val inflater = LayoutInflater.from(applicationContext)
            val customView = inflater.inflate(R.layout.lst_cell_popup_trip, null)
            popupWindow = PopupWindow(
                    customView,
                    width - DataHelper.toDip(this, 40f).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT)
            popupWindow!!.isFocusable = true
            popupWindow?.isTouchable = true
            popupWindow?.isOutsideTouchable = true
            popupWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            // The popup is shown before its list adapter is set, so a failure while building the
            // list leaves it open without a dim.
            popupWindow?.showAtLocation(findViewById<View>(R.id.lytParent), Gravity.CENTER, 0, 0)

            customView.findViewById<RecyclerView>(R.id.recyclerViewTrip).setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(applicationContext)
            customView.findViewById<RecyclerView>(R.id.recyclerViewTrip).layoutManager = layoutManager
            val adapter = ChildListAdapter(this@ParentMainActivity, arrUserMeta!!, true)
            customView.findViewById<RecyclerView>(R.id.recyclerViewTrip).adapter = adapter

            val viewRef: View
            viewRef = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                popupWindow?.contentView!!.parent.parent as View
            } else {
                popupWindow?.contentView!!.parent as View
            }
            val lp = viewRef.layoutParams as WindowManager.LayoutParams
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            lp.dimAmount = 0.4f
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.updateViewLayout(viewRef, lp)


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Rating popup, the screen width minus DataHelper.toDip's value for 80 wide over a 0.6 dim,
     * with the remote message. Both buttons write to the preference file that ratingInit reads.
     */
    private fun ratingsPopup() {
        try {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x

            val inflater = LayoutInflater.from(applicationContext)
            val customView = inflater.inflate(R.layout.ratings_popup, null)
            popupWindowRatings = PopupWindow(
                    customView,
                    width - DataHelper.toDip(this, 80f).toInt(),
                    WindowManager.LayoutParams.WRAP_CONTENT)
            popupWindowRatings!!.isFocusable = true
            popupWindowRatings?.isTouchable = true
            popupWindowRatings?.isOutsideTouchable = true
            popupWindowRatings?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            popupWindowRatings?.showAtLocation(findViewById<View>(R.id.lytParent), Gravity.CENTER, 0, 0)

            val viewRef: View
            viewRef = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                popupWindowRatings?.contentView!!.parent.parent as View
            } else {
                popupWindowRatings?.contentView!!.parent as View
            }
            val lp = viewRef.layoutParams as WindowManager.LayoutParams
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
            lp.dimAmount = 0.6f
            val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.updateViewLayout(viewRef, lp)

            val laterBtn = customView.findViewById<Button>(R.id.rateLater)
            val submitBtn = customView.findViewById<Button>(R.id.submit_btn)
            val ratingBar = customView.findViewById<RatingBar>(R.id.ratingBar)
            val ratingMessage = customView.findViewById<TextView>(R.id.ratingMessage)

            ratingMessage?.text = FirebaseConfig.ratingPopupMessage
            val ratingMaxvalue = FirebaseConfig.ratingMaxvalue

            val settings = applicationContext.getSharedPreferences("NeoTrackInstalls", Context.MODE_PRIVATE)
            val editor = settings.edit()

            // Later moves InstallTime to now, so the wait of ratingPopupTime starts again.
            laterBtn.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    popupWindowRatings?.dismiss()
                    val currentTime = System.currentTimeMillis()
                    editor.putLong("InstallTime", currentTime)
                    editor.apply()
                }
            })

            // Submit marks the rating as sent with today's time. A rating at or above
            // ratingMaxvalue opens the store page; a lower one is saved under rating for
            // ratingInit's re-ask rule. With ratingMaxvalue 4, a 5 opens the store and a 2 is
            // saved.
            submitBtn.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    val ratedValue = ratingBar.rating.toInt()
                    popupWindowRatings?.dismiss()
                    editor.putBoolean("isRatingSubmitted",true)
                    editor.putLong("ratingSubmittedDate",System.currentTimeMillis())

                    if (ratedValue >= ratingMaxvalue){
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationContext.packageName)))
                    }else{
                        editor.putInt("rating",ratedValue)
                        Toast.makeText(this@ParentMainActivity, "Thank you for your support!", Toast.LENGTH_SHORT).show()
                    }
                    editor.apply()
                }
            })

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Full-screen dialog that cannot be cancelled; Update opens the store page but does not close
     * it. Setting isUpdatePopupVisible stops profileResponse from building another.
     */
    private fun appUpdatePopup() {

        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_NoActionBar)

        val inflater = layoutInflater

        val dialogView = inflater.inflate(R.layout.app_update_layout, null)

        try {
            val updateNowBtn = dialogView.findViewById<Button>(R.id.update_now)
            updateNowBtn.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + applicationContext.packageName)))
                }

            })
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }


        builder.setView(dialogView).setCancelable(false).show()

        isUpdatePopupVisible = true
    }

    /**
     * position indexes arrList, but the saved childPosition is that entry's place in arrUserMeta
     * found with indexOf, so both lists may differ in order. The route resets to the first tracker
     * before setChildInfo reloads the map, then the child popup closes.
     */
    fun updateChildPosition(position: Int, arrList: ArrayList<UserMetaDetails>) {
        try {
            DataHelper.setDefaultsInt(this, "childPosition", arrUserMeta!!.indexOf(arrList[position]))
            DataHelper.setDefaultsInt(this, "routePosition", 0)
            setChildInfo(arrList[position])
            popupWindow?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The first call gives the timeline a vertical layout and an adapter over mDataList; later
     * calls hand the adapter the new list and redraw all rows.
     */
    private fun initView() {

        try {
            if (mTimeLineAdapter == null) {
                findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
                findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)

                mTimeLineAdapter = TimeLineAdapter(mDataList)
                findViewById<RecyclerView>(R.id.recyclerView).adapter = mTimeLineAdapter

            } else {
                mTimeLineAdapter!!.setDataList(mDataList)
                mTimeLineAdapter!!.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * Wires the side-menu entries; like onCreate, one params Bundle is shared by all entries and
     * overwritten per click.
     */
    private fun initNavigationMenu() {

        val params = Bundle()

        findViewById<TextView>(R.id.txtAbout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                params.putString("button_events", "aboutParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

                val intent = Intent(this@ParentMainActivity, AboutUsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
            }
        })

        findViewById<TextView>(R.id.txtOffers).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@ParentMainActivity, OffersActivity::class.java)
                slidingRootNav!!.closeMenu()
                startActivity(intent)
            }
        })

        findViewById<TextView>(R.id.txtMyProfile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                params.putString("button_events", "profileParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

                slidingRootNav!!.closeMenu()
                // The first condition holds whenever DataHelper.arrUserMeta is non-null, online or
                // not; the waiting toast runs only when it is null and online, and the shake only
                // when it is null and offline.
                if (DataHelper.checkInternetConnection(this@ParentMainActivity) && DataHelper.arrUserMeta != null || !DataHelper.checkInternetConnection(this@ParentMainActivity) && DataHelper.arrUserMeta != null) {
                    val intent = Intent(this@ParentMainActivity, ProfileActivity::class.java)
                    intent.putExtra("showGuardians", true)
                    startActivity(intent)
                } else if (DataHelper.checkInternetConnection(this@ParentMainActivity) && DataHelper.arrUserMeta == null) {
                    Toast.makeText(this@ParentMainActivity, "Please wait profile loading..", Toast.LENGTH_SHORT).show()
                } else {
                    doAnimation()
                }

            }
        })

        findViewById<TextView>(R.id.txtMyAttendance).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                slidingRootNav?.closeMenu()

                var intent: Intent
                if (FirebaseConfig.isBusAttendance){
                    intent = Intent(this@ParentMainActivity, AttendanceActivityTrans::class.java)
                }else{
                    intent = Intent(this@ParentMainActivity, AttendanceActivity::class.java)
                }

                // showMenu is false from the menu, unlike the redirect in profileResponse, which
                // passes true and finishes this screen.
                intent.putExtra("showMenu", false)
                startActivity(intent)
            }
        })

        findViewById<TextView>(R.id.txtGuardian).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                slidingRootNav?.closeMenu()
                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    val intent = Intent(this@ParentMainActivity, GuardiansActivity::class.java)
                    startActivity(intent)
                } else {
                    doAnimation()
                }
            }
        })

        findViewById<TextView>(R.id.changePasssword).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                slidingRootNav!!.closeMenu()
                val inChangePwd = Intent(this@ParentMainActivity, ChangePasswordActivity::class.java)
                startActivity(inChangePwd)
            }
        })

        findViewById<TextView>(R.id.txtNotifications).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                params.putString("button_events", "notificationsParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

                slidingRootNav!!.closeMenu()
                val intent = Intent(this@ParentMainActivity, NotificationActivity::class.java)
                startActivity(intent)

            }
        })

        findViewById<TextView>(R.id.txtDashboard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                params.putString("button_events", "dashboardParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)
                closeSidePanel()
            }
        })

        findViewById<TextView>(R.id.txtContactUs).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                params.putString("button_events", "contactusParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)
                val intent = Intent(this@ParentMainActivity, ContactUsActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
            }
        })

        findViewById<Button>(R.id.btnLogout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                params.putString("button_events", "logoutParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

                // Online, the logout request goes out with the progress overlay shown and its
                // reply goes to logoutResponse; offline, the menu closes and the banner shakes.
                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    slidingRootNav?.closeMenu()
                    showProgressMain()
                    RequestManager.logout(this@ParentMainActivity, "logoutResponse", DataHelper.getDefaults(this@ParentMainActivity, "authToken"))
                } else {
                    closeSidePanel()
                    doAnimation()
                }
            }
        })

        findViewById<TextView>(R.id.help).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                params.putString("button_events", "helpParent")
                (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

                // Resets every help view, sets counter to 0 and opens the overlay at the
                // child-switch step; later overlay taps move through helpShowOffTrip or
                // helpHideOffTrip.
                val verticalShake = DataHelper.verticalAnimation()

                findViewById<RelativeLayout>(R.id.vehicle_layoutHelp).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.moreOptionsLayoutHelp).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.notificationLayoutHelp).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.currentLocLayoutHelp).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.child_layout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.vehicle_layout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.moreOptionsLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.notificationLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.currentLocLayout).visibility = View.GONE
                counter = 0
                findViewById<RelativeLayout>(R.id.overlayLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.child_layoutHelp).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.childChangeArrowHelp).startAnimation(verticalShake)

                slidingRootNav?.closeMenu()
            }
        })

        // The avatar stays until setChildInfo loads the child's photo.
        findViewById<ImageButton>(R.id.imgChildImage).setImageResource(R.drawable.avatar)
    }


    /**
     * A success status clears stored settings, tokens and the local database, then stores the
     * device's ANDROID_ID again so it outlives the clearing, closes every activity of the task and
     * opens the splash screen. A bad reply, or one without a status key, makes JSONObject throw
     * and shows the error toast. The progress overlay is hidden in every case.
     */
    fun logoutResponse(response: String, type: String) {
        try {
            val jo = JSONObject(response)
            Log.d("riverdale", response)
            DataHelper.appendLog("logoutResponse - $response")
            if (jo.get("status") != null && jo.get("status") == "success") {

                DataHelper.clearDefaults(this)
                DataHelper.clearDefaultsToken(this)
                DataHelper.setDefaults(this, "DeviceId", Settings.Secure.getString(this.applicationContext.contentResolver, Settings.Secure.ANDROID_ID))
                DatabaseHelper.clearDatabase(this)

                slidingRootNav!!.closeMenu()
                DataHelper.setDefaults(this@ParentMainActivity, "authToken", "")
                finishAffinity()
                val intent = Intent(this, SplashActivity::class.java)
                startActivity(intent)
            } else {
                Toast.makeText(this@ParentMainActivity, "Error While Logout!", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this@ParentMainActivity, "Error While Logout!", Toast.LENGTH_LONG).show()
        }

        hideProgressMain()
    }

    fun showProgressMain() {
        val parentLayout = findViewById<RelativeLayout>(R.id.lytProgressMain)
        parentLayout?.visibility = View.VISIBLE
    }

    fun hideProgressMain() {
        val parentLayout = findViewById<RelativeLayout>(R.id.lytProgressMain)
        parentLayout?.visibility = View.GONE
    }

    /**
     * Each selection resets the trip view, marks the bus row, saves routePosition and, the first
     * time only, re-anchors the layout through setConstraint. The map reloads only when the
     * tracker's clientId differs from routeId: online with the progress overlay, offline after a
     * banner shake with the last argument false. The ETA panel and seek bar return to their empty
     * state either way.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

        try {

            val params = Bundle()
            params.putString("button_events", "busSwitchBtn")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

            DataHelper.offTrip = false
            findViewById<TextView>(R.id.txtLoading).text = "Drawing route please wait..."
            val animation = DataHelper.alphaAnimationInfinite()
            findViewById<ImageView>(R.id.switchColor).setImageDrawable(applicationContext.resources.getDrawable(R.drawable.circle_offtrip))
            findViewById<ImageView>(R.id.switchColor).startAnimation(animation)


            if (view != null) {
                val selectedBus = view.findViewById<ImageView>(R.id.imgBus)
                selectedBus?.setImageResource(R.drawable.school_bus_select)
            }
            trackAdapter?.setSelectedPositionValue(position)
            DataHelper.setDefaultsInt(this@ParentMainActivity, "routePosition", position)

            // trackAdapter is set in setChildInfo before this listener is attached; without it the
            // !! throws and the catch ends the selection.
            val trackerDetails = trackAdapter?.childTrackerDetails!![position]

            if (setConstraint) {
                setConstraint()
            }
            if (routeId != trackerDetails.clientId) {

                mapFragment.setZoomLevelChanged(false)

                routeId = trackerDetails.clientId!!
                findViewById<TextView>(R.id.txtSpinnerTitle).text = trackerDetails.name

                mapFragment.clearMap()
                if (DataHelper.checkInternetConnection(this@ParentMainActivity)) {
                    showProgressMain()
                    mapFragment.loadData(this, userId, routeId, -1, true)
                } else {
                    doAnimation()
                    mapFragment.loadData(this, userId, routeId, -1, false)
                }
            }


            eta(arrayOf<RouteTrack.Eta>(), "", 1, "")
            findViewById<TextView>(R.id.seekbar_text).text = "00:00"
            findViewById<SeekBar>(R.id.seekBarParent).progress = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    /**
     * An empty list shows the empty card and, when remote config allows it, loads the daily image
     * once. A non-empty list rebuilds mDataList from each message and time and fills the timeline
     * through initView.
     */
    fun notifications(notifications: Array<NotificationsData>, bannerMsg: String) {

        try {
            if (notifications.isEmpty()) {
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                findViewById<CardView>(R.id.lytNotificationsEmpty).visibility = View.VISIBLE
                if(FirebaseConfig.showDailyImage && !dailyImageLoaded){
                    val url = FirebaseConfig.dailyImageUrl
                    Glide.with(this).load(url)
                            .signature(DailyImageSignatureKey)
                            .error(R.drawable.neo_large_icon1)
                            .placeholder(R.drawable.neo_large_icon1)
                            .centerCrop()
                            .listener(object : RequestListener<String, GlideDrawable> {
                                // Returning false lets Glide place the image as usual; success
                                // shows the image with DataHelper.greetings' text when that is
                                // non-empty.
                                override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                                    val greeting = DataHelper.greetings()
                                    if (greeting.isNotEmpty()) findViewById<TextView>(R.id.lytNotificationsEmptyMessage).text = greeting
                                    findViewById<ImageView>(R.id.lytNotificationsEmptyImage).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.lytNotificationsImage).visibility = View.GONE
                                    dailyImageLoaded = true
                                    return false
                                }

                                // On failure the fallback image is shown with bannerMsg when it is
                                // non-empty, and dailyImageLoaded stays false so the next empty
                                // list tries again.
                                override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                                    if (bannerMsg.isNotEmpty()) findViewById<TextView>(R.id.lytNotificationsEmptyMessage).text = bannerMsg
                                    findViewById<ImageView>(R.id.lytNotificationsEmptyImage).visibility = View.GONE
                                    findViewById<ImageView>(R.id.lytNotificationsImage).visibility = View.VISIBLE
                                    dailyImageLoaded = false
                                    return false
                                }
                            })
                            .into(findViewById<ImageView>(R.id.lytNotificationsEmptyImage))
                }else if(!FirebaseConfig.showDailyImage){
                    findViewById<ImageView>(R.id.lytNotificationsEmptyImage).visibility = View.GONE
                    findViewById<ImageView>(R.id.lytNotificationsImage).visibility = View.VISIBLE
                }
            } else {
                mDataList = ArrayList()
                notifications.forEach {
                    mDataList.add(TimeLineModel(it.msg!!, it.time!!))
                }

                if (mDataList.size > 0) {
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                    findViewById<CardView>(R.id.lytNotificationsEmpty).visibility = View.GONE
                    initView()
                } else {
                    findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                    findViewById<CardView>(R.id.lytNotificationsEmpty).visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * An empty ETA list shows the empty progress card, with etaEmptyMessage when one is given.
     * Otherwise the first entry fills the start-to-middle bar and the second, if present, the
     * middle-to-end bar; covered is a percentage string parsed to float and time a timestamp. For
     * tripType 1 with covered "100" and "40", the middle shows the home icon and the end a grey
     * school icon.
     */
    fun eta(eta: Array<RouteTrack.Eta>, startTime: String, tripType: Int, etaEmptyMessage: String) {

        try {
            val animation = DataHelper.alphaAnimationInfinite()
            if (eta.isEmpty()) {

                findViewById<ConstraintLayout>(R.id.lytProgressEmpty).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.lytProgress).visibility = View.GONE
                if (etaEmptyMessage.isNotEmpty()) {
                    findViewById<TextView>(R.id.lytProgressEmptyMessage).text = etaEmptyMessage
                }
                findViewById<ImageView>(R.id.switchColor).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.switchColor).setImageDrawable(applicationContext.resources.getDrawable(R.drawable.circle_ontrip))
                findViewById<ImageView>(R.id.switchColor).startAnimation(animation)
            } else {
                findViewById<ImageView>(R.id.switchColor).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.switchColor).setImageDrawable(applicationContext.resources.getDrawable(R.drawable.circle_offtrip))
                findViewById<ImageView>(R.id.switchColor).startAnimation(animation)
                // tripType 1 starts at the parking icon and ends at the school; any other value
                // starts at the school and ends at parking.
                findViewById<ImageView>(R.id.imgStart).setImageResource(if (tripType == 1) R.drawable.parking_icn else R.drawable.school_icn)
                findViewById<ConstraintLayout>(R.id.lytProgress).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.lytProgressEmpty).visibility = View.GONE
                val progressFirst = eta.first()
                val firstCompleted = java.lang.Float.parseFloat(progressFirst.covered)
                findViewById<RoundCornerProgressBar>(R.id.progressBarFirst).progress = firstCompleted

                val firstStartTime = DataHelper.convertTimeStampToDate(startTime, "hh:mm a")
                val firstEndTime = if (progressFirst.time != null) DataHelper.convertTimeStampToDate(progressFirst.time, "hh:mm a") else ""
                findViewById<TextView>(R.id.txtStartProgressTime).text = firstStartTime
                findViewById<TextView>(R.id.txtMiddleProgressTime).text = firstEndTime
                if (firstCompleted == 100.0f) {
                    findViewById<ImageView>(R.id.imgMiddle).setImageResource(R.drawable.home_icn)
                }
                if (eta.size > 1) {
                    val secondProgress = eta[1]
                    val sndCompleted = java.lang.Float.parseFloat(secondProgress.covered)
                    findViewById<RoundCornerProgressBar>(R.id.progressBarSecond).progress = sndCompleted
                    if (tripType == 1) {
                        findViewById<ImageView>(R.id.imgEnd).setImageResource(if (sndCompleted == 100.0f) R.drawable.school_icn else R.drawable.school_icn_grey)
                    } else {
                        findViewById<ImageView>(R.id.imgEnd).setImageResource(if (sndCompleted == 100.0f) R.drawable.parking_icn else R.drawable.parking_icn_grey)
                    }

                    val secondEndTime = if (secondProgress.time != null) DataHelper.convertTimeStampToDate(secondProgress.time, "hh:mm a") else ""
                    findViewById<TextView>(R.id.txtEndProgressTime).text = secondEndTime
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Pins the dashed line's top to the spinner's bottom and sets the spinner to half the screen
     * width; clearing the flag keeps onItemSelected from doing this again.
     */
    private fun setConstraint() {

        val constraintSet = ConstraintSet()
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.lytConstraint))
        constraintSet.connect(findViewById<ImageView>(R.id.dashLine).id, ConstraintSet.TOP, findViewById<LinearLayout>(R.id.lytSpinner).id, ConstraintSet.BOTTOM)
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.lytConstraint))
        setConstraint = false
        findViewById<LinearLayout>(R.id.lytSpinner).layoutParams.width = DataHelper.screenWidth / 2

    }

    /**
     * The timestamp is updated on every press: presses at 0 s and 2 s exit the app, while presses
     * at 0 s and 4 s only show the toast twice.
     */
    override fun onBackPressed() {
        if (this.lastBackPressTime + 3000 > System.currentTimeMillis()) {
            super.onBackPressed()
            finishAffinity()
        } else {
            Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show()
        }

        this.lastBackPressTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Stops the receiver that NetworkManager set up in onCreate; errors while stopping are
            // ignored.
            networkManager.destroyReceiver()
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // The map fragment is told when the screen comes to the front or leaves it; errors
            // from the fragment are ignored.
            mapFragment.appComesForeground(true)
        } catch (e: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            mapFragment.appComesForeground(false)
        } catch (e: Exception) {
        }
    }
}
