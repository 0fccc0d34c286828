/*
 * Backs an admin's vehicle list in a RecyclerView and keeps two lists: `searchList` holds every
 * vehicle last supplied, and `arrData` holds the rows on screen. `filterWithType` rebuilds
 * `arrData` from `searchList` by trip status, and `filter` runs that type filter first and then
 * narrows the result by a name search. `onBindViewHolder` reads each row's status code to decide
 * which views show, and formats speed and distance with `DataHelper` conversions keyed by the
 * user's country code. Tapping a row opens `AdminMapActivity` and stores the tapped vehicle in
 * `DataHelper.vehicleData`. The context is cast to `AdminMainActivity` for clicks and empty-state
 * updates, so it must be that activity.
 */
package com.oblevan.app.model.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.oblevan.app.R
import com.oblevan.app.activity.AdminMainActivity
import com.oblevan.app.activity.AdminMapActivity
import com.oblevan.app.model.RouteTrack
import com.oblevan.app.model.Vehicle
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper

import java.text.DecimalFormat
import java.util.Locale

/**
 * `arrData` is the caller's own `ArrayList` object, not a copy, so every clear and refill here
 * also changes the caller's list.
 */
class VehiclesListAdapter(context: Context, var arrData: ArrayList<Vehicle.VehicleData>) : RecyclerView.Adapter<VehiclesListAdapter.PagesViewHolder>() {
    var context: Context

    /**
     * Full set of vehicles that every type filter rebuilds `arrData` from; only `init`, `setData`
     * and `clearList` change it.
     */
    private val searchList = ArrayList<Vehicle.VehicleData>()
    /**
     * Filled in on each bind from the first user-meta entry; it stays empty until
     * `DataHelper.arrUserMeta` is set, and it is what the unit conversions receive.
     */
    private var countrycode: String = ""

    init {
        this.context = context
        // The copy keeps all vehicles available after `filterWithType` clears `arrData`.
        searchList.addAll(arrData)
    }

    override fun getItemCount(): Int {
        return arrData.size
    }

    /**
     * Empties both the master list and the visible list, so later filter calls show nothing until
     * `setData` supplies data again; any exception is swallowed.
     */
    fun clearList(){
        try {
            searchList.clear()
            arrData.clear()
            notifyDataSetChanged()
        }
        catch (e: Exception) { }
    }

