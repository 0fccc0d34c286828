/*
 * Shows a tracked vehicle on a Google map for the parent's side of the app, using tracking
 * responses that arrive as JSON text in onUserTrackingDataReady. Each response is parsed with Gson
 * into RouteTrack, and only the first data entry and its first route tracking are read. A record
 * is drawn only when its id matches currentId; records for other ids are written to the database
 * in the background. The tracking status picks either the on-trip path (status 1) or the off-trip
 * path (status 2). Each path resizes the layouts, updates panels in the host activity, clears and
 * redraws routes through MapDrawTask, and stores return-back keys. loadData must run first so that
 * currentId is set before responses are compared against it.
 */
package com.oblevan.app.fragment

import android.app.Activity
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.oblevan.app.R
import com.oblevan.app.activity.ParentMainActivity
import com.oblevan.app.model.InfoWindow
import com.oblevan.app.model.Location
import com.oblevan.app.model.Markers
import com.oblevan.app.model.Notifications
import com.oblevan.app.model.RouteTrack
import com.oblevan.app.model.Type
import com.oblevan.app.model.helper.Constants.TAG
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DataHelper.toDip
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.app.service.FirebaseConfig

/**
 * Builds on the shared map fragment and uses its inherited state (routeId, currentState,
 * isChanged, refRouteId and the route lists). Both context and activity are cast to
 * ParentMainActivity throughout, so hosting this fragment in any other activity fails at the first
 * cast.
 */
class ParentMapViewFragment : BaseMapFragment(), OnMapReadyCallback {
    /**
     * Boarding-point marker placed by setBoardingIcon. The reference is kept so that the old
     * marker can be removed before a new one is added, and so that removeAllMarkers can drop it.
     */
    private var boardingMarker: Marker? = null

    /**
     * At most one slider marker exists at a time, because moveSlider removes the previous one
     * before adding a new one.
     */
    var markerDragSlide: Marker? = null
    /**
     * Refreshed from the selected child's school details on each matching response. It is true
     * only when the stored value is exactly "true", and together with hasOnTrip it controls
     * whether switchLayout is visible.
     */
    var show24x7: Boolean = false
    var currentItemType: Type = Type.OFF_TRIP
    /**
     * Defaults to true and stays true when the school details have no flag. When it is false and
     * the status is 2, the map is hidden behind hideMapLayout.
     */
    var showOffTrip: Boolean = true
    /**
     * Copied from the school details on each matching response, so it can become null when the
     * details carry no name.
     */
    var schoolName: String? = ""

    init {
        // Sets the inherited mapType when the fragment is constructed, before any of the methods
        // here run.
        mapType = "parent"
    }

    /**
     * Replaces the slider marker with a new one at the given coordinates. When googleMap is null,
     * no marker is added and markerDragSlide ends up null. A null result from Markers.getMarker
     * makes the !! throw; that error, like any other here, is only logged.
     */
    fun moveSlider(location: Location) {
        try {
            val dLatLng = LatLng(location.lat, location.lon)
            markerDragSlide?.remove()

            markerDragSlide = googleMap?.addMarker(Markers.getMarker("busLive", dLatLng)!!)
        } catch (e: Exception) {
            Log.d(TAG, "Exception on move slider admin")
        }
    }

    /**
     * Removes the marker from the map but keeps the reference. A later moveSlider call removes
     * that same marker again before it adds the new one.
     */
    fun removeSliderMarker() {
        markerDragSlide?.remove()
    }

    /**
     * Clears the previous user message and sets currentId to "routeId_userId" before delegating to
     * the base class. For example, routeId "R7" and userId "42" give "R7_42". Incoming records are
     * matched against this value.
     */
    override fun loadData(
        activity: Activity, userId: String, routeId: String, tripType: Int,
        loadData: Boolean
    ) {
        userMessage = ""
        currentId = "${routeId}_$userId"
        super.loadData(activity, userId, routeId, tripType, loadData)
    }

