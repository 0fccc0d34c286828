/*
 * Runs an admin dashboard screen. One second after creation it requests the user profile and fills
 * a school selector from the returned entries. It then requests the vehicle list for the chosen
 * school and shows per-status counts and a list that can be searched and filtered. Network replies
 * arrive through public methods whose names are passed as strings to RequestManager
 * ("loadProfileResponse", "vehicleListResponse", "logoutResponse"), so those names and signatures
 * must stay as they are. Polling is a chain of one-shot Runnables posted on dashboardHandler after
 * the remote-config trigger time, and each run may schedule the next through startBGCall. Shared
 * flags (parseData, isSchoolSelected, doRefFlag, clientId, newId) let a school switch and an
 * in-flight poll decide which list reply to keep.
 */
package com.oblevan.app.activity

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewStub
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.AdapterView
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.oblevan.app.R
import com.oblevan.app.model.UserMeta
import com.oblevan.app.model.Vehicle
import com.oblevan.app.model.adapter.SpinnerAdapter
import com.oblevan.app.model.adapter.VehiclesListAdapter
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.app.model.helper.NetworkManager
import com.oblevan.app.model.helper.RequestManager
import com.oblevan.app.service.AnalyticsApplication
import com.oblevan.app.service.FirebaseConfig
import com.yarolegovich.slidingrootnav.SlidingRootNav
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder
import kotlinx.android.synthetic.main.activity_main_admin.*
import kotlinx.android.synthetic.main.menu_left_drawer.*
import org.json.JSONObject
import java.text.DecimalFormat

class AdminMainActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {

    /**
     * userid of the selected profile entry, set by setSpinnerData and onItemSelected; doRefresh
     * and onResume start polling only when it is non-empty.
     */
    private var schoolId: String = ""
    /**
     * Profile entries from the last successful profile reply; the spinner position and the stored
     * "schoolPosition" both index into this array.
     */
    private var arrData: Array<UserMeta.UserMetaDetails> = arrayOf()
    /**
     * Size of the last successfully parsed vehicle list, passed to ProfileActivity as
     * "vehicleCount".
     */
    private var vehicleCount: Int = 0
    /**
     * The most recently created poll task. removeCallbacks removes only this reference, so a task
     * posted earlier and then replaced stays queued.
     */
    private var runnable: Runnable? = null
    private var dashboardHandler: Handler? = null
    /**
     * Written in several places but only read by the log line in onPause.
     */
    private var appInFg: Boolean = true
    private var schoolListAdapter: SpinnerAdapter? = null
    private var vehiclesListAdapter: VehiclesListAdapter? = null
    /**
     * Id of the latest spinner choice. A running poll compares its own id against this to detect a
     * school switch.
     */
    private var newId: String = ""
    /**
     * Set by doRefreshData so that the same-client check in vehicleListResponse lets the next
     * reply through even after a school selection.
     */
    private var doRefFlag: Boolean = false
    /**
     * True only for user-driven selections after the first one. When set, a list reply whose first
     * client id equals the previous clientId is dropped.
     */
    private var isSchoolSelected: Boolean = false
    /**
     * One of "all", "onTripProgress", "onTripCompleted" or "offTrip". It is passed to the adapter
     * and picks which counter setVehicleCount uses for the empty check.
     */
    private var filterType = "all"
    /**
     * When false, vehicleListResponse skips parsing for one reply and then sets it back to true.
     */
    private var parseData = true
    /**
     * False until the first onItemSelected call, which is treated as the default selection rather
     * than a user switch.
     */
    private var isDefaultTriggered: Boolean = false
    private var emptyView: View? = null
    private lateinit var networkManager: NetworkManager
    /**
     * Makes the first doRefresh call a no-op, since the delayed block in onCreate already requests
     * the profile.
     */
    private var isStart: Boolean = true
    private var isProfileLoaded = false
    /**
     * Gates search filtering and the tab clicks in onClick until a vehicle reply has been handled.
     */
    private var isVehicleListLoaded = false
    private var isUpdatePopupVisible = false;
    private var clientId = ""
    /**
     * Delay in milliseconds before retrying the profile request after a timeout. It is read from
     * FirebaseConfig once at creation.
     */
    private var triggerTime: Long = 0