    /**
     * Replaces the master list and then lets `filterWithType` refill `arrData` with the given
     * filter. The first notify runs while the list is empty, and `filterWithType` notifies again
     * once the list is refilled.
     */
    fun setData(arrData: Array<Vehicle.VehicleData>, filterType: String){
        searchList.clear()
        this.arrData.clear()
        searchList.addAll(arrData)
        notifyDataSetChanged()

        filterWithType(filterType)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: PagesViewHolder, position: Int) {
        val itemView: View = holder.itemView
        val txtVehicleName: TextView = itemView.findViewById(R.id.txtVehicleName)
        txtVehicleName.text = arrData[position].name

        // Status codes 1 to 4 choose the row layout below; any other value changes no view.
        val status = arrData[position].status.toInt()


        // Only entry 0 of the user meta supplies the country code here, while the click handler
        // looks up its entry by the stored `schoolPosition`.
        val arrUserMeta = DataHelper.arrUserMeta
        if(arrUserMeta != null) {
            countrycode = arrUserMeta[0].userProfile.countryCode
        }

        when (status) {
            // Running: shows the progress layout, the progress bar and the percent text, and hides
            // the other status texts.
            1 -> { //running
                try {
                    val txtYetToStart: TextView = itemView.findViewById(R.id.txtYetToStart)
                    txtYetToStart.visibility = View.GONE

                    val txtCompletedData: TextView = itemView.findViewById(R.id.txtCompletedData)
                    txtCompletedData.visibility = View.GONE

                    val lytTripInProgress: LinearLayout = itemView.findViewById(R.id.lytTripInProgress)
                    lytTripInProgress.visibility = View.VISIBLE

                    val txtTripCompleted: TextView = itemView.findViewById(R.id.txtTripCompleted)
                    txtTripCompleted.visibility = View.GONE

                    val progressBarTrip: ProgressBar = itemView.findViewById(R.id.progressBarTrip)
                    progressBarTrip.visibility = View.VISIBLE

                    val txtProgress: TextView = itemView.findViewById(R.id.txtProgress)
                    txtProgress.visibility = View.VISIBLE

                    if(arrData[position].location != null) {
                        val sp = arrData[position].location.sp
                        // A speed of zero or below is shown as 0; for example, sp -3 becomes "0"
                        // before unit conversion.
                        var speed: String = (if (sp > 0) sp else 0).toString()

                        speed = DataHelper.kmphAndMphConversion(countrycode, speed)

                        // The distance goes through `Float` before conversion, so "12" reaches the
                        // converter as "12.0".
                        var distance: String = arrData[position].distance.toFloat().toString()
                        distance = DataHelper.milesAndKmsConversion(countrycode, distance)

                        val txtSpeed = itemView.findViewById<TextView>(R.id.speed)
                        txtSpeed.text = "$speed - $distance"
                        // Later checks overwrite earlier text: when both flags are "true",
                        // "Stationary" wins. Both labels keep the distance.
                        if (arrData[position].offline == "true") {
                            txtSpeed.text = "Offline" + " - " + distance
                        }
                        if (arrData[position].stationary == "true") {
                            txtSpeed.text = "Stationary" + " - " + distance
                        }
                    }
                    else itemView.findViewById<TextView>(R.id.speed).text = ""

                    val onTripData: Vehicle.OnTripDataAdmin = arrData[position].onTripData
                    if (onTripData.eta != null) {
                        val eta: RouteTrack.Eta = onTripData.eta
                        val covered: Float = eta.covered.toFloat()

                        // The `#.#` pattern keeps one decimal while the bar takes the truncated
                        // integer; for example, covered 45.67 shows "45.7%" and bar progress 45.
                        val decim = DecimalFormat("#.#").format(covered)
                        progressBarTrip.progress = covered.toInt()

                        txtProgress.text = "$decim%"

                        val imgStatusColor: ImageView = itemView.findViewById(R.id.imgStatusColor)
                        imgStatusColor.setImageResource(R.drawable.circle_ontrip)
                    } else {
                        // Recycled rows would otherwise keep the previous vehicle's progress and
                        // percent.
                        progressBarTrip.progress = 0
                        txtProgress.text = ""
                        itemView.findViewById<ImageView>(R.id.imgStatusColor).setImageResource(R.drawable.circle_ontrip)
                    }
                } catch (ex: Exception) { ex.printStackTrace() }
            }
            // Off trip: only `txtCompletedData` carries text, and the off-trip icon is set.
            2 -> { //off trip
                val txtYetToStart: TextView = itemView.findViewById(R.id.txtYetToStart)
                txtYetToStart.visibility = View.GONE

                val lytTripInProgress: LinearLayout = itemView.findViewById(R.id.lytTripInProgress)
                lytTripInProgress.visibility = View.GONE

                val progressBarTrip: ProgressBar = itemView.findViewById(R.id.progressBarTrip)
                progressBarTrip.visibility = View.GONE

                val txtCompletedData: TextView = itemView.findViewById(R.id.txtCompletedData)
                txtCompletedData.visibility = View.VISIBLE

                val txtTripCompleted: TextView = itemView.findViewById(R.id.txtTripCompleted)
                txtTripCompleted.visibility = View.GONE

                val txtProgress: TextView = itemView.findViewById(R.id.txtProgress)
                txtProgress.visibility = View.GONE

                val imgStatusColor: ImageView = itemView.findViewById(R.id.imgStatusColor)
                imgStatusColor.setImageResource(R.drawable.circle_offtrip)

                try {
                    if(arrData[position].location != null) {
                        val sp = arrData[position].location.sp
                        var speed: String = (if (sp > 0) sp else 0).toString()

                        speed = DataHelper.kmphAndMphConversion(countrycode, speed)

                        var distance: String = arrData[position].distance.toFloat().toString()
                        distance = DataHelper.milesAndKmsConversion(countrycode, distance)

                        txtCompletedData.text = "$speed - $distance"
                        if (arrData[position].offline == "true") {
                            txtCompletedData.text = "Offline" + " - " + distance
                        }
                        if (arrData[position].stationary == "true") {
                            txtCompletedData.text = "Stationary" + " - " + distance
                        }
                    }
                    else{
                        // Without a location there is no speed or distance, so the text is the
                        // status word alone or stays empty.
                        txtCompletedData.text = ""
                        if (arrData[position].offline == "true") {
                            txtCompletedData.text = "Offline"
                        }
                        if (arrData[position].stationary == "true") {
                            txtCompletedData.text = "Stationary"
                        }
                    }
                } catch (e: Exception){ e.printStackTrace() }
            }
            // Yet to start: only `txtYetToStart` is shown, and its text is not set here.
            3 -> { //yet to start
                val txtYetToStart: TextView = itemView.findViewById(R.id.txtYetToStart)
                txtYetToStart.visibility = View.VISIBLE

                val txtCompletedData: TextView = itemView.findViewById(R.id.txtCompletedData)
                txtCompletedData.visibility = View.GONE

                val lytTripInProgress: LinearLayout = itemView.findViewById(R.id.lytTripInProgress)
                lytTripInProgress.visibility = View.GONE

                val txtTripCompleted: TextView = itemView.findViewById(R.id.txtTripCompleted)
                txtTripCompleted.visibility = View.GONE

                val progressBarTrip: ProgressBar = itemView.findViewById(R.id.progressBarTrip)
                progressBarTrip.visibility = View.GONE

                val txtProgress: TextView = itemView.findViewById(R.id.txtProgress)
                txtProgress.visibility = View.GONE

                val imgStatusColor: ImageView = itemView.findViewById(R.id.imgStatusColor)
                imgStatusColor.setImageResource(R.drawable.circle_ontrip)

            }
            // Trip complete: the result is prefixed with "Completed", and a missing location
            // counts as speed 0 through the elvis operator.
            4 -> { //trip complete
                val txtYetToStart: TextView = itemView.findViewById(R.id.txtYetToStart)
                txtYetToStart.visibility = View.GONE

                val lytTripInProgress: LinearLayout = itemView.findViewById(R.id.lytTripInProgress)
                lytTripInProgress.visibility = View.GONE

                val progressBarTrip: ProgressBar = itemView.findViewById(R.id.progressBarTrip)
                progressBarTrip.visibility = View.GONE

                val txtCompletedData: TextView = itemView.findViewById(R.id.txtCompletedData)
                txtCompletedData.visibility = View.GONE

                val txtTripCompleted: TextView = itemView.findViewById(R.id.txtTripCompleted)
                txtTripCompleted.visibility = View.VISIBLE

                val txtProgress: TextView = itemView.findViewById(R.id.txtProgress)
                txtProgress.visibility = View.GONE

                val imgStatusColor: ImageView = itemView.findViewById(R.id.imgStatusColor)
                imgStatusColor.setImageResource(R.drawable.circle_ontrip)
                try {
                    val sp = arrData[position].location?.sp ?: 0
                    var speed: String = (if (sp > 0) sp else 0).toString()

                    speed = DataHelper.kmphAndMphConversion(countrycode, speed)

                    var distance: String = arrData[position].distance.toFloat().toString()
                    distance = DataHelper.milesAndKmsConversion(countrycode, distance)

                    txtTripCompleted.text = "Completed - $speed - $distance"
                    if(arrData[position].offline == "true"){
                        txtTripCompleted.text = "Completed - Offline - $distance"
                    }
                    if(arrData[position].stationary == "true"){
                        txtTripCompleted.text = "Completed - Stationary - $distance"
                    }
                }catch (e: Exception){}
            }
            else -> {}
        }

        //onclick item
        val lytParent: LinearLayout = itemView.findViewById(R.id.lytParent)
        // The handler reads `position` as captured at bind time, and it acts only when
        // `closeSidePanel()` returns false.
        lytParent.setOnClickListener { v ->
            val activity: AdminMainActivity = (context as AdminMainActivity)
            if (!activity.closeSidePanel()) {
                if (DataHelper.checkInternetConnection(context)) {
                    // The badge count comes from the first visible row, not the tapped one.
                    val badgeCount: Int? = arrData[0].badgeCount
                    val driverNumber: String? = arrData[position].driverNumber

                    val schoolPos: Int = DataHelper.getDefaultsInt(context, "schoolPosition")
                    // `showCallDriver` is taken from the user-meta entry at the stored
                    // `schoolPosition`; any null along the chain yields null.
                    val showCallDriver: Boolean? = DataHelper.arrUserMeta?.get(schoolPos)?.schoolDetails?.showCallDriver

                    val i = Intent(activity, AdminMapActivity::class.java)
                    if (badgeCount != null) {
                        i.putExtra("badgeCount", badgeCount)
                    }
                    // The two driver extras are added together or not at all: both the number and
                    // the flag must be non-null.
                    if (driverNumber != null && showCallDriver != null) { //for number and show driver allowed
                        i.putExtra("driverNumber", driverNumber)
                        i.putExtra("showCallDriver", showCallDriver)
                    }
                    activity.startActivity(i)
                    // The tapped vehicle is stored in shared `DataHelper` state.
                    DataHelper.vehicleData = arrData[position] // vehicle data single item
                } else {
                    // With no connection, the activity's `doAnimation()` runs and no navigation
                    // happens.
                    activity.doAnimation()
                }
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PagesViewHolder {
        // Inflated with `attachToRoot` false because RecyclerView attaches the row itself.
        val itemView: View = LayoutInflater.from(viewGroup.context).inflate(R.layout.lst_cell_vehicles_list, viewGroup, false)
        return PagesViewHolder(itemView)
    }

    /**
     * The holder caches no views, so each bind looks up its children again with `findViewById`.
     */
    inner class PagesViewHolder(view: View) : RecyclerView.ViewHolder(view)

    @SuppressLint("NotifyDataSetChanged")
    fun filter(char: String, type: String) {
        /*for search list*/
        try {
            var charText = char
            charText = charText.lowercase(Locale.getDefault())
            filterWithType(type)

            // The snapshot is needed because `arrData` is cleared and then refilled from it.
            val templist = ArrayList<Vehicle.VehicleData>(arrData)

            arrData.clear()

            if (charText.isEmpty()) {
                arrData.addAll(templist)
            } else {
                for (data in templist) {
                    val txtName = data.name.lowercase(Locale.getDefault())
                    if (txtName.contains(charText)) {
                        arrData.add(data)
                    }
                }
            }

            // Switches the activity between its empty state and the list depending on whether any
            // row matched.
            if (arrData.size == 0) {
                (context as AdminMainActivity).setNoVehicle()
            } else {
                (context as AdminMainActivity).setVehicle()
            }
            notifyDataSetChanged()
        } catch (e: Exception) {
            // Failures, such as a context that is not `AdminMainActivity`, are only logged,
            // leaving whatever `arrData` held at that point.
            Log.d(Constants.TAG, "exception in search list")
        }
    }

    /**
     * Returns the number of rows left visible after filtering. Status strings are compared
     * exactly, and an unknown type leaves the list empty but still notifies.
     */
    fun filterWithType(type: String): Int {
        try {
            /*for on,off,yet status list*/
            arrData.clear()

            when (type) {
                "all" -> {
                    for (data in searchList) {
                        arrData.add(data)
                    }
                    notifyDataSetChanged()
                }
                "onTripProgress" -> {
                    for (data in searchList) {
                        val status =  (data.status)
                        // "onTripProgress" groups running (1) and yet-to-start (3) vehicles
                        // together.
                        if(status == "1" || status == "3") { //1- running, 3- yet to start
                            arrData.add(data)
                        }
                    }
                    notifyDataSetChanged()
                }
                "offTrip" -> {
                    for (data in searchList) {
                        val status =  (data.status)
                        if(status == "2") { //2- off trip
                            arrData.add(data)
                        }
                    }
                    notifyDataSetChanged()
                }
                "onTripCompleted" -> {
                    for (data in searchList) {
                        val status = (data.status)
                        if(status == "4"){ //4- trip completed
                            arrData.add(data)
                        }
                    }
                    notifyDataSetChanged()
                }
                else -> notifyDataSetChanged()
            }
        }
        catch (e: Exception){
            Log.d(Constants.TAG, "exception in filterWithType")
        }
        return arrData.size
    }
}