    override fun onUserTrackingDataReady(response: String, type: String) {
        // Builds the lookup key for the slow-internet message by removing "_userId" from routeId
        // and then appending "_userId_key". For example, routeId "R7_42" with userId "42" gives
        // "R7_42_key". This key is used only in the two failure branches just below.
        val key: Long = DatabaseHelper.getReturnKey(
            routeId.replace("_$userId", "") + "_" + userId + "_key"
        )

        // A missing body or "Request Timeout" gives the message with its last flag false, and any
        // body containing "Service Unavailable" sets that flag true. In both cases the method
        // still falls through to isLoaded and startTimer at the end.
        if (response.isNullOrEmpty() || response == "Request Timeout") {
            (context as ParentMainActivity).setInternetSlowMessage(key, false, false)
        } else if (response.contains("Service Unavailable")) {
            (context as ParentMainActivity).setInternetSlowMessage(key, false, true)
        } else {
            try {
                val gson: Gson = GsonBuilder().create()
                // Malformed JSON throws here, and the outer catch hides the main progress
                // indicator and logs the error.
                val childObject = gson.fromJson(response, RouteTrack::class.java)
                if (childObject != null && childObject.status == "success") {
                    // An empty data or routeTrackings array throws IndexOutOfBounds, which the
                    // outer catch handles.
                    val clientId = childObject.data[0].routeTrackings[0].clientId
                    // The record's id is clientId and userid joined by "_". For example, "R7" and
                    // "42" give "R7_42", which matches the currentId that loadData built for route
                    // R7 and user 42.
                    val vhcId = clientId + "_" + childObject.data[0].userid
                    val isCurrentId = currentId == vhcId
                    if (isCurrentId) routeId = vhcId

                    // A missing return-back key becomes -1 so that it can still be stored and
                    // passed along.
                    val returnBackKey =
                        childObject.data[0].routeTrackings[0].returnBackKey ?: -1L

                    DataHelper.appendLog("Return back key in response - " + childObject.data[0].routeTrackings[0].returnBackKey + " client id - $vhcId")

                    // The status arrives as text. A non-numeric value throws and ends processing
                    // in the outer catch.
                    val state = childObject.data[0].routeTrackings[0].status.toInt()
                    // isChanged drives every full redraw below. It is true whenever the status
                    // differs from the one seen on the previous response.
                    isChanged = state != currentState
                    currentState = state

                    if (!isCurrentId) {
                        // Records for a different id are persisted in the background and never
                        // drawn on the map.
                        addWrongDataToDb(
                            childObject.data[0].routeTrackings[0],
                            vhcId,
                            returnBackKey,
                            vhcId + "_key"
                        )
                        // Resetting to -1 makes the next matching response count as a change, so
                        // the map is rebuilt for it.
                        currentState = -1
                    } else {
                        if (isChanged) {
                            // A status change wipes everything on the map before the
                            // state-specific drawing below runs.
                            googleMap?.clear()
                        }

                        try {
                            val doRefresh = childObject.data[0].routeTrackings[0].doRefresh
                            // A missing doRefresh value makes the !! throw. That exception is
                            // caught just below and only logged, and processing then continues
                            // normally.
                            if (doRefresh!!.toBoolean()) {
                                // When the flag is true, the stored trip data for this id and the
                                // reference route are removed, the fragment is marked loaded, and
                                // the activity is asked to reset and refresh.
                                vanishTripData(vhcId, "_$refRouteId")
                                isLoaded = true
                                (activity as ParentMainActivity).resetValues()
                                (activity as ParentMainActivity).doRefresh()

                                // This early return skips all drawing and also skips startTimer at
                                // the end of the method; isLoaded has already been set just above.
                                return
                            }
                        } catch (e: Exception) {
                            Log.d(
                                TAG,
                                "Exception vanish data start referesh - " + e.toString()
                            )
                        }

                        try {

                            // A missing last contact time becomes 0, and the value is shared
                            // through DataHelper.
                            lastContactTime =
                                childObject.data[0].routeTrackings[0].lastContactTime ?: 0
                            DataHelper.lastContactTime = lastContactTime

                            setBoardingIconVisibility()

                            // hasOnTrip is only taken into account when a user message is present
                            val hasOnTrip =
                                if (childObject.data[0].routeTrackings[0].userMessage == null) false
                                else childObject.data[0].routeTrackings[0].hasOnTrip
                            // Each optional text field below falls back to an empty string, so
                            // later code can test it with isEmpty instead of checking for null.
                            userMessage =
                                if (childObject.data[0].routeTrackings[0].userMessage != null)
                                    childObject.data[0].routeTrackings[0].userMessage
                                else ""
                            val vehicleStatusMsg =
                                if (childObject.data[0].routeTrackings[0].vehicleStatusMsg != null)
                                    childObject.data[0].routeTrackings[0].vehicleStatusMsg
                                else ""
                            val nextTripMessage =
                                if (childObject.data[0].routeTrackings[0].nextTripMessage != null)
                                    childObject.data[0].routeTrackings[0].nextTripMessage
                                else ""
                            etaMessage =
                                if (childObject.data[0].routeTrackings[0].etaMessage != null)
                                    childObject.data[0].routeTrackings[0].etaMessage
                                else ""

                            // Per-child settings come from arrUserMeta at the index stored under
                            // "childPosition". When arrUserMeta is null, this block is skipped and
                            // the previous values of these three fields stay in force.
                            if (DataHelper.arrUserMeta != null) {
                                val childIndex = DataHelper.getDefaultsInt(context, "childPosition")
                                showOffTrip =
                                    if (DataHelper.arrUserMeta?.get(childIndex)?.schoolDetails?.showOffTrip != null)
                                        DataHelper.arrUserMeta?.get(childIndex)?.schoolDetails?.showOffTrip == "true"
                                    else true
                                schoolName = DataHelper.arrUserMeta?.get(childIndex)?.schoolDetails?.name
                                show24x7 =
                                    DataHelper.arrUserMeta?.get(childIndex)?.schoolDetails?.show24x7 == "true"
                            }

                            val trackingNotAvailable = FirebaseConfig.trackingNotAvailable
                            val trackingMessage = FirebaseConfig.trackingMessage
                            // Status 2 with off-trip tracking disabled hides the map, the buttons
                            // and the help button, disables the seek bar, and shows the
                            // remote-config texts. The next-trip line is shown only when its text
                            // is non-empty. Every other case restores the map and controls.
                            if (!showOffTrip && currentState == 2) {
                                (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.hideMapLayout)
                                    .visibility = View.VISIBLE
                                (context as ParentMainActivity).findViewById<TextView>(R.id.tracking_not_available)
                                    .text = trackingNotAvailable
                                (context as ParentMainActivity).findViewById<TextView>(R.id.tracking_message)
                                    .text = trackingMessage
                                (context as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout)
                                    .visibility = View.GONE
                                (context as ParentMainActivity).findViewById<SeekBar>(R.id.seekBarParent)
                                    .isEnabled = false
                                // requireView throws when the fragment has no view. The catch
                                // below then logs the error and skips the rest of this UI block.
                                requireView().findViewById<MapView>(R.id.mapView).visibility = View.GONE
                                if (nextTripMessage.isNotEmpty()) {
                                    (context as ParentMainActivity).findViewById<TextView>(R.id.nextTripMsg)
                                        .visibility = View.VISIBLE
                                    (context as ParentMainActivity).findViewById<TextView>(R.id.nextTripMsg)
                                        .text = nextTripMessage
                                } else {
                                    (context as ParentMainActivity).findViewById<TextView>(R.id.nextTripMsg)
                                        .visibility = View.GONE
                                }
                                DataHelper.showHelpBtn = false
                            } else {
                                (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.hideMapLayout)
                                    .visibility = View.GONE
                                (context as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout)
                                    .visibility = View.VISIBLE
                                (context as ParentMainActivity).findViewById<SeekBar>(R.id.seekBarParent)
                                    .isEnabled = true
                                requireView().findViewById<MapView>(R.id.mapView).visibility = View.VISIBLE
                                DataHelper.showHelpBtn = true
                            }

                            // Both the school's 24x7 flag and hasOnTrip must be true for the
                            // switch layout to be visible.
                            if (show24x7 && hasOnTrip) {
                                (activity as ParentMainActivity).findViewById<RelativeLayout>(R.id.switchLayout)
                                    .visibility = View.VISIBLE
                            } else {
                                (activity as ParentMainActivity).findViewById<RelativeLayout>(R.id.switchLayout)
                                    .visibility = View.GONE
                            }

                            (activity as ParentMainActivity).setVehicleStatusMsg(vehicleStatusMsg, userMessage)
                            (activity as ParentMainActivity).setNotificationCount(
                                if (childObject.data[0].routeTrackings[0].badgeCount != null)
                                    childObject.data[0].routeTrackings[0].badgeCount
                                else 0
                            )
                        } catch (e: Exception) {
                            // A failure anywhere in this block is only logged. The offline banner
                            // and the state-specific drawing below still run.
                            Log.d(
                                TAG,
                                "Exception on set eta message or hide boarding icon ontrip - $e"
                            )
                        }

                        val offLine = childObject.data[0].routeTrackings[0].offline
                        // An offline record with a contact time shows the slow-internet message
                        // with the time from the record. An offline record without a time falls to
                        // the else branch and only hides the no-network banner.
                        if (offLine && childObject.data[0].routeTrackings[0].lastContactTime != null) {
                            (activity as ParentMainActivity).setInternetSlowMessage(
                                childObject.data[0].routeTrackings[0].lastContactTime,
                                true,
                                false
                            )
                        } else {
                            val txtNoNetwork = (activity as ParentMainActivity)
                                .findViewById<RelativeLayout>(R.id.txtNoNetwork)
                            txtNoNetwork.visibility = View.GONE
                        }

                        // Status 1 is handled with the on-trip data: tall layouts, the ETA over
                        // the bus, notifications, reference and driven routes, and the boarding
                        // icon.
                        if (currentState == 1) {
                            adjustLayoutsOnTrip()
                            setEtaOverBus()
                            val onTripData = childObject.data[0].routeTrackings[0].onTripData
                            // tripType and refRouteId are taken from this response. refRouteId is
                            // used with a leading "_" as the storage key for reference tracks.
                            tripType = onTripData.type
                            // A missing flag gives null, and null is treated as false at the check
                            // below.
                            val clearRouteData = onTripData.clearRouteData?.toBoolean()
                            refRouteId = onTripData.refRouteId.toString()

                            // Notifications are forwarded only when the array is non-empty. The
                            // banner text falls back to an empty string when the panel or its
                            // message is empty.
                            if (onTripData.notifications != null && onTripData.notifications.isNotEmpty()) {
                                val message = if (childObject.data[0].routeTrackings[0].bannerPanel != null &&
                                    childObject.data[0].routeTrackings[0].bannerPanel.message != ""
                                ) childObject.data[0].routeTrackings[0].bannerPanel.message
                                else ""
                                (activity as ParentMainActivity).notifications(
                                    onTripData.notifications,
                                    message
                                )
                            }
                            // The ETA list is forwarded with the trip start time and type, and the
                            // ETA panel text falls back to an empty string.
                            if (onTripData.eta != null && onTripData.eta.isNotEmpty()) {
                                val message = if (childObject.data[0].routeTrackings[0].etaPanel != null &&
                                    childObject.data[0].routeTrackings[0].etaPanel.message != ""
                                ) childObject.data[0].routeTrackings[0].etaPanel.message
                                else ""
                                (activity as ParentMainActivity).eta(
                                    onTripData.eta,
                                    onTripData.startTime,
                                    tripType,
                                    message
                                )
                            }
                            // When the server asks for the route data to be cleared, the map and
                            // the stored trip data are wiped. isChanged is then forced to true so
                            // that the rebuild block below runs even without a status change.
                            if (clearRouteData != null && clearRouteData) {
                                clearMap()
                                vanishTripData(vhcId, "_$refRouteId")
                                DataHelper.appendLog("Clear route - returnbackey added to db - $returnBackKey - client id - $vhcId")

                                isChanged = true
                            }

                            // Defaults to true. When user meta exists, it becomes true only for
                            // the exact string "true". A lookup failure is caught before the
                            // assignment, so the value stays true in that case.
                            var showRefRoute = true

                            if (DataHelper.arrUserMeta != null) {
                                try {
                                    val childIndex = DataHelper.getDefaultsInt(context, "childPosition")

                                    showRefRoute =
                                        (DataHelper.arrUserMeta?.get(childIndex)?.schoolDetails?.showRefRoute == "true")
                                } catch (e: Exception) {
                                }
                            }

                            // On a change, stored tracks for this id are deleted using
                            // startingTime, the reference list is reloaded from storage, and
                            // stored on-trip tracks for currentId are appended to the driven list.
                            if (isChanged) {
                                clearMap()
                                DatabaseHelper.deleteTracks(vhcId, startingTime)
                                DataHelper.appendLog("On trip Deleting tracks - clientid - $vhcId")
                                refTripRoutes.clear()
                                if (showRefRoute) {
                                    refTripRoutes.addAll(checkOldTracks("_$refRouteId", Type.REFERENCE))
                                }
                                drivenTripRoutes.addAll(checkOldTracks(currentId, Type.ON_TRIP))
                                DataHelper.appendLog("On trip: CurrentLocation + old tracks - currentid - $currentId")

                                // With no stored reference route, the live locations are drawn and
                                // getReferenceRoutes is asked for the route, with the return-back
                                // key and its key name. Otherwise the stored reference route is
                                // drawn with key -1 and an empty key name.
                                if (refTripRoutes.size == 0 && showRefRoute) {
                                    setDrivenTripLocation(onTripData.locations)
                                    DataHelper.appendLog("On trip Locations - " + onTripData.locations.size + " clientid - " + vhcId)
                                    getReferenceRoutes(refRouteId, returnBackKey, vhcId + "_key")
                                } else if (showRefRoute) {
                                    MapDrawTask(
                                        "_$refRouteId", refTripRoutes, null, vhcId,
                                        Type.REFERENCE, isChanged, false, isCurrentId,
                                        -1L, ""
                                    ).execute()
                                }

                                // Stored driven tracks are drawn with this response's locations
                                // and return-back key.
                                if (drivenTripRoutes.size > 0) {
                                    MapDrawTask(
                                        "", drivenTripRoutes, onTripData.locations, vhcId,
                                        Type.ON_TRIP, isChanged, isChanged, isCurrentId,
                                        returnBackKey, vhcId + "_key"
                                    ).execute()
                                }
                            }

                            // New live locations are drawn unless isRefRouteLoading is set. An
                            // empty list stores only the return-back key, and a null list does
                            // neither.
                            if (!isRefRouteLoading && onTripData.locations != null && onTripData.locations.isNotEmpty()) {
                                MapDrawTask(
                                    "", drivenTripRoutes, onTripData.locations, vhcId,
                                    Type.ON_TRIP, isChanged, isChanged, isCurrentId,
                                    returnBackKey, vhcId + "_key"
                                ).execute()
                            } else if (onTripData.locations != null && onTripData.locations.isEmpty()) {
                                DataHelper.appendLog("On trip - return back key added to db $returnBackKey clientid - $vhcId")
                                DatabaseHelper.addReturnBackKeyToDb(returnBackKey, vhcId + "_key")
                            }

                            // The boarding marker is refreshed on every on-trip response, after
                            // the routes have been queued for drawing.
                            setBoardingIcon(onTripData)


                        } else if (currentState == 2) {
                            // Status 2 is handled with the off-trip data: compact layouts, the
                            // driven off-trip track, and empty notification and ETA lists.
                            adjustLayoutsOffTrip()
                            val offTripData = childObject.data[0].routeTrackings[0].offTripData

                            val clearRouteData = offTripData.clearRouteData?.toBoolean()
                            // A clear request wipes the map and deletes all stored data for this
                            // id.
                            if (clearRouteData != null && clearRouteData ) {
                                clearMap()
                                DatabaseHelper.deleteData(vhcId)
                            }

                            var doRefresh = false
                            // On a change, the on-trip data and the reference route key are
                            // removed, refRouteId is reset, off-trip tracks are cleared using
                            // startingTime, and stored off-trip tracks are appended. doRefresh
                            // then forces a draw even when no new locations arrived.
                            if (isChanged) {
                                clearMap()
                                DataHelper.appendLog("off trip Deleting on trip data from db for clientid -$vhcId")
                                deleteOntripDataFromDb(vhcId, "_" + refRouteId)
                                refRouteId = ""
                                DataHelper.appendLog("off trip clearTracks for clientid -$vhcId")
                                DatabaseHelper.clearTracks(vhcId, Type.OFF_TRIP, startingTime)
                                drivenTripRoutes.addAll(checkOldTracks(vhcId, Type.OFF_TRIP))

                                DataHelper.appendLog("OffTrip: Current Location + Old tracks clientid - $vhcId")
                                doRefresh = true
                            }

                            val trackLocations = offTripData.locations


                            DataHelper.appendLog("off trip Locations - " + trackLocations.size + " - clientid - " + vhcId)

                            // When no locations arrived and nothing changed, only the progress
                            // indicator is hidden. Otherwise the track is drawn, with null in
                            // place of an empty location list.
                            if (trackLocations.isEmpty() && !doRefresh) {
                                if (context != null) {
                                    (context as ParentMainActivity).hideProgressMain()
                                }
                            }
                            else {
                                MapDrawTask(
                                    "", drivenTripRoutes, if (trackLocations.isEmpty()) null else trackLocations,
                                    vhcId, Type.OFF_TRIP, isChanged, doRefresh, isCurrentId,
                                    returnBackKey, vhcId + "_key"
                                ).execute()
                            }

                            // With locations present, the return-back key goes to MapDrawTask.
                            // With none, it is written to the database here.
                            if (trackLocations.isEmpty()) {
                                DataHelper.appendLog("Off trip - ReturnBackKey added to db - " + returnBackKey + " -  track id - " + vhcId)
                                DatabaseHelper.addReturnBackKeyToDb(returnBackKey, vhcId + "_key")
                            }

                            // Off-trip clears the notification and ETA lists, and passes the panel
                            // messages, or empty strings, so that the banners can still show text.
                            val message = if (childObject.data[0].routeTrackings[0].bannerPanel != null &&
                                childObject.data[0].routeTrackings[0].bannerPanel.message != ""
                            ) childObject.data[0].routeTrackings[0].bannerPanel.message
                            else ""
                            (activity as ParentMainActivity)
                                .notifications(emptyArray<Notifications.NotificationsData>(), message)

                            val msg = if (childObject.data[0].routeTrackings[0].etaPanel != null &&
                                childObject.data[0].routeTrackings[0].etaPanel.message != ""
                            ) childObject.data[0].routeTrackings[0].etaPanel.message
                            else ""
                            (activity as ParentMainActivity)
                                .eta(emptyArray<RouteTrack.Eta>(), "", 0, msg)
                        }
                    }
                } else {
                    // Both branches hide the main progress indicator; a status other than
                    // "success" draws nothing.
                    if (childObject.message != null) {
                        (context as ParentMainActivity).hideProgressMain()
                    } else {
                        (context as ParentMainActivity).hideProgressMain()
                    }
                }
            }
            catch (e: Exception) {
                (context as ParentMainActivity).hideProgressMain()
                Log.d(
                    TAG,
                    "Exception on  loading track data- " + e.toString()
                )
            }
        }

        // Every path except the doRefresh early return reaches these lines and restarts the
        // base-class timer.
        isLoaded = true
        startTimer()
    }