    private var slidingRootNav: SlidingRootNav? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_admin)
        FirebaseConfig.fetchRemoteConfigValues()
        triggerTime = FirebaseConfig.triggerTime
        DatabaseHelper.initDB(applicationContext)
        // DataHelper is shared state outside this class, and it keeps references to this activity
        // and its handler.
        DataHelper.appContext = this
        networkManager = NetworkManager(this)
        networkManager.init()
        dashboardHandler = Handler()
        DataHelper.dashboardHandlerRef = dashboardHandler
        toolbarAdmin.title = ""
        setSupportActionBar(toolbarAdmin)
        // withSavedState restores the drawer's open or closed state when the activity is
        // recreated.
        slidingRootNav = SlidingRootNavBuilder(this)
                .withToolbarMenuToggle(toolbarAdmin)
                .withRootViewScale(0.85f)
                .withDragDistance(270)
                .withContentClickableWhenMenuOpened(true)
                .withSavedState(savedInstanceState)
                .withMenuLayout(R.layout.menu_left_drawer)
                .inject()

        txtAppVersion.text = "Version 2.93"
        lytHeaderAdmin.setOnClickListener(View.OnClickListener {
            closeSidePanel()
        })
        selector.x = 0f
        // The selector spans a quarter of the screen to match the four status tabs, which onClick
        // moves to 0, 0.25, 0.5 and 0.75 of the screen width.
        selector.getLayoutParams().width = DataHelper.screenWidth / 4
        cardCount.visibility = View.GONE
        txtNoNetworkAdmin.visibility = View.GONE
        help.visibility = View.GONE
        txtOffers.visibility = View.GONE
        txtGuardian.visibility = View.GONE
        txtMyAttendance.visibility = View.GONE
        changePasssword.setOnClickListener(View.OnClickListener {
            slidingRootNav!!.closeMenu()
            startActivity(Intent(this@AdminMainActivity, ChangePasswordActivity::class.java))
        })

        // After 1000 ms this shows the spinner, wires the menu and views, then requests the
        // profile or shows the offline state. initViews inflates emptyView here, so checkEmpty
        // calls before this point change nothing because of the safe calls.
        Handler().postDelayed({
            spinnerItems.visibility = View.VISIBLE
            initNavigationMenu()
            initViews()
            if (DataHelper.checkInternetConnection(this@AdminMainActivity)) {
                RequestManager.profile(this@AdminMainActivity, "loadProfileResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"))
            } else {
                txtContext.text = "No internet connection!!"
                lytProgressAdmin.visibility = View.GONE
                txtNoNetworkAdmin.visibility = View.VISIBLE
            }
        }, 1000)

        // The progress layout stays visible until a vehicle reply, the offline branch or a profile
        // timeout hides it.
        lytProgressAdmin.visibility = View.VISIBLE
        rvVehicles.setOnClickListener(View.OnClickListener {
            closeSidePanel()
        })
        lytParentAdmin.setOnClickListener(View.OnClickListener {
            closeSidePanel()
        })
    }

    /**
     * Returns isMenuOpened read right after requesting the close, and returns false when there is
     * no drawer.
     */
    fun closeSidePanel(): Boolean {

        if (slidingRootNav != null) {
            if (slidingRootNav!!.isMenuOpened) {
                slidingRootNav!!.closeMenu()
            }
        }

        return slidingRootNav != null && slidingRootNav!!.isMenuOpened
    }

    /**
     * Shakes the no-network banner 20 px sideways. CycleInterpolator(7f) fits 7 back-and-forth
     * cycles into 750 ms, about 107 ms each.
     */
    fun doAnimation() {
        try {
            val shake = TranslateAnimation(0f, 20f, 0f, 0f)
            shake.duration = 750
            shake.interpolator = CycleInterpolator(7f)
            txtNoNetworkAdmin.visibility = View.VISIBLE
            txtNoNetworkAdmin.startAnimation(shake)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * When true, it hides the banner and refreshes. When false, it only clears isStart so that the
     * next true does refresh.
     */
    fun networkStatus(status: Boolean) {
        txtNoNetworkAdmin.visibility = if (status) View.GONE else View.VISIBLE
        if (status)
            doRefresh()
        else
            isStart = false
    }

    /**
     * Without a loaded profile it requests the profile again. With a profile and a school id, it
     * cancels the pending poll before starting a new chain so two chains do not run at once.
     */
    private fun doRefresh() {
        try {
            if (!isStart) {
                if (!isProfileLoaded && DataHelper.checkInternetConnection(this@AdminMainActivity)) {
                    RequestManager.profile(this@AdminMainActivity, "loadProfileResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"))
                } else if (isProfileLoaded && DataHelper.checkInternetConnection(this@AdminMainActivity) && schoolId.length > 0) {
                    removeCallbacks()
                    startBGCall(schoolId)
                }
            }
            isStart = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * finishAffinity also closes the other activities in this task with the same affinity.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishAffinity()
    }

    /**
     * On a timeout or a "Service Unavailable" reply, it retries after triggerTime and keeps
     * retrying until some other reply arrives. On success, it stores the entries, fills the
     * spinner, may show the update popup, logs analytics, requests the vehicle list and saves a
     * refreshed token.
     */
    fun loadProfileResponse(response: String, type: String) {
        if (response == "Request Timeout" || response.contains("Service Unavailable")) {
            txtNoNetworkAdmin.visibility = View.VISIBLE
            txtNoNetworkMsgAdmin.text = "Slow connection. Fetching data from server..."
            isProfileLoaded = false
            lytProgressAdmin.visibility = View.GONE
            dashboardHandler!!.postDelayed({
                RequestManager.profile(this@AdminMainActivity, "loadProfileResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"))
            }, triggerTime)
        } else {
            try {
                DataHelper.startBgCall = true
                txtNoNetworkAdmin.visibility = View.GONE
                val gson = GsonBuilder().create()
                val userMeta = gson.fromJson(response, UserMeta::class.java)

                // Accepts either status spelling as success; any other status shows the server
                // message or a generic toast.
                if (userMeta.status != null && (userMeta.status == "success" || userMeta.status == "sucess")) {
                    arrData = userMeta.data!!.userMetaDetails
                    DataHelper.arrUserMeta = arrData
                    DataHelper.appInFgMap = true
                    DataHelper.arrUserMetaCopy = userMeta.data!!.userMetaDetails
                    setSpinnerData(arrData)
                    // The saved position indexes arrData directly. A stored index past the end
                    // throws, and the catch turns that into the generic error toast.
                    val position = DataHelper.getDefaultsInt(this, "schoolPosition")
                    var forceUpdate = if (arrData[position].schoolDetails!!.forceAppUpdate != null) arrData[position].schoolDetails!!.forceAppUpdate!! else false

                    if (forceUpdate && FirebaseConfig.showUpdatePopup && !isUpdatePopupVisible) {
                        var version = FirebaseConfig.appVersion
                        // The popup opens only when compareVersions returns 1 for the hard-coded
                        // version string against the remote-config version.
                        if (DataHelper.compareVersions("2.93", version.toString()) == 1) {
                            appUpdatePopup()
                        }
                    }
                    // The analytics values always come from entry 0, whatever school is selected.
                    val username: String? = arrData[0].userProfile!!.parentName
                    val customername: String = arrData[0].userProfile!!.name!!
                    val bundle = Bundle()
                    bundle.putString("user_type", "Admin");
                    bundle.putString("user_name", username);
                    bundle.putString("customer_name", customername);
                    (application as AnalyticsApplication).setUserProperty("customer_name", customername);
                    (application as AnalyticsApplication).setUserProperty("user_type", "admin")
                    (application as AnalyticsApplication).logEvent("neotrack_analysis", bundle)
                    // schoolId was set by setSpinnerData a few lines earlier from the saved
                    // position.
                    RequestManager.getVehicleList(this@AdminMainActivity, "vehicleListResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"), schoolId)
                    isProfileLoaded = true
                    // Later requests read the token from defaults, so a non-empty token in this
                    // reply replaces the stored one for all following calls.
                    if (userMeta.data!!.token != null && userMeta.data!!.token!!.length > 0) {
                        DataHelper.setDefaults(this@AdminMainActivity, "authToken", userMeta.data!!.token!!)
                    }
                } else {
                    if (userMeta.message != null) {
                        Toast.makeText(this@AdminMainActivity, userMeta.message, Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this@AdminMainActivity, "Error While getting profile data", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(this@AdminMainActivity, "Error While getting profile data", Toast.LENGTH_LONG).show()
            }

        }
    }

    /**
     * Builds a full-screen dialog that cannot be cancelled, with an update button that opens the
     * store page for this package. isUpdatePopupVisible is never reset, so later profile replies
     * do not open a second one.
     */
    private fun appUpdatePopup() {
        val dialog = AlertDialog.Builder(this@AdminMainActivity, android.R.style.Theme_Material_Light_NoActionBar)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.app_update_layout, null)

        try {
            dialogView.findViewById<Button>(R.id.update_now).setOnClickListener(View.OnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + this@AdminMainActivity.getApplicationContext().getPackageName())))
            })
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
        dialog
                .setView(dialogView)
                .setCancelable(false)
                .show()
        isUpdatePopupVisible = true;
    }

    /**
     * A reply counts as success when status is non-null and is either "success" or has a code
     * containing "200". A failure reply that carries a message is treated as an empty list.
     */
    fun vehicleListResponse(response: String, type: String) {
        try {
            if (parseData) {
                val gson = GsonBuilder().create()
                val elements = gson.fromJson(response, Vehicle::class.java)
                if (elements.status != null && (elements.status == "success" || elements.code.contains("200"))) {
                    // A doRefresh flag on the first item reloads the whole profile instead.
                    // Returning here skips both the parseData reset and hiding the progress
                    // layout.
                    if (elements.data.isNotEmpty() && elements.data[0].isDoRefresh) {
                        doRefreshData()
                        return
                    }
                    if (elements.data.isNotEmpty()) {
                        if (isSchoolSelected) {
                            // Example: clientId is "A" and the user picks another school. A reply
                            // whose first item still has client "A" is dropped, and
                            // isSchoolSelected is cleared so the next reply is accepted. This
                            // early return also leaves the progress layout visible.
                            if (elements.data[0].clientId == clientId && !doRefFlag) {
                                doRefFlag = false
                                isSchoolSelected = false
                                return
                            }
                        }
                        clientId = elements.data[0].clientId
                        isSchoolSelected = false
                    }
                    loadVehicleData(elements.data)
                    if (elements.data.isNotEmpty()) {
                        val notificationCount = elements.data[0].badgeCount
                        setNotificationCount(notificationCount)
                    }
                    // The spinner was disabled by onItemSelected; any handled reply enables it
                    // again.
                    vehicleCount = elements.data.size
                    isVehicleListLoaded = true
                    spinnerItems.isEnabled = true
                } else {
                    if (elements.message != null) {
                        isVehicleListLoaded = true
                        checkEmpty(0, "No vehicle here")
                        vehiclesListAdapter?.clearList()
                        spinnerItems.isEnabled = true
                    } else {
                        Toast.makeText(this@AdminMainActivity, "Error While getting Vehicle list", Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Only one reply is skipped per parseData = false.
            parseData = true
        } catch (e: Exception) {
            Log.d(Constants.TAG, "Error While getting Vehicle list")
            Toast.makeText(this@AdminMainActivity, "Error While getting Vehicle list", Toast.LENGTH_LONG).show()
        }
        lytProgressAdmin.visibility = View.GONE
    }

    /**
     * A count of 0 shows the empty view with msg, or the default text when msg is null. Any other
     * count hides it.
     */
    private fun checkEmpty(count: Int, msg: String?) {
        if (count == 0) {
            emptyView?.visibility = View.VISIBLE
            txtContext.text = msg ?: "No vehicle here"
        } else {
            emptyView?.visibility = View.GONE
        }
    }

    /**
     * Uses INVISIBLE, so the empty view keeps its layout space, unlike checkEmpty, which uses
     * GONE.
     */
    fun setVehicle() {
        emptyView?.visibility = View.INVISIBLE
    }

    fun setNoVehicle() {
        emptyView?.visibility = View.VISIBLE
        txtContext.text = "No vehicle here"
    }

    /**
     * Stops polling and reloads the profile. The profile success path then requests the vehicle
     * list again and sets appInFgMap back to true.
     */
    private fun doRefreshData() {
        DataHelper.appInFgMap = false
        removeCallbacks()
        doRefFlag = true
        RequestManager.profile(this@AdminMainActivity, "loadProfileResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"))
    }

    /**
     * The local triggerTime shadows the field and is read on each call. The method does not remove
     * an already posted task; doRefresh and onResume call removeCallbacks before calling it, and
     * onItemSelected does not.
     */
    private fun startBGCall(schoolId: String) {
        try {
            FirebaseConfig.fetchRemoteConfigValues()
            val triggerTime = FirebaseConfig.triggerTime
            var id = schoolId
            if (schoolId.isNotEmpty() && DataHelper.checkInternetConnection(this)) {
                // Delayed vehicle list poll; a newly selected school replaces the id for the pending call
                runnable = Runnable {
                    RequestManager.getVehicleList(this@AdminMainActivity, "vehicleListResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"), id)
                    // Example: the chain polls id "A" and the user picks "B", so newId is "B".
                    // This run still requests "A", marks the next reply to be skipped and switches
                    // id to "B" without reposting, and the chain started by onItemSelected carries
                    // on.
                    if (id != newId && newId.isNotEmpty()) {
                        parseData = false
                        id = newId
                    } else if (DataHelper.startBgCall) {
                        parseData = true
                        startBGCall(newId)
                    }
                }
                // Exposes the current task on DataHelper, shared state outside this class.
                DataHelper.runnableRef = runnable
                if (runnable != null && dashboardHandler != null) {
                    dashboardHandler!!.postDelayed(runnable, triggerTime)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun removeCallbacks() {
        if (runnable != null && dashboardHandler != null) {
            dashboardHandler!!.removeCallbacks(runnable)
        }
    }

    /**
     * Builds the spinner from each entry's userProfile and selects the saved position. The
     * listener is attached only after setSelection. A null userProfile or userid throws and is
     * only logged.
     */
    private fun setSpinnerData(arrData: Array<UserMeta.UserMetaDetails>) {
        try {
            val schoolList: ArrayList<UserMeta.UserProfile> = ArrayList()
            for (i in arrData.indices) {
                schoolList.add(arrData[i].userProfile!!)
            }
            schoolListAdapter = SpinnerAdapter(this, schoolList)
            spinnerItems.adapter = schoolListAdapter
            val position: Int = DataHelper.getDefaultsInt(this, "schoolPosition")

            txtName.text = arrData[position].userProfile!!.parentName
            toolbarAdmin.title = arrData[position].userProfile!!.name
            schoolId = arrData[position].userProfile!!.userid!!
            spinnerItems.setSelection(position)
            spinnerItems.onItemSelectedListener = (this)
        } catch (e: Exception) {
            Log.d(Constants.TAG, "exception on setSpinnerData:$e")
        }
    }

    /**
     * Saves the position, switches the school, starts polling, and clears the list and counters
     * while waiting. The spinner stays disabled until a vehicle reply re-enables it; the offline
     * branch leaves it disabled and only shakes the banner.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
        try {
            txtContext.text = "Updating vehicles"
            spinnerItems.isEnabled = false
            schoolListAdapter?.setSelectedPositionValue(position)
            DataHelper.setDefaultsInt(this@AdminMainActivity, "schoolPosition", position)
            if (arrData.size > position) {
                slidingRootNav!!.closeMenu()
                schoolId = arrData[position].userProfile!!.userid!!
                toolbarAdmin.title = arrData[position].userProfile!!.name
                newId = schoolId
                if (DataHelper.checkInternetConnection(this@AdminMainActivity)) {
                    // The first call only marks the default as triggered; later calls flag a user
                    // switch for the same-client check in vehicleListResponse.
                    if (isDefaultTriggered) {
                        isSchoolSelected = true
                    }
                    isDefaultTriggered = true
                    lytProgressAdmin.visibility = View.VISIBLE
                    startBGCall(schoolId)
                    if (vehiclesListAdapter != null) vehiclesListAdapter!!.clearList()
                    // An empty array resets all four counters to "00".
                    setVehicleCount(emptyArray())
                    checkEmpty(0, "Updating vehicles")
                } else {
                    doAnimation()
                }

            }
        } catch (e: Exception) {
            Log.d(Constants.TAG, "exception on onItemSelected:$e")
        }

    }

    override fun onNothingSelected(arg0: AdapterView<*>?) {}
    /**
     * The first call creates the adapter from a copy of the array; later calls hand the data and
     * filterType to the existing adapter. The search text is applied again only when
     * isVehicleListLoaded is already true, and vehicleListResponse sets it only after this call,
     * so the first load is not filtered.
     */
    private fun loadVehicleData(arrData: Array<Vehicle.VehicleData>) {
        try {
            if (vehiclesListAdapter == null) {
                vehiclesListAdapter = VehiclesListAdapter(this, arrData.toCollection(ArrayList<Vehicle.VehicleData>()))
                rvVehicles.adapter = vehiclesListAdapter
            } else {
                vehiclesListAdapter?.setData(arrData, filterType)
            }
            txtAllVehicles.text = DecimalFormat("00").format(arrData.size)
            setVehicleCount(arrData)
            if (isVehicleListLoaded) {
                vehiclesListAdapter?.filter(etSearch.text.toString(), filterType)
            }
        } catch (e: Exception) {
            Log.d(Constants.TAG, "exception on loadVehicleData:$e")
        }

    }

    /**
     * Statuses "1" and "3" count as in progress, "4" as completed and "2" as off trip; any other
     * status counts only in the total. Example: statuses 1, 3, 4, 2, 5 give "05", "02", "01",
     * "01", and with filterType "offTrip" the count is 1, so the empty view is hidden.
     * DecimalFormat("00") pads to two digits: 5 gives "05" and 123 gives "123".
     */
    private fun setVehicleCount(arrData: Array<Vehicle.VehicleData>) {
        try {
            var count = 0
            var onTripProgressCount = 0
            var onTripCompletedCount = 0
            var offTripCount = 0
            val length = arrData.size

            for (i in 0 until length) {
                try {
                    if (arrData[i].status == "1" || arrData[i].status == "3") {
                        onTripProgressCount++
                    } else if (arrData[i].status == "4") {
                        onTripCompletedCount++
                    } else if (arrData[i].status == "2") {
                        offTripCount++
                    }
                } catch (ignored: Exception) {
                }

            }
            txtAllVehicles.text = DecimalFormat("00").format(arrData.size)
            txtOnTripInProgress.text = DecimalFormat("00").format(onTripProgressCount)
            txtOnTripCompleted.text = DecimalFormat("00").format(onTripCompletedCount)
            txtOffTrip.text = DecimalFormat("00").format(offTripCount)
            count = when (filterType) {
                "offTrip" -> offTripCount
                "onTripProgress" -> onTripProgressCount
                "onTripCompleted" -> onTripCompletedCount
                else -> arrData.size
            }
            checkEmpty(count, null)

        } catch (e: Exception) {
            Log.d(Constants.TAG, "exception on setVehicleCount:$e")
        }

    }

    /**
     * A one-column vertical grid acts as a plain list. Typing filters only after the first list
     * reply has been handled.
     */
    private fun initViews() {
        try {
            rvVehicles.setHasFixedSize(true)
            rvVehicles.layoutManager = GridLayoutManager(this, 1, RecyclerView.VERTICAL, false)
            etSearch.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                }

                override fun afterTextChanged(editable: Editable?) {
                    if (isVehicleListLoaded) {
                        vehiclesListAdapter?.filter(editable.toString(), filterType)
                    }
                }

            })
            // ViewStub.inflate can run only once, because the stub replaces itself, so this method
            // must not be called a second time.
            emptyView = findViewById<ViewStub>(R.id.stub).inflate()
            txtContext.text = "Updating vehicles"
        } catch (e: Exception) {
            Log.d(Constants.TAG, "exception on init view admin")
        }

    }

    /**
     * tab is a fraction of the screen width; 0.25 puts the selector at the second quarter.
     */
    private fun animateSelector(tab: Float) {
        try {
            val x = DataHelper.screenWidth * tab
            selector.animate().x(x).setDuration(300).start()
        } catch (e: Exception) {
        }

    }


    /**
     * Ignored until a list reply has been handled. Clearing the search text first makes the
     * watcher filter with the old filterType, and then filterWithType applies the new one. The
     * count falls back to 0 when there is no adapter.
     */
    fun onClick(view: View) {
        try {
            if (isVehicleListLoaded) {
                closeSidePanel()
                etSearch.setText("")
                var count = 0
                when {
                    view.id == R.id.lytAllVehicles -> {
                        animateSelector(0f)
                        filterType = "all"
                        count = vehiclesListAdapter?.filterWithType("all") ?: 0
                    }
                    view.id == R.id.lytOnTripProgress -> {
                        animateSelector(.25f)
                        filterType = "onTripProgress"
                        count = vehiclesListAdapter?.filterWithType("onTripProgress") ?: 0

                    }
                    view.id == R.id.lytOnTripCompleted -> {
                        animateSelector(.50f)
                        filterType = "onTripCompleted"
                        count = vehiclesListAdapter?.filterWithType("onTripCompleted") ?: 0
                    }
                    view.id == R.id.lytOffTrip -> {
                        animateSelector(.75f)
                        filterType = "offTrip"
                        count = vehiclesListAdapter?.filterWithType("offTrip") ?: 0
                    }
                }
                checkEmpty(count, null)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Each menu item logs a "button_events" analytics value before acting.
     */
    private fun initNavigationMenu() {

        txtAbout.setOnClickListener { v ->
            val bundle = Bundle()
            bundle.putString("button_events", "aboutAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            val intent = Intent(this@AdminMainActivity, AboutUsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        }

        txtMyProfile.setOnClickListener(View.OnClickListener {
            val bundle = Bundle()
            bundle.putString("button_events", "profileAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            if (slidingRootNav != null) {
                slidingRootNav!!.closeMenu()
            }
            // The profile screen opens when online, or offline when profile entries are already
            // held in DataHelper.arrUserMeta.
            if (!DataHelper.checkInternetConnection(this@AdminMainActivity) && DataHelper.arrUserMeta == null) {
                doAnimation()
            } else {
                val intent = Intent(this@AdminMainActivity, ProfileActivity::class.java)
                intent.putExtra("isAdmin", true)
                intent.putExtra("vehicleCount", vehicleCount)
                startActivity(intent)
            }
        })

        txtNotifications.setOnClickListener { v ->
            val bundle = Bundle()
            bundle.putString("button_events", "notificationsAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            if (slidingRootNav != null) {
                slidingRootNav!!.closeMenu()
            }
            if (DataHelper.checkInternetConnection(this@AdminMainActivity)) {
                val intent = Intent(this@AdminMainActivity, NotificationActivity::class.java)
                startActivity(intent)
            } else {
                doAnimation()
            }
        }

        txtDashboard.setOnClickListener { v ->
            val bundle = Bundle()
            bundle.putString("button_events", "dashboardAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            if (slidingRootNav != null) {
                slidingRootNav!!.closeMenu()
            }
        }

        txtContactUs.setOnClickListener { v ->
            val bundle = Bundle()
            bundle.putString("button_events", "contactusAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            val intent = Intent(this@AdminMainActivity, ContactUsActivity::class.java)
            startActivity(intent)
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_right)
        }

        btnLogout.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("button_events", "logoutAdmin")
            (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
            // Logout needs a connection, and its reply arrives in logoutResponse.
            if (DataHelper.checkInternetConnection(this@AdminMainActivity)) {
                if (slidingRootNav != null) {
                    slidingRootNav!!.closeMenu()
                }
                lytProgressAdmin.visibility = View.VISIBLE
                RequestManager.logout(this@AdminMainActivity, "logoutResponse", DataHelper.getDefaults(this@AdminMainActivity, "authToken"))
            } else {
                Toast.makeText(this@AdminMainActivity, "No internet connection!", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * On success it stops polling and background calls and clears preferences, the token and the
     * database. The device id is written back after clearing so it survives. It then closes all
     * activities and opens the splash screen. A missing "status" key makes get throw, which shows
     * the error toast.
     */
    fun logoutResponse(response: String, type: String) {
        try {
            val jsonResponse = JSONObject(response)
            if (jsonResponse.get("status") != null && jsonResponse.get("status") == "success") {
                if (runnable != null && dashboardHandler != null) {
                    dashboardHandler!!.removeCallbacks(runnable)
                }
                DataHelper.startBgCall = false
                appInFg = false
                slidingRootNav!!.closeMenu()
                DataHelper.clearDefaults(this)
                DataHelper.clearDefaultsToken(this)
                DataHelper.setDefaults(this, "DeviceId", Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID))
                DatabaseHelper.clearDatabase(this)
                DataHelper.setDefaults(this@AdminMainActivity, "authToken", "")
                finishAffinity()
                startActivity(Intent(this@AdminMainActivity, SplashActivity::class.java))
            } else {
                Toast.makeText(this@AdminMainActivity, "Error While Logout!", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this@AdminMainActivity, "Error While Logout!", Toast.LENGTH_LONG).show()
        }

        lytProgressAdmin.visibility = View.GONE
    }

    /**
     * Zero or negative counts hide the badge; positive counts are shown padded to two digits.
     */
    private fun setNotificationCount(count: Int) {
        if (count <= 0) {
            cardCount.visibility = View.GONE
        } else {
            cardCount.visibility = View.VISIBLE
            txtNotificationsCount.text = DecimalFormat("00").format(count)
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops everything queued on the handler, including a pending
     * profile retry. With parseData false, a vehicle reply that arrives late is not parsed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            parseData = false
            appInFg = false
            dashboardHandler?.removeCallbacksAndMessages(null)
            networkManager.destroyReceiver()
        } catch (ignored: Exception) {
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("onPause", appInFg.toString());
    }

    /**
     * Returns true when the top activity of the most recent task belongs to another package. It
     * returns false when there are no tasks or when any exception occurs.
     */
    private fun isApplicationSentToBackground(): Boolean {
        try {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val tasks = am.getRunningTasks(1)
            if (!tasks.isEmpty()) {
                val topActivity = tasks[0].topActivity
                return topActivity!!.packageName != packageName
            }
        } catch (ignored: Exception) {

        }

        return false
    }

    /**
     * On SDK versions above KITKAT_WATCH, the result is true when some foreground process lists a
     * package other than this app's while the top activity is not this class. On older versions it
     * compares the top activity's package with this app's. Indexing [0] throws if no task is
     * returned.
     */
    private fun isAppIsInBackground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        var isInBackground = true
        val componentName = activityManager.getRunningTasks(1)[0].topActivity
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            val runningProcesses = activityManager.runningAppProcesses
            isInBackground = false
            for (processInfo in runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (activeProcess in processInfo.pkgList) {
                        if (activeProcess != context.packageName) {
                            if (componentName!!.className != "com.oblevan.app.activity.AdminMainActivity") {
                                isInBackground = true
                            }
                        }
                    }
                }
            }
        } else {
            isInBackground = componentName!!.packageName != context.packageName
        }
        return isInBackground
    }
    /**
     * The pending poll is removed before a new chain starts. On the first resume schoolId is still
     * empty, because it is set inside the delayed block in onCreate, so polling then begins from
     * the profile and selection flow instead.
     */
    override fun onResume() {
        removeCallbacks()
        super.onResume()
        try {
            DataHelper.appInFgMap = true
            DataHelper.vehicleData = null
            DataHelper.offTrip = false
            if (schoolId.isNotEmpty()) {
                appInFg = true
                startBGCall(schoolId)
            }
            appInFg = true
            DataHelper.doCall = false
        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception in onResume")
        }

    }
}
