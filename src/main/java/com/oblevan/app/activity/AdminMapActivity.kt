/*
 * Shows one vehicle's map screen for an admin user. After a one-second delay it attaches an
 * AdminMapViewFragment, fills the header from DataHelper.vehicleData and the first user meta
 * entry, and asks the fragment to load route data. Public methods update the bottom panel with
 * trip state, ETA, speed, distance and status text. A seek bar scrubs through pathLocation, which
 * setUpSeekBar takes from the fragment's driven or history routes, showing time and speed per
 * point and starting a DistanceTask for distance. A date range returned by TimeFilterActivity
 * becomes a strip of calendar dates and a history request, and the lifecycle methods keep the
 * fragment and DataHelper's foreground flags in step.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.oblevan.app.R
import com.oblevan.app.fragment.AdminMapViewFragment
import com.oblevan.app.model.Location
import com.oblevan.app.model.RouteTrack
import com.oblevan.app.model.Type
import com.oblevan.app.model.Vehicle
import com.oblevan.app.model.adapter.CalenderDatesAdapter
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.app.model.helper.NetworkManager
import com.oblevan.app.service.AnalyticsApplication

import kotlinx.android.synthetic.main.activity_admin_map.*

import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class AdminMapActivity : AppCompatActivity(), SeekBar.OnSeekBarChangeListener {

    /**
     * Created and initialised in onCreate, and its receiver is destroyed in onDestroy.
     */
    private lateinit var networkManager: NetworkManager

    /**
     * routeId, userId and tripType are filled in initViews from the vehicle data and the first
     * user meta entry; doRefresh only acts once both ids are non-empty.
     */
    private var routeId = ""
    private var userId = ""
    private var tripType = 1

    /**
     * Stays true until the first doRefresh or a reported network loss. The first
     * networkStatus(true) after launch therefore does not trigger a refresh on top of the initial
     * load in initViews.
     */
    private var isStart = true

    /**
     * Set just before seekBar.max is assigned. onProgressChanged skips moveSlider while it is true
     * and then clears it, so a progress callback that follows setting max does not move the
     * fragment's marker.
     */
    var isSetMaxValue = false
    internal var mapFragment: AdminMapViewFragment? = null

    /**
     * Read by onProgressChanged. An access before setUpSeekBar assigns it throws, and the
     * exception lands in that method's catch.
     */
    lateinit var pathLocation: ArrayList<Location>
    /**
     * Last progress reported by the seek bar; onStartTrackingTouch zooms to the full route when it
     * is 0.
     */
    private var pos = 0

    private var showCallDriver = false
    internal var driverNumber = ""
    /**
     * Country code from the user profile, passed to the unit conversions. "US" selects the mile
     * placeholders in setUpSeekBar.
     */
    internal var countrycode = ""
    /**
     * Holds the last text shown on btnEtaTimeAdmin.
     */
    private var userMess = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_map)
        val toolbar = findViewById<Toolbar>(R.id.toolbarMain)
        setSupportActionBar(toolbar)

        // One Bundle is shared by every click handler. Each handler overwrites "button_events"
        // before logging, so only the current event name is sent.
        val params = Bundle()

        DatabaseHelper.initDB(this@AdminMapActivity.applicationContext)

        networkManager = NetworkManager(this@AdminMapActivity)
        networkManager.init()

        // Shows the progress overlay and hides the trip panel until the delayed initViews runs.
        lytProgressAdminMap.visibility = View.VISIBLE
        lytOnTrip.visibility = View.GONE

        // initViews runs 1000 ms later on the main thread, so the map fragment and the header are
        // set up after the first frame.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                initViews()
            }
        }, 1000)

        // Opens the date filter with request code 1, which onActivityResult handles; when offline,
        // the no-network banner shakes instead.
        btnTimeFilter.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                switch_button_admin.visibility = View.GONE

                params.putString("button_events", "historyAdmin")
                (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    params
                )

                if (DataHelper.checkInternetConnection(this@AdminMapActivity)) {

                    val intent = Intent(this@AdminMapActivity, TimeFilterActivity::class.java)
                    startActivityForResult(intent, 1)

                } else {
                    doAnimation()
                }

            }
        })

        imageButtonBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        btnMyLocationAdmin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                params.putString("button_events", "currentLocAdmin")
                (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    params
                )

                if (mapFragment != null) {
                    mapFragment!!.goToMyLocation()
                }
            }
        })

        // Both extras must be present. getStringExtra is force-unwrapped, so a present but null
        // number throws here.
        if (intent.hasExtra("driverNumber") && intent.hasExtra("showCallDriver")) {
            driverNumber =
                intent.getStringExtra("driverNumber")!!
            showCallDriver =
                intent.extras!!.getBoolean("showCallDriver")

            // A number of "0" means no driver number, so the call button stays hidden.
            if (driverNumber != "0" && showCallDriver) {
                callBtn.visibility = View.VISIBLE
            }
        }

        callBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                params.putString("button_events", "callBtnAdmin")
                (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    params
                )

                if (null != driverNumber) {
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call itself.
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel: +"
                            + driverNumber)
                    startActivity(intent)
                }
            }

        })

        switch_button_admin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                params.putString("button_events", "tripSwitchAdmin")
                (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    params
                )

                // Flips the global DataHelper.offTrip flag and shows the overlay with a matching
                // message. Nothing here hides the overlay again; hideProgress or
                // setInternetSlowMessage does that.
                when (DataHelper.offTrip) {
                    true -> {
                        DataHelper.offTrip = false
                        txtLoading.visibility = View.VISIBLE
                        txtLoading.text = "Please wait.. Switching to OnTrip"
                        showProgress()
                    }

                    false -> {
                        DataHelper.offTrip = true
                        txtLoading.visibility = View.VISIBLE
                        txtLoading.text = "Please wait.. Switching to OffTrip"
                        showProgress()
                    }
                }
            }
        })

        notiButtonAdmin.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                params.putString("button_events", "notiBtnAdmin")
                (application as AnalyticsApplication).logEvent(
                    "neotrack_button_events",
                    params
                )

                val intent = Intent(this@AdminMapActivity, NotificationActivity::class.java)
                startActivity(intent)

                // Opening notifications clears the unread dot.
                notiColorAdmin.visibility = View.GONE
            }
        })

        if (intent.hasExtra("badgeCount")) {
            val count = intent.extras!!.getInt("badgeCount")
            notiColorVisible(count)
        }

    }

    /**
     * A non-empty vehicle status takes precedence over the user message, and both empty hides the
     * button. For example, ("", "Delayed") shows "Delayed", while ("Stopped", "Delayed") shows
     * "Stopped".
     */
    fun setVehicleStatusMsg(vehicleStatusMsg: String, userMessage: String) {
        if (vehicleStatusMsg.isEmpty()) {

            if (userMessage.isNotEmpty() && userMessage.length > 0) {
                btnEtaTimeAdmin.visibility = View.VISIBLE
                btnEtaTimeAdmin.text = userMessage
                userMess = userMessage
            } else {
                btnEtaTimeAdmin.visibility = View.GONE
            }

        } else {
            btnEtaTimeAdmin.visibility = View.VISIBLE
            btnEtaTimeAdmin.text = vehicleStatusMsg
            userMess = vehicleStatusMsg
        }
    }

    /**
     * Any count of zero or less hides the dot. For example, 0 hides it and 3 shows it.
     */
    fun notiColorVisible(count: Int) {

        when {
            count <= 0 -> {
                notiColorAdmin.visibility = View.GONE
            }

            else -> {
                notiColorAdmin.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The fragment object is created at once but added only on the container's first global
     * layout. The listener removes itself after the commit, so the transaction runs once.
     */
    private fun initMapFragment() {
        try {
            mapFragment =
                AdminMapViewFragment()

            lytMapContainerAdmin.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {

                    supportFragmentManager.beginTransaction().add(
                        R.id.lytMapContainerAdmin,
                        mapFragment!!
                    ).commit()
                    lytMapContainerAdmin.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })



        } catch (e: Exception) {
            Log.e(Constants.TAG, e.toString())
        }
    }

    /**
     * Without vehicle data or user meta, the dashboard's background runnable is removed,
     * background calls are turned off and SplashActivity is opened. Any exception, including an
     * empty user meta list, is only logged.
     */
    private fun initViews() {
        try {
            initMapFragment()
            lytProgressAdminMap.visibility = View.GONE

            val vd = DataHelper.vehicleData
            val userMeta = DataHelper.arrUserMeta
            if (vd != null && userMeta != null) {
                if (mapFragment != null)
                    mapFragment!!.setInitialLocation(vd.location)
                userId = userMeta[0].userProfile.userid
                countrycode = userMeta[0].userProfile.countryCode
                tripType = userMeta[0].userProfile.type.toInt()
                txtVehicleTitle.text = vd.name
                routeId = vd.clientId
                val status = vd.status

                // Status "1" or "4" means On Trip, "3" means Yet To Start, and anything else means
                // Off Trip. For example, "4" shows the trip panel and "2" shows Off Trip.
                setOnTripOffTripData(status.equals("1") || status.equals("4"), status.equals("3"), vd, arrayOf<RouteTrack.Eta>())
                if (DataHelper.checkInternetConnection(this)) {

                    // The last argument tells the fragment whether a network connection is
                    // available.
                    mapFragment?.loadData(this@AdminMapActivity, userId, routeId, tripType, true)

                } else {
                    doAnimation()

                    mapFragment?.loadData(this@AdminMapActivity, userId, routeId, tripType, false)
                }
                // Called right after loadData, so the seek bar uses whatever route list the
                // fragment holds at this point.
                setUpSeekBar()

            } else {
                if (DataHelper.runnableRef != null && DataHelper.dashboardHandlerRef != null) DataHelper.dashboardHandlerRef!!.removeCallbacks(
                    DataHelper.runnableRef!!
                )

                DataHelper.startBgCall = false
                startActivity(
                    Intent(
                        this@AdminMapActivity,
                        SplashActivity::class.java
                    )
                )
            }

        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception on initView Admin map ")
        }

    }

    /**Method used to show progress bar*/
    fun showProgress() {
		lytProgressAdminMap.visibility = View.VISIBLE
    }

    /**Method used to hide progress bar*/
    fun hideProgress() {
			lytProgressAdminMap.visibility = View.GONE
    }

    /**
     * Moves the banner 20 px to the right and back. CycleInterpolator(7f) repeats this seven times
     * within 750 ms, and the banner stays visible afterwards.
     */
    private fun doAnimation() {
        try {
            val anim = TranslateAnimation(0f, 20f, 0f, 0f)
            anim.duration = 750
            anim.interpolator = CycleInterpolator(7f)
            txtNoNetworkAdminMap.visibility = View.VISIBLE
            txtNoNetworkAdminMap.startAnimation(anim)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * returnBackKey is used as epoch milliseconds. For example, if it is 42,000 ms in the past,
     * the text ends "last updated 42 seconds ago."; at 60 s or more, the formatted timestamp is
     * shown. Zero or less shows the message alone.
     */
    fun setInternetSlowMessage(returnBackKey: Long, offlineMessage: Boolean) {
        val message =
            if (offlineMessage) "Lost communication with vehicle." else "Slow connection. Fetching data from server..."
        try {
            txtNoNetworkAdminMap.visibility = View.VISIBLE
            if (returnBackKey > 0) {
                val lastUpdated = DataHelper.convertTimeStampToDate(returnBackKey.toString(), "dd-MM-yyy hh:mm a")
                val current = System.currentTimeMillis()
                val seconds = TimeUnit.MILLISECONDS.toSeconds(current - returnBackKey)
                if (seconds < 60) {
                    txtNoNetworkMsgAdminMap.text =
                        message + " last updated " + seconds + " seconds ago."
                } else {
                    txtNoNetworkMsgAdminMap.text =
                        message + " last updated " + lastUpdated
                }

            } else {
                txtNoNetworkMsgAdminMap.text = message
            }
            // Also hides the progress overlay, so a slow-network message ends any loading state.
            lytProgressAdminMap.visibility = View.GONE
        }catch (e: Exception){
            txtNoNetworkMsgAdminMap.text = message
        }
    }

    /**
     * A lost connection sets isStart to false, so the next reconnect makes doRefresh ask the
     * fragment to reload.
     */
    fun networkStatus(hasNetwork: Boolean) {
        txtNoNetworkAdminMap.visibility = if (hasNetwork) View.GONE else View.VISIBLE
        if (hasNetwork) {
            doRefresh()
        } else {
            txtNoNetworkMsgAdminMap.text = "No internet connection!!"
            isStart = false
        }

    }

    /**
     * Refreshes only after the first call or a network loss has cleared isStart, and only with a
     * connection and both ids known. The refresh is done through appComesForeground(true).
     */
    private fun doRefresh() {
        try {

            if (!isStart) {
                if (DataHelper.checkInternetConnection(this@AdminMapActivity)) {
                    if (userId.isNotEmpty() && userId.length > 0) {
                        if (routeId.isNotEmpty() && routeId.length > 0) {
                            if (mapFragment != null) {
                                mapFragment?.appComesForeground(true)
                            }
                        }
                    }
                }
            }
            isStart = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {

            1 -> {
                try {
                    val bundle = data?.extras
                    if (bundle != null) {
                        if (bundle.containsKey("startDate") && bundle.containsKey("endDate")) {
                            // Both extras are cast to String, so a value of another type throws
                            // and ends in the catch below.
                            val startDate = bundle.get("startDate") as String
                            val endDate = bundle.get("endDate") as String


                            // "hh" is the 12-hour field, so the returned strings are parsed as
                            // 12-hour times.
                            val format = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH)

                            val start = format.parse(startDate)
                            val end = format.parse(endDate)

                            val calenderStart = Calendar.getInstance()
                            calenderStart.time = start

                            var selectedMonth = calenderStart.get(Calendar.MONTH)
                            val selectedDay = calenderStart.get(Calendar.DAY_OF_MONTH)
                            val selectedYear = calenderStart.get(Calendar.YEAR)

                            val calenderEnd = Calendar.getInstance()
                            calenderEnd.time = end

                            var selectedEndMonth = calenderEnd.get(Calendar.MONTH)
                            val selectedEndDay = calenderEnd.get(Calendar.DAY_OF_MONTH)
                            val selectedEndYear = calenderEnd.get(Calendar.YEAR)

                            val dfStartDate = "$selectedDay-${selectedMonth + 1}-$selectedYear"
                            val dfEndDate = "$selectedEndDay-${selectedEndMonth + 1}-$selectedEndYear"

                            // getDates returns every day from start to end inclusive.
                            val arrDates = getDates(dfStartDate, dfEndDate)

                            rvCalenderDates.layoutManager = LinearLayoutManager(this@AdminMapActivity, LinearLayout.HORIZONTAL, false)
                            val selectedDateList = ArrayList<Int>()
                            // Ranges shorter than seven days are padded on both sides. For
                            // example, 3 days gives daysEachSide = (7-3)/2 = 2: start-2 and
                            // start-1 are inserted at indexes 0 and 1, and end+1 and end+2 are
                            // appended, giving 7 dates. For 4 days, daysEachSide is 1, giving 6
                            // dates.
                            if (arrDates.size < 7) {
                                /**To get past dates near selected ones*/
                                val daysEachSide = (7 - arrDates.size) / 2
                                // i runs from -daysEachSide to -1. The index i + daysEachSide
                                // keeps the earlier dates in ascending order at the front.
                                for (i in -daysEachSide until 0) {
                                    val bDate = getParticularDate(start, i)
                                    arrDates.add(i + daysEachSide, bDate)
                                    // selectedDateList gets the day of month of each padding date,
                                    // through the Date.date getter.
                                    selectedDateList.add(bDate.date)
                                }

                                /**To get next dates near selected ones*/
                                for (j in 1..daysEachSide) {
                                    val fDate = getParticularDate(end, j)
                                    arrDates.add(fDate)
                                    selectedDateList.add(fDate.date)
                                }
                            }


                            rvCalenderDates.adapter = CalenderDatesAdapter(
                                this@AdminMapActivity,
                                arrDates,
                                selectedDateList
                            )

                            lytCalenderDates.visibility = View.VISIBLE

                            val monthFormatLong = SimpleDateFormat("MMMM", Locale.ENGLISH)
                            val selectedMonthName = monthFormatLong.format(calenderStart.time)
                            val selectedEndMonthName = monthFormatLong.format(calenderEnd.time)
                            txtCalSelDate.text =
                                "$selectedDay $selectedMonthName $selectedYear - $selectedEndDay $selectedEndMonthName $selectedEndYear"

                            if (mapFragment != null) {
                                // Background data loading is stopped before the history request,
                                // so the two do not overlap.
                                mapFragment?.stopLoadingBgData()
                            }

                            /**Start History calls*/
                            mapFragment?.startHistoryCall(startDate, endDate, routeId)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Adds a signed number of days, and Calendar carries over month and year. For example, the 1st
     * of a month minus 1 gives the last day of the previous month.
     */
    private fun getParticularDate(currentDate: Date, number: Int): Date {
        val date = Calendar.getInstance()
        date.time = currentDate
        date.add(Calendar.DATE, number)
        return date.time
    }

    /**
     * Requests history for a single day, from 00:00:01 to 23:59:59. The month is zero-padded by
     * "MM" and the day is not, so day 5 of month 03 gives "...-03-5 00:00:01".
     */
    fun setDate(date: Date) {
        try {
            val d = Calendar.getInstance()
            d.time = date
            val day = d.get(Calendar.DAY_OF_MONTH).toString()
            val year = d.get(Calendar.YEAR).toString()

            val format = SimpleDateFormat("MMMM", Locale.ENGLISH)
            val mName = format.format(d.time)
            txtCalSelDate.text = "$day $mName $year"

            val simple = SimpleDateFormat("MM", Locale.ENGLISH)
            val month = simple.format(d.time)


            val startDate = "$year-$month-$day 00:00:01"
            val endDate = "$year-$month-$day 23:59:59"

           // Puts the panel in the Off Trip state. Because vehicleData is null, txtKms is left as
           // it was.
           setOnTripOffTripData(false, false, null, arrayOf<RouteTrack.Eta>())

            if (mapFragment != null) {
                mapFragment?.startHistoryCall(startDate, endDate, routeId)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Walks one day at a time while cal1 is not after cal2, so equal dates give one entry and an
     * end before the start gives an empty list.
     */
    private fun getDates(dateString1: String, dateString2: String): ArrayList<Date> {
        val dates = ArrayList<Date>()
        val df1 = SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH)

        var date1: Date? = null
        var date2: Date? = null

        try {
            date1 = df1.parse(dateString1)
            date2 = df1.parse(dateString2)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        val cal1 = Calendar.getInstance()
        cal1.time = date1

        val cal2 = Calendar.getInstance()
        cal2.time = date2

        while (!cal1.after(cal2)) {
            dates.add(cal1.time)
            cal1.add(Calendar.DATE, 1)
        }
        return dates
    }


    fun setOnTripOffTripData(
        isOnTrip: Boolean,
        isYetToStart: Boolean,
        vehicleData: Vehicle.VehicleData?,
        etaArray: Array<RouteTrack.Eta>
    ) {
        // Only on-trip status colours the label green; Yet To Start and Off Trip both use the
        // brown colour.
        try {
            lytOnTrip.visibility = if (isOnTrip) View.VISIBLE else View.GONE
            txtType.text = if (isOnTrip) "On Trip" else if (isYetToStart) "Yet To Start" else "Off Trip"
            txtType.setTextColor(
                ContextCompat.getColor(
                    this@AdminMapActivity,
                    if (isOnTrip) R.color.colorGreenOntrip else R.color.colorBrownOffTrip
                )
            )
            if (isOnTrip) {
                var coveredDistance = 0.0
                var eta = "0"

                // ETA data on the vehicle takes precedence over etaArray. Only the first array
                // entry is used, and the ETA stays "0" when no time is available.
                if (vehicleData != null && vehicleData.onTripData.eta != null) {
                    coveredDistance = vehicleData.onTripData.eta!!.covered.toDouble()
                    eta = DataHelper.convertTimeStampToDate(vehicleData.onTripData.eta!!.time, "hh:mm a")

                } else {
                    if (etaArray.isNotEmpty()) {
                        coveredDistance = etaArray[0].covered.toDouble()
                        if (etaArray[0].time != null) eta = DataHelper.convertTimeStampToDate(etaArray[0].time, "hh:mm a")
                    }
                }

                // "#.#" keeps at most one decimal. For example, 42.37 shows "42.4%" and 50.0 shows
                // "50%".
                val coveredPercent = DecimalFormat("#.#").format(coveredDistance)
                txtPercentage.text = "${coveredPercent}%"
                txtETATime.text = eta
				progressBarOntripAdmin.progress = coveredDistance.toFloat()
            } else {
                // A null distance falls back to 0 before the country-based conversion.
                if (vehicleData != null) {
                    val distance = if (vehicleData.distance != null) vehicleData.distance.toFloat() else 0
                    val officialDistance = DataHelper.milesAndKmsConversion(countrycode, distance.toString())
                    txtKms.text = "Total Distance - $officialDistance"
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * maxSpeed only decides whether the speed line is shown. The shown value is speed, converted
     * by country code; the distance line is always updated.
     */
    fun setMaxSpeedAndDistance(maxSpeed: String, distance: String, speed: String) {
        var shownSpeed = ""
        if (maxSpeed.length == 0) {
            txtUserMessage.visibility = View.GONE
        } else {

            shownSpeed = DataHelper.kmphAndMphConversion(countrycode, speed)

            txtUserMessage.visibility = View.VISIBLE
            txtUserMessage.text = "Speed - $shownSpeed"

        }

        val officialDistance =
            DataHelper.milesAndKmsConversion(countrycode, distance)
        txtKms.text = "Total Distance - $officialDistance"
    }

    /**Method used to setUp seekbar*/
    fun setUpSeekBar() {
        try {
            if (mapFragment != null) {


                // OFF_TRIP and ON_TRIP both use drivenTripRoutes, and HISTORY uses historyRoutes.
                // Any other type leaves the list empty, which shows the zero placeholders.
                pathLocation = ArrayList()
                if (mapFragment?.currentItemType == Type.OFF_TRIP) {
                    pathLocation = (mapFragment
                        ?.drivenTripRoutes!!)
                } else if (mapFragment?.currentItemType == Type.ON_TRIP) {
                    pathLocation = mapFragment?.drivenTripRoutes!!
                } else if (mapFragment?.currentItemType == Type.HISTORY) {
                    pathLocation = mapFragment?.historyRoutes!!
                }


                if (pathLocation.size > 0) {
                    seekBar.setOnSeekBarChangeListener(this)
                    isSetMaxValue = true
                    // max equals the list size, so progress can reach one past the last index;
                    // onProgressChanged maps that value to the last point.
                    seekBar.max = pathLocation.size
                } else {
                    // The US branch sets mile labels but leaves txtKm and txtDuration unchanged,
                    // while the other branch resets them.
                    if (countrycode == "US") {
                        txtTotalDistance.text = "0mi"
                        txtKms.text = "Total Distance - 0 miles"
                        txtKmph.text = "mph"
                        txtUserMessage.text = "Speed - 0 mph"

                    } else {
                        txtKm.text = "00"
                        txtDuration.text = ""
                        txtTotalDistance.text = "0km"
                        txtKms.text = "Total Distance - 0 kms"
                        txtUserMessage.text = "Speed - 0 kmph"
                    }

                }

            }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setSliderVisibility(showSlider: Boolean) {

        lytBottomBar.visibility = if (showSlider) View.VISIBLE else View.GONE
    }

    /**Method used to manage text size*/
    private fun setTextSize(speed: Double) {
        try {

            if (speed > 99) {
                txtKm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30F)
            } else {
                txtKm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50F)
            }
        } catch (e: Exception) {

        }

    }

    override fun onProgressChanged(
        seekBar: SeekBar?,
        progress: Int,
        fromUser: Boolean
    ) {
        try {
            pos = progress

            val size = pathLocation.size
            // An in-range progress shows that point. For example, with 120 points, progress 120
            // (the max) takes the second branch and shows index 119.
            if (size > 0 && progress < size) {


                val l = pathLocation[progress]

                if (!isSetMaxValue) {
                    mapFragment?.moveSlider(l)
                }


                val time = DataHelper.convertTimeStampToDate(l.ti.toString(), "hh:mm aa")
                txtDuration.text = "$time - "

                // Speeds under 1 are shown as "00", and progress 0 always shows "00" whatever the
                // point's speed.
                val speed = if (l.sp.toDouble() < 1) "00" else l.sp

                if (progress == 0) {
                    txtKm.text = "00"
                } else {
                    txtKm.text = speed.toString()
                }

                setTextSize(l.sp.toDouble())
                // Distance for the current progress is computed off the main thread by
                // DistanceTask.
                getDistance(seekBar?.progress)
            } else if (1 <= size && progress >= size) {
                val l = pathLocation[size - 1]


                if (!isSetMaxValue) {
                    mapFragment?.moveSlider(l)
                }

                val time = DataHelper.convertTimeStampToDate(l.ti.toString(), "hh:mm aa")
                txtDuration.text = "$time - "

                val speed = if (l.sp.toDouble() < 1) "00" else l.sp

                if (progress == 0) {
                    txtKm.text = "00"
                } else {
                    txtKm.text = speed.toString()
                }

                setTextSize(l.sp.toDouble())
                getDistance(seekBar?.progress)
            }
        } catch (e: Exception) {
            Log.d(Constants.TAG, "slider:" + e.toString())
        }
        // Cleared on every callback, so only the first progress change after setUpSeekBar skips
        // moving the marker.
        isSetMaxValue = false
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {

        val params = Bundle()
        params.putString("button_events", "seekbarAdmin")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", params)

        // A touch that starts at position 0 zooms the map out to the whole route.
        if (!isSetMaxValue) {
            if (pos == 0) {
                if (mapFragment != null) {
                    mapFragment?.zoomToFullRoute()
                }
            }
            isSetMaxValue = false
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }

    /**Method used to get distance*/
    private fun getDistance(pos: Int?) {
        try {

            // AsyncTask.execute runs the task on AsyncTask's background executor; a null progress
            // is sent as 0.
            AsyncTask.execute(DistanceTask(this@AdminMapActivity, pos ?: 0))
        } catch (e: Exception) {
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Failures while unregistering the receiver are ignored so that destruction completes.
        try {
            networkManager.destroyReceiver()
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            // appInFgMap marks the map screen as in the foreground, and the fragment is told to
            // resume its updates.
            DataHelper.appInFgMap = true

            if(mapFragment != null)
                mapFragment?.appComesForeground(true)
        } catch (e: Exception) {

        }

    }

    override fun onPause() {
        super.onPause()
        try {
            if(mapFragment != null)
                mapFragment?.appComesForeground(false)
            DataHelper.appInFgMap = false
        } catch (e: Exception) {
        }

        // doCall is set only when the screen is paused without finishing, such as when another
        // screen opens on top or the app goes to the background.
        if (!isFinishing) {
            DataHelper.doCall = true
        }
    }
}