    private fun addWrongDataToDb(
        childObject: RouteTrack.RouteTracking,
        clientId: String,
        returnBackKey: Long,
        returnBackKeyName: String
    ) {
        // Runnable form of AsyncTask.execute: the write runs off the main thread, one task at a
        // time with other tasks queued the same way.
        AsyncTask.execute(
            AddWrongDataToDbTask(
                childObject,
                clientId,
                returnBackKey,
                returnBackKeyName
            )
        )
    }


    /**
     * Shows or hides the boarding icon and the playback control from the selected child's
     * showPinBP and showPlayback flags. A missing flag or missing meta counts as false, and any
     * exception is printed and ignored.
     */
    private fun setBoardingIconVisibility() {
        try {
            val childIndex = DataHelper.getDefaultsInt(context, "childPosition")
            val showBP =
                DataHelper.arrUserMeta?.get(childIndex)?.schoolDetails?.showPinBP
            val showPlayback =
                DataHelper.arrUserMeta?.get(childIndex)?.schoolDetails?.showPlayback


            (activity as ParentMainActivity).hideBoardingIcon(showBP ?: false)
            (activity as ParentMainActivity).showPlayback(showPlayback ?: false)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * On-trip layout: a 180 dp map margin and panel height, 250 dp under the buttons, 190 dp under
     * the seek bar, and 90 dp under each of the eight pad and help layouts. Each dp value is
     * truncated to whole pixels, and context!! throws once the fragment is detached.
     */
    private fun adjustLayoutsOnTrip() {
        val iconLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        iconLp.setMargins(
            0, 0, 0,
            DataHelper.toDip(context!!, 180f).toInt()
        )
        val mapView: MapView = requireView().findViewById(R.id.mapView)
        mapView.layoutParams = iconLp

        val slidingPanel =
            (context as ParentMainActivity).findViewById<SlidingUpPanelLayout>(R.id.lytParent)
        slidingPanel.panelHeight = toDip(context!!, 180f).toInt()

        val buttons = (context as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout)
        buttons.setPadding(
            0, 0, 0,
            toDip(context!!, 250f).toInt()
        )


        val seekbarLayout = (context as ParentMainActivity).findViewById<LinearLayout>(R.id.seekbarLayout)
        seekbarLayout.setPadding(
            0, 0, 0,
            toDip(context!!, 190f).toInt()
        )

        var childLayout =
            (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.child_layoutPad)

        childLayout.setPadding(
            0, 0, 0,
            toDip(context!!, 90f).toInt()
        )

        var vehicleLayout =
            (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.vehicle_layoutPad)

        vehicleLayout.setPadding(
            0, 0, 0,
            toDip(context!!, 90f).toInt()
        )


        var currentLocLayout =
            (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.currentLocLayoutPad)

        currentLocLayout.setPadding(
            0, 0, 0,
            toDip(context!!, 90f).toInt()
        )


        val notificationLayout =
            (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.notificationLayoutPad)

        notificationLayout.setPadding(
            0, 0, 0,
            toDip(context!!, 90f).toInt()
        )

        childLayout =
            (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.child_layoutHelp)

        childLayout.setPadding(
            0, 0, 0,
            toDip(context!!, 90f).toInt()
        )

        vehicleLayout =
            (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.vehicle_layoutHelp)

        vehicleLayout.setPadding(
            0, 0, 0,
            toDip(context!!, 90f).toInt()
        )


        currentLocLayout =
            (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.currentLocLayoutHelp)

        currentLocLayout.setPadding(
            0, 0, 0,
            toDip(context!!, 90f).toInt()
        )


        val notificationHelpLayout =
            (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.notificationLayoutHelp)

        notificationHelpLayout.setPadding(
            0, 0, 0,
            toDip(context!!, 90f).toInt()
        )
    }


    /**
     * Off-trip layout: a 90 dp map margin and panel height, 100 dp under the seek bar and 160 dp
     * under the buttons, with the same eight pad and help layouts reset to zero. Together with
     * adjustLayoutsOnTrip, this covers every view the two modes change.
     */
    private fun adjustLayoutsOffTrip() {

        val iconLp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        iconLp.setMargins(0, 0, 0, toDip(context!!, 90f).toInt())
        val mapView: MapView = requireView().findViewById(R.id.mapView)
        mapView.layoutParams = iconLp

        val slidingPanel =
            (context as ParentMainActivity).findViewById<SlidingUpPanelLayout>(R.id.lytParent)
        slidingPanel.panelHeight = toDip(context!!, 90f).toInt()


        val seekbarLayout = (context as ParentMainActivity).findViewById<LinearLayout>(R.id.seekbarLayout)
        seekbarLayout.setPadding(
            0, 0, 0,
            toDip(context!!, 100f).toInt()
        )

        var buttons = (context as ParentMainActivity).findViewById<LinearLayout>(R.id.buttonsLayout)
        buttons.setPadding(0, 0, 0, toDip(context!!, 160f).toInt())

        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.child_layoutPad).setPadding(
            0,
            0,
            0,
            0
        )
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.vehicle_layoutPad).setPadding(
            0,
            0,
            0,
            0
        )
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.currentLocLayoutPad)
            .setPadding(0, 0, 0, 0)
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.notificationLayoutPad)
            .setPadding(0, 0, 0, 0)

        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.child_layoutHelp)
            .setPadding(0, 0, 0, 0)
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.vehicle_layoutHelp)
            .setPadding(0, 0, 0, 0)
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.currentLocLayoutHelp)
            .setPadding(0, 0, 0, 0)
        (context as ParentMainActivity).findViewById<RelativeLayout>(R.id.notificationLayoutHelp)
            .setPadding(0, 0, 0, 0)
    }

    /**
     * The angle step always runs first. With a non-empty ETA, the shared InfoWindow object gets
     * the text, is attached as the end marker's tag, and its window is shown; an empty ETA hides
     * the window. With no end marker, nothing else happens.
     */
    private fun setEtaOverBus() {
        setEtaOverBusAngle()
        if (etaMessage.length != 0) {
            InfoWindow.eta = etaMessage
            InfoWindow.etaTxt = "ETA"
            drivenTripMarkerEnd?.tag = InfoWindow
            drivenTripMarkerEnd?.showInfoWindow()
        } else if (etaMessage.isEmpty()) {
            drivenTripMarkerEnd?.hideInfoWindow()
        }

    }


    /**
     * Places the boarding marker only when the child's showBP flag is true and the boarding point
     * has a location, replacing any earlier marker. A missing boardingPoint throws, and the
     * exception is printed and ignored.
     */
    private fun setBoardingIcon(onTripData: RouteTrack.OnTripData) {
        try {
            val childIndex = DataHelper.getDefaultsInt(context, "childPosition")
            val showBP =
                DataHelper.arrUserMeta?.get(childIndex)?.schoolDetails?.showBP

            val myLocation = onTripData.boardingPoint.loc

            if (showBP != null && showBP && myLocation != null) {
                val latLng = LatLng(myLocation.lat, myLocation.lon)

                boardingMarker?.remove()

                boardingMarker = googleMap?.addMarker(Markers.getMarker("homeColor", latLng)!!)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Extends the base removal so that the boarding marker is dropped and its reference cleared.
     * The slider marker is not touched here; removeSliderMarker handles it.
     */
    override fun removeAllMarkers(){
        super.removeAllMarkers()
        if (boardingMarker != null) {
            boardingMarker?.remove()
            boardingMarker = null
        }

    }

}
