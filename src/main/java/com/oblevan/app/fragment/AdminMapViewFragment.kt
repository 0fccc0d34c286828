/*
 * Shows one vehicle on the admin map and keeps it current by polling a tracking service, and can
 * also replay a chosen time range of that vehicle's history. getMapData builds the JSON request
 * and hands it to RequestManager together with the callback's name as a string.
 * onUserTrackingDataReady parses the reply, updates state inherited from BaseMapFragment
 * (currentState, isChanged, refRouteId, routeId) and the AdminMapActivity controls, and starts
 * MapDrawTask to draw points. It then marks the request finished and calls startTimer for the next
 * round. startHistoryCall and vehicleHistoryResponse form a separate request and draw path that
 * switches currentItemType to HISTORY.
 */
package com.oblevan.app.fragment

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.oblevan.app.R
import com.oblevan.app.activity.AdminMapActivity
import com.oblevan.app.model.History
import com.oblevan.app.model.InfoWindow
import com.oblevan.app.model.Location
import com.oblevan.app.model.Markers
import com.oblevan.app.model.RouteTrack
import com.oblevan.app.model.Type
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.app.model.helper.RequestManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Admin variant of the base map fragment; its callbacks cast the host context or activity to
 * AdminMapActivity, so with any other host those casts throw.
 */
class AdminMapViewFragment : BaseMapFragment() {
    /**
     * Read from the selected school's details on each tracking reply; the 24x7 switch button is
     * shown only when this is true and the track reports an on-trip state.
     */
    var show24x7 = false
    private var routeTracking = ArrayList<RouteTrack.OffRouteTracking>()
    /**
     * Gate checked by getMapData before every request; stopLoadingBgData clears it and no code in
     * this class sets it back to true.
     */
    private var doBgCall = true
    /**
     * The single marker that follows the history slider; any previous one is removed before a new
     * one is added, so at most one exists.
     */
    private var markerDragSlide: Marker? = null
    /**
     * Records what the map currently shows: HISTORY after a history reply, ON_TRIP or OFF_TRIP
     * after a tracking reply.
     */
    var currentItemType = Type.OFF_TRIP

    init {
        // Set at construction, before any base-class loading runs, so the base class sees the
        // admin map type.
        mapType = "admin"
    }

    /**
     * Moves the slider marker to the given point by removing the old marker and adding a fresh
     * "busLive" marker; failures, including a null from Markers.getMarker hitting the !!, are only
     * logged.
     */
    fun moveSlider(location: Location) {
        try {
            val current = LatLng(location.lat, location.lon)

            if (markerDragSlide != null)
                markerDragSlide!!.remove()

            markerDragSlide =
                googleMap?.addMarker(Markers.getMarker("busLive", current)!!)
        } catch (ex: Exception) {
            Log.d(Constants.TAG, "Exception on move slider admin")
        }

    }

    /**
     * Clears the previous user message, stores the trip type and shows the activity's progress
     * indicator before delegating; the base call always gets true for loadData, whatever value was
     * passed in.
     */
    override fun loadData(
        activity: Activity,
        userId: String,
        routeId: String,
        tripType: Int,
        loadData: Boolean
    ) {
        userMessage = ""
        this.tripType = tripType
        if (activity is AdminMapActivity) {
            activity.showProgress()
        }
        super.loadData(activity, userId, routeId, tripType, true)
    }

    fun stopLoadingBgData() {
        doBgCall = false
    }

    /**
     * Starts a history request for one route between two local "yyyy-MM-dd HH:mm:ss" timestamps;
     * the map and the old polyline are cleared first so the replay starts on an empty map.
     */
    fun startHistoryCall(startDate: String, endDate: String, routeId: String) {
        try {
            if (googleMap != null)
                googleMap!!.clear()
            if (lineOptionsOld != null) {
                lineOptionsOld!!.points?.clear()
            }
            val body = JSONObject()
            val timezone = TimeZone.getDefault()
            if (timezone != null) {
                body.put("timeZone", timezone.id)
            } else {
                body.put("timeZone", "Asia/India")
            }
            // If either string does not match this pattern, parse throws, the catch below only
            // prints the stack trace, and no request is sent.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            val start = format.parse(startDate)
            val startGmt = cvtToGmt(start)
            val end = format.parse(endDate)
            val endGmt = cvtToGmt(end)
            // The converted instants are formatted again in the device zone, so the strings sent
            // read as UTC wall-clock times.
            val fromDate = format.format(startGmt)
            val toDate = format.format(endGmt)
            body.put("fromDate", fromDate)
            body.put("toDate", toDate)
            body.put("clientId", routeId)
            // Reset before the request so the history draw fills a fresh list.
            historyRoutes = ArrayList()
            RequestManager.userVehicleHistory(
                this@AdminMapViewFragment, "vehicleHistoryResponse",
                body.toString(), DataHelper.getDefaults(context, "authToken")
            )
        } catch (ex: Exception) {

            ex.printStackTrace()
        }

    }

    /**
     * Shifts an instant back by the zone's raw offset and, when the result falls in daylight time,
     * by the DST saving as well. Example: with a +1h raw offset and a 1h summer saving, a summer
     * instant moves back 2h in total, so local 14:00 then formats as 12:00.
     */
    private fun cvtToGmt(date: Date): Date {
        val timezone = TimeZone.getDefault()
        val offset = timezone.rawOffset
        var ret = Date(date.time - offset)
        if (timezone.inDaylightTime(ret)) {
            // The DST shift is kept only if the instant it produces is still in daylight time;
            // near a transition only the raw offset is applied.
            val dstDate = Date(ret.time - timezone.dstSavings)

            // check to make sure we have not crossed back into standard time
            if (timezone.inDaylightTime(dstDate)) {
                ret = dstDate
            }
        }
        return ret
    }

    /**
     * Handles the history reply. The type is switched to HISTORY and the activity's seek bar is
     * set up before parsing, so the slider is ready before points are drawn.
     */
    fun vehicleHistoryResponse(response: String, type: String) {
        try {
            currentItemType = Type.HISTORY
            try {
                if (context is AdminMapActivity) {
                    (context as AdminMapActivity).setUpSeekBar()
                    if (markerDragSlide != null)
                        markerDragSlide!!.remove()
                }
            } catch (ex: Exception) {
                Log.d(Constants.TAG, "exception on setUpSeekBar")
            }
            val gson = GsonBuilder().create()
            val history = gson.fromJson(response, History::class.java)
            if (history.status == "success") {

                // view!! throws if the fragment's view is gone; the outer catch then shows the
                // parsing-error toast.
                val txtLoading: TextView? = view!!.findViewById(R.id.txtLoading)
                if (txtLoading != null)
                    txtLoading.visibility = View.VISIBLE
                try {
                    val list = history.data
                    DataHelper.appendLog("History response - " + list.size)
                    historyRoutes = ArrayList()
                    if (googleMap != null)
                        googleMap!!.clear()
                    if (lineOptionsOld != null) {
                        lineOptionsOld!!.points?.clear()
                    }

                    // A non-empty list is drawn as a HISTORY route; -1 and an empty key are passed
                    // where tracking draws pass the return key and the track key.
                    if (list.size > 0) {
                        MapDrawTask(
                            "",
                            historyRoutes,
                            list,
                            routeId,
                            Type.HISTORY,
                            isChanged,
                            false,
                            true,
                            -1,
                            ""
                        ).execute()
                    } else {
                        if (txtLoading != null)
                            txtLoading.visibility = View.GONE
                        Toast.makeText(context, "No Data for given time", Toast.LENGTH_LONG)
                            .show()
                    }
                } catch (ex: Exception) {
                    Log.d(Constants.TAG, "Exception on historyRoutes draw - $ex")
                }

            } else {
                if (history.message != null)
                    Toast.makeText(context, history.message, Toast.LENGTH_LONG).show()
                else
                    Toast.makeText(context, "Error loading vehicle history data", Toast.LENGTH_LONG)
                        .show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Error parsing vehicle history data", Toast.LENGTH_LONG)
                .show()
        }

    }

    /**
     * Sends a tracking request only when polling is enabled, the app is in the foreground, the map
     * is ready, a context exists and there is a connection. Otherwise it does nothing, and
     * exceptions are ignored.
     */
    override fun getMapData(userID: String, routeId: String) {
        try {
            userId = userID
            this.routeId = routeId
            // Falls back to the activity when the fragment has no context.
            val ctx: Context? = if (context == null) {
                activity
            } else {
                context
            }

            if (doBgCall && appInFg && mapReady && ctx != null && DataHelper.checkInternetConnection(
                    ctx
                )
            ) {
                val body = JSONObject()
                val timezone = TimeZone.getDefault() // get device timezone
                if (timezone != null) // set device timezone
                {
                    body.put("timeZone", timezone.id)
                } else {
                    body.put("timeZone", "Asia/India")
                }
                val deviceToken = FirebaseInstanceId.getInstance().token // set token if received from firebase
                body.put("deviceId", if (deviceToken != null) deviceToken else "")
                // routeId is "<vehicle>_<user>", so removing "_<user>" gives the vehicle id; for
                // routeId "42_7" and userID "7" this sends "42". Every occurrence of "_7" is
                // removed.
                body.put("vehicleId", routeId.replace("_" + userID, ""))
                body.put("userid", userID)
                body.put("offTrip", DataHelper.offTrip)
                body.put("appType", "2")
                // Reads the key stored under "<vehicle>_<user>_key", the same key the reply
                // handler writes through trackId + "_key"; it is sent only when positive.
                val returningBackKey =
                    DatabaseHelper.getReturnKey(routeId.replace("_" + userID, "") + "_" + userID + "_key")
                if (returningBackKey > 0) {
                    body.put("returnBackKey", returningBackKey)
                }
                val authToken = DataHelper.getDefaults(ctx, "authToken")
                // Marks a request as in flight; onUserTrackingDataReady sets it back to true when
                // the reply has been handled.
                loaded = false
                DataHelper.appendLog("REQUEST - userId - $userId track - $routeId returnBackKey - $returningBackKey")
                RequestManager.adminTracking(
                    this@AdminMapViewFragment,
                    "onUserTrackingDataReady",
                    body.toString(),
                    authToken
                )
            }
        } catch (ex: Exception) {

        }

    }

    /**
     * Refreshes the bus angle, then shows the ETA in the end marker's info window when there is
     * one. InfoWindow's fields are set through its type name and the marker's tag points to
     * InfoWindow itself, so every marker tagged this way shows the same values.
     */
    private fun setEtaOverBus() {
        setEtaOverBusAngle()
        if (etaMessage.length != 0) {
            InfoWindow.eta = etaMessage
            InfoWindow.etaTxt = "ETA"
            if (drivenTripMarkerEnd != null) {
                drivenTripMarkerEnd!!.tag = InfoWindow
            }
            if (drivenTripMarkerEnd != null) {
                drivenTripMarkerEnd!!.showInfoWindow()
            }
        } else {
            if (drivenTripMarkerEnd != null) {
                drivenTripMarkerEnd!!.hideInfoWindow()
            }
        }
    }

    /**
     * Handles each tracking reply. A timeout or "Service Unavailable" text shows the slow-network
     * message using the stored return key and false; any other text is parsed as JSON.
     */
    override fun onUserTrackingDataReady(response: String, type: String) {
        if (response == "Request Timeout" || response.contains("Service Unavailable")) {
            val returningBackKey =
                DatabaseHelper.getReturnKey(routeId.replace("_$userId", "") + "_" + userId + "_key")
            (getContext() as AdminMapActivity).setInternetSlowMessage(returningBackKey, false)
        } else {
            try {
                val gson = GsonBuilder().create()
                val routeTrackResponse =
                    gson.fromJson(response, RouteTrack.RouteTrackAdminResponse::class.java)
                if (routeTrackResponse != null && routeTrackResponse.status == "success") {
                    // Only the first tracking entry is used; an empty list throws, and the outer
                    // catch just logs it.
                    val track = routeTrackResponse.data.routeTrackings[0]
                    // Rebuilds routeId in the "<client>_<user>" form that getMapData strips on the
                    // next request.
                    routeId = track.getClientId() + "_" + routeTrackResponse.data.userid
                    val trackId = routeId

                    // -1 stands for "no key" when the reply has none.
                    val returnBackKey =
                        if (track.returnBackKey == null) -1L else track.returnBackKey
                    // Example: a previous state of 1 and a status of "2" give isChanged = true, so
                    // the stale polyline is cleared. A non-numeric status throws and skips the
                    // rest of the handling.
                    isChanged = Integer.parseInt(track.status) != currentState
                    currentState = Integer.parseInt(track.status)
                    if (isChanged) {
                        if (lineOptionsOld != null) {
                            lineOptionsOld!!.points?.clear()
                        }
                    }

                    // get selected route to show 24x7 buttons
                    var showRefRoute = true
                    // The selected school comes from the stored "schoolPosition" index. If that
                    // lookup fails, showRefRoute falls back to true while show24x7 keeps its
                    // previous value.
                    if (DataHelper.arrUserMeta != null) {
                        try {
                            val selected = DataHelper.getDefaultsInt(context, "schoolPosition")
                            show24x7 =
                                DataHelper.arrUserMeta?.get(selected)?.schoolDetails?.show24x7 == "true"

                            // get selected route to show reference route
                            showRefRoute =
                                DataHelper.arrUserMeta?.get(selected)?.schoolDetails?.showRefRoute == "true"
                        } catch (ex: Exception) {
                            showRefRoute = true
                        }

                    }
                    // get status of trip.. refresh or not from client
                    try {
                        // A missing doRefresh makes !! throw, which is ignored, and handling
                        // continues. A "true" value clears the trip data and returns early, so the
                        // startTimer call at the end is skipped for this reply.
                        val doRefresh = track.doRefresh!!
                        if (doRefresh.toBoolean()) {
                            vanishTripData(trackId, "_$refRouteId")
                            loaded = true
                            return
                        }
                    } catch (ex: Exception) {

                    }

                    // Set 24x7 button if true
                    val hasOnTrip = track.getHasOnTrip()
                    // Null fields become "" or 0 so the activity and ETA code never get null.
                    userMessage = if (track.userMessage != null) track.userMessage else ""
                    lastContactTime =
                        if (track.lastContactTime != null) track.lastContactTime else 0

                    // eta responses on bus
                    etaMessage = if (track.etaMessage != null) track.etaMessage else ""


                    // top message display of vehicle status msg
                    val vehicleStatusMsg = if (track.vehicleStatusMsg != null) track.vehicleStatusMsg else ""
                    (context as AdminMapActivity).setVehicleStatusMsg(vehicleStatusMsg, userMessage)

                    // An offline vehicle with a known last contact time shows the slow-network
                    // card with that time and true; in every other case the no-network card is
                    // hidden.
                    if (track.getOffline() && track.getLastContactTime() != null) {
                        (activity as AdminMapActivity).setInternetSlowMessage(
                            track.getLastContactTime()!!,
                            true
                        )
                    } else {
                        (activity as AdminMapActivity).findViewById<CardView>(R.id.txtNoNetworkAdminMap)
                            .visibility = View.GONE
                    }

                    if (show24x7 && hasOnTrip) {
                        (activity as AdminMapActivity).findViewById<ImageView>(R.id.switch_button_admin)
                            .visibility = View.VISIBLE
                    } else {
                        (activity as AdminMapActivity).findViewById<ImageView>(R.id.switch_button_admin)
                            .visibility = View.GONE
                    }

                    //Ontrip
                    if (currentState == 1) {
                        // Runs after etaMessage has been set from this reply, so the info window
                        // shows the current ETA.
                        setEtaOverBus()

                        currentItemType = Type.ON_TRIP

                        tripType = track.getOnTripData().getType()
                        // A nullable flag: a missing field gives null and nothing is cleared,
                        // while "true" in any letter case clears the map.
                        val clearRoute = if (track.getOnTripData()
                                .getClearRouteData() != null
                        ) java.lang.Boolean.parseBoolean(
                            track
                                .getOnTripData().getClearRouteData()
                        ) else null
                        refRouteId = track.getOnTripData().getRefRouteId().toString()

                        // The activity's ETA is updated only when the reply has a non-empty ETA
                        // list.
                        if (track.getOnTripData().getEta() != null && !track.getOnTripData()
                                .getEta().isEmpty()
                        ) {
                            (getContext() as AdminMapActivity).setOnTripOffTripData(
                                true,
                                false,
                                null,
                                track.getOnTripData().getEta()
                            )
                        }
                        // After clearing the map and the stored on-trip data, isChanged is forced
                        // to true so the reference-route block below redraws from scratch.
                        if (clearRoute != null && clearRoute) {
                            clearMap()
                            deleteOntripDataFromDb(trackId, "_$refRouteId")
                            vanishTripData(trackId, "_$refRouteId")
                            isChanged = true
                        }

                        // get ref trip data if active
                        if (showRefRoute && track.getOnTripData()
                                .getRefRouteId().toString().isNotEmpty() && isChanged
                        ) {
                            clearMap()

                            // Old stored tracks are removed first, then the reference and driven
                            // routes are reloaded from the local store.
                            DatabaseHelper.deleteTracks(trackId, startingTime)
                            refTripRoutes.addAll(checkOldTracks("_" + refRouteId, Type.REFERENCE))
                            drivenTripRoutes.addAll(checkOldTracks(trackId, Type.ON_TRIP))

                            DataHelper.appendLog("RefTripRoutes size = " + refTripRoutes.size)

                            // With no stored reference points, the new driven locations are kept
                            // and the reference route is requested. Otherwise the stored reference
                            // route, its boarding markers and, when this reply has no new
                            // locations, the stored driven route are drawn.
                            if (!(refTripRoutes.size > 0)) {
                                drivenTripLocation = track.getOnTripData().getLocations()

                                getReferenceRoutes(
                                    refRouteId,
                                    returnBackKey,
                                    trackId + "_key"
                                )
                            } else {
                                isRefRouteLoading = false
                                MapDrawTask(
                                    "_" + refRouteId,
                                    refTripRoutes,
                                    null,
                                    routeId,
                                    Type.REFERENCE,
                                    isChanged,
                                    false,
                                    true,
                                    returnBackKey,
                                    trackId + "_key"
                                ).execute()
                                getBoardingMarkers("__$refRouteId")

                                if (track.getOnTripData().getLocations() == null || track.getOnTripData().getLocations().isEmpty()) {
                                    MapDrawTask(
                                        "",
                                        drivenTripRoutes,
                                        null,
                                        routeId,
                                        Type.ON_TRIP,
                                        isChanged,
                                        true,
                                        true,
                                        returnBackKey,
                                        trackId + "_key"
                                    ).execute()
                                }
                            }

                        }

                        // An empty but non-null location list still saves the return key under
                        // "<client>_<user>_key", which getMapData reads for the next request.
                        if (track.getOnTripData()
                                .getLocations() != null && track.getOnTripData().getLocations().isEmpty()
                        ) {
                            DatabaseHelper.addReturnBackKeyToDb(returnBackKey, trackId + "_key")
                        }
                        // Call Task to get data
                        if (!isRefRouteLoading && track.getOnTripData().getLocations() != null && track.getOnTripData().getLocations().isNotEmpty()) {
                            MapDrawTask(
                                "",
                                drivenTripRoutes,
                                track.getOnTripData().getLocations(),
                                routeId,
                                Type.ON_TRIP,
                                isChanged,
                                isChanged,
                                true,
                                returnBackKey,
                                trackId + "_key"
                            ).execute()
                        } else {
                            if (context is AdminMapActivity)
                                (getContext() as AdminMapActivity).hideProgress()
                        }
                        // Off Trip
                    } else if (currentState == 2) {
                        val clearRoute = if (track.getOffTripData()
                                .getClearRouteData() != null
                        ) java.lang.Boolean.parseBoolean(
                            track
                                .getOffTripData().getClearRouteData()
                        ) else null

                        // clear map according to client
                        if (clearRoute != null && clearRoute) {
                            clearMap()
                            DatabaseHelper.deleteData(trackId)
                        }
                        // is the trip changed from ontrip to offtrip, then update db
                        // and delete ontrip routes
                        var doRefresh = false
                        // On a change into off-trip, the on-trip data is deleted using the old
                        // refRouteId before that id is cleared; in the other order the delete
                        // would use an empty id.
                        if (isChanged) {
                            deleteOntripDataFromDb(trackId, "_$refRouteId")
                            refRouteId = ""
                            DatabaseHelper.clearTracks(trackId, Type.OFF_TRIP, startingTime)
                            drivenTripRoutes.addAll(checkOldTracks(trackId, Type.OFF_TRIP))
                            doRefresh = true
                        }
                        val offTripData = track.getOffTripData().getLocations()
                        currentItemType = Type.OFF_TRIP

                        // Same rule as the on-trip branch: an empty but non-null list still saves
                        // the return key.
                        if (offTripData != null && offTripData.isEmpty()) {
                            DatabaseHelper.addReturnBackKeyToDb(returnBackKey, trackId + "_key")
                        }

                        // Because && binds tighter than ||, this means (non-empty data) or
                        // doRefresh, so a state change redraws even when the data is null.
                        if (offTripData != null && offTripData.isNotEmpty() || doRefresh) {
                            if (context != null)
                                (context as AdminMapActivity).setOnTripOffTripData(
                                    false,
                                    false,
                                    null,
                                    emptyArray()
                                )

                            MapDrawTask(
                                "",
                                drivenTripRoutes,
                                offTripData,
                                routeId,
                                Type.OFF_TRIP,
                                isChanged,
                                doRefresh,
                                true,
                                returnBackKey,
                                trackId + "_key"
                            ).execute()
                        } else {
                            if (getContext() is AdminMapActivity)
                                (getContext() as AdminMapActivity).hideProgress()
                        }

                    }

                } else {
                    // A null parsed reply makes !! throw, which is only logged; a failed reply
                    // shows its message only when it has one.
                    if (routeTrackResponse!!.message != null)
                        Toast.makeText(context, routeTrackResponse.message, Toast.LENGTH_LONG)
                            .show()
                }
            } catch (e: Exception) {
                Log.d(Constants.TAG, "Error loading track data")
            }

        }
        // Reached after timeouts, parsed replies and exceptions, but not after the early doRefresh
        // return; it clears the in-flight flag and starts the timer for the next request.
        loaded = true
        startTimer()
    }
}
