/*
 * Shows one route's bus for one user on a Google map: the driven track as an accent-coloured line
 * with a start marker and a turning bus marker, an optional grey reference route with its stop
 * markers, and an ETA info window above the bus. loadData resets the state, draws points stored in
 * DatabaseHelper since today's midnight, then asks the server through getMapData, whose answer
 * goes to the subclass's onUserTrackingDataReady; startTimer queues the next poll. MapDrawTask
 * stores new points off the main thread, merges them into the shared lists on the main thread,
 * draws them, and hides the host activity's progress. A load asked for before the map exists waits
 * in pendingLoad until onMapReady.
 */
package com.oblevan.app.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.oblevan.app.R
import com.oblevan.app.activity.AdminMapActivity
import com.oblevan.app.activity.ParentMainActivity
import com.oblevan.app.model.InfoWindow
import com.oblevan.app.model.Location
import com.oblevan.app.model.Markers
import com.oblevan.app.model.Type
import com.oblevan.app.model.helper.Constants.TAG
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.app.model.helper.LatLngInterpolator
import com.oblevan.app.model.helper.RequestManager
import com.oblevan.app.service.FirebaseConfig
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject

abstract class BaseMapFragment : Fragment(), OnMapReadyCallback {
    private var mapView: MapView? = null
    var googleMap: GoogleMap? = null
    var mapReady = false
    var mapType = ""
    var userId = ""
    var routeId = ""
    /**
     * Built by loadData as "routeId_userId" (routeId "r", userId "u" gives "r_u"); the key under
     * which this route's driven points are stored and read back.
     */
    var currentId = ""
    var refRouteId = ""
    var tripType = -1
    /**
     * Reset to -1 by loadData and vanishTripData; other values come from code outside this class.
     */
    var currentState = -1
    var isChanged = false
    var userMessage = ""
    var etaMessage = ""
    var lastContactTime: Long = 0
    /**
     * Local midnight of the day loadData last ran; ON_TRIP and OFF_TRIP points older than this are
     * not read back from the database.
     */
    var startingTime: Long = startOfToday()
    /**
     * Driven points in time order without repeats; MapDrawTask merges into it and clearMap empties
     * it, both on the main thread.
     */
    var drivenTripRoutes = ArrayList<Location>()
    var refTripRoutes = ArrayList<Location>()
    var historyRoutes = ArrayList<Location>()
    @JvmField
    var drivenTripLocation: Array<Location>? = null
    /**
     * Options of the driven line last drawn; zoomToFullRoute takes its points, so null means no
     * driven track to fit.
     */
    var lineOptionsOld: PolylineOptions? = null
    var drivenTripMarkerEnd: Marker? = null
    var isRefRouteLoading = false
    var appInFg = true

    /** The last tracking answer was handled (no request in flight). */
    @JvmField
    var loaded = true
    var isLoaded: Boolean
        get() = loaded
        set(value) {
            loaded = value
        }

    private var drivenTripMarkerStart: Marker? = null
    private var drivenPolyline: Polyline? = null
    private var refPolyline: Polyline? = null
    private val boardingMarkers = ArrayList<Marker>()
    private var initialLocation: Location? = null
    private var zoomLevelChanged = false
    private var pendingLoad = false
    /**
     * These three are saved by getReferenceRoutes because the answer callback receives only the
     * response text; referenceRouteResponse reads them back.
     */
    private var refLoadingId = ""
    private var refReturnBackKey = -1L
    private var refKeyName = ""
    /**
     * Main-looper handler: the poll timer and MapDrawTask's list merge both run on the UI thread
     * through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs one poll only while in the foreground with a ready map; it never requeues itself, so
     * the next poll needs another startTimer.
     */
    private val timer = Runnable { if (appInFg && mapReady) getMapData(userId, routeId) }

    /**
     * getMapData names this method by the string "onUserTrackingDataReady" when it calls
     * RequestManager.userTracking, so the name and that string must change together.
     */
    abstract fun onUserTrackingDataReady(response: String, type: String)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_base_map, container, false)
        mapView = view.findViewById(R.id.mapView)
        // MapView must get onCreate with the saved state before getMapAsync; the lifecycle
        // overrides at the end forward the remaining calls.
        mapView?.onCreate(savedInstanceState)
        mapView?.getMapAsync(this)
        return view
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        mapReady = true
        try {
            // Styling, the info window adapter and the first draw share one try, so a failure in
            // any of them is logged and the pending load below still runs.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(requireContext(), R.raw.neotrack_map))
            map.uiSettings.isRotateGesturesEnabled = false
            map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                override fun getInfoWindow(marker: Marker): View? = null

                override fun getInfoContents(marker: Marker): View? {
                    // Only a marker tagged with the InfoWindow object gets the two-line ETA text;
                    // any other marker returns null and gets the map's default contents.
                    if (marker.tag != InfoWindow) return null
                    val text = TextView(requireContext())
                    text.gravity = Gravity.CENTER
                    text.text = "${InfoWindow.etaTxt}\n${InfoWindow.eta}"
                    return text
                }
            })
            // Points loaded before the map existed could not be drawn then, since drawDriven
            // returns without a map, so they are drawn here; with none, the bus goes to the
            // initial location.
            if (drivenTripRoutes.isNotEmpty()) drawDriven(drivenTripRoutes, Type.OFF_TRIP, true) else showInitialLocation()
        } catch (e: Exception) {
            Log.d(TAG, "Exception on map ready - $e")
        }
        if (pendingLoad) {
            pendingLoad = false
            getMapData(userId, routeId)
        }
    }

    /**
     * Order matters: the queued poll is cancelled and ids and state reset before clearMap, so
     * stored points and the fresh answer both belong to the new route and user. Today's ON_TRIP
     * points win; OFF_TRIP points are read only when there are none.
     */
    open fun loadData(activity: Activity, userId: String, routeId: String, tripType: Int, loadData: Boolean) {
        handler.removeCallbacks(timer)
        this.userId = userId
        this.routeId = routeId
        this.tripType = tripType
        currentId = "${routeId}_$userId"
        currentState = -1
        refRouteId = ""
        startingTime = startOfToday()
        clearMap()
        var type = Type.ON_TRIP
        var old = checkOldTracks(currentId, type)
        if (old.isEmpty()) {
            type = Type.OFF_TRIP
            old = checkOldTracks(currentId, type)
        }
        if (old.isNotEmpty()) {
            drivenTripRoutes.addAll(old)
            // newLocations is null, so the task writes nothing to the database and only draws the
            // points just added, as a fresh draw.
            MapDrawTask("", drivenTripRoutes, null, currentId, type, false, true, true, -1L, "").execute()
        }
        // Only one of these holds: without a map the request is left to onMapReady, with one it is
        // sent now.
        pendingLoad = loadData && !mapReady
        if (loadData && mapReady) getMapData(userId, routeId)
    }

    /**
     * Sends only while in the foreground, with a map, an attached context and a connection;
     * otherwise nothing happens and loaded keeps its value. vehicleId strips the "_userId" suffix:
     * routeId "r_u" with userId "u" gives "r", and the return-back key is read under "r_u_key".
     */
    open fun getMapData(userId: String, routeId: String) {
        try {
            val ctx = context
            if (appInFg && mapReady && ctx != null && DataHelper.checkInternetConnection(ctx)) {
                val body = JSONObject()
                body.put("timeZone", TimeZone.getDefault().id)
                body.put("deviceId", FirebaseInstanceId.getInstance().token ?: "")
                body.put("vehicleId", routeId.replace("_$userId", ""))
                body.put("userid", userId)
                body.put("offTrip", DataHelper.offTrip)
                body.put("appType", "2")
                val returnBackKey = DatabaseHelper.getReturnKey(routeId.replace("_$userId", "") + "_" + userId + "_key")
                // Only a positive key is sent; vanishTripData stores -1 so it is left out
                // afterwards.
                if (returnBackKey > 0) body.put("returnBackKey", returnBackKey)
                // Stays false until the answer is handled, so appComesForeground does not start a
                // second request while this one is in flight.
                loaded = false
                RequestManager.userTracking(this, "onUserTrackingDataReady", body.toString(), DataHelper.getDefaults(ctx, "authToken"))
            }
        } catch (e: Exception) {
            Log.d(TAG, "Exception on getMapData - $e")
        }
    }

    /** Polls again after the remote-config trigger time. */
    fun startTimer() {
        // Removing first keeps at most one poll queued however often this is called.
        handler.removeCallbacks(timer)
        if (appInFg && mapReady) handler.postDelayed(timer, FirebaseConfig.triggerTime)
    }

    /**
     * Going to the background cancels the queued poll; coming back polls at once, but only when no
     * request is in flight and a user has been loaded.
     */
    fun appComesForeground(inFg: Boolean) {
        appInFg = inFg
        handler.removeCallbacks(timer)
        if (inFg && loaded && userId.isNotEmpty()) getMapData(userId, routeId)
    }

    /**
     * Reference points are read from time 0, so a stored route is reused on any day; driven points
     * only from startingTime.
     */
    fun checkOldTracks(id: String, type: Type): ArrayList<Location> =
        DatabaseHelper.getTracks(id, type, if (type == Type.REFERENCE) 0L else startingTime)

    fun setDrivenTripLocation(locations: Array<Location>?) {
        drivenTripLocation = locations
    }

    /** Forgets the trip (points, reference route, return-back key) so the next answer starts afresh. */
    fun vanishTripData(id: String, refKey: String) {
        // Removes the driven points, the reference points under refKey and the "_"-prefixed key
        // under which stops are stored, then sets the return-back key to -1 and queues the next
        // poll.
        DatabaseHelper.deleteData(id)
        DatabaseHelper.deleteData(refKey)
        DatabaseHelper.deleteData("_$refKey")
        DatabaseHelper.addReturnBackKeyToDb(-1L, id + "_key")
        clearMap()
        currentState = -1
        startTimer()
    }

    /**
     * Unlike vanishTripData, OFF_TRIP points and the return-back key are kept and no poll is
     * queued.
     */
    fun deleteOntripDataFromDb(id: String, refKey: String) {
        DatabaseHelper.clearTracks(id, Type.ON_TRIP, Long.MAX_VALUE)
        DatabaseHelper.deleteData(refKey)
        DatabaseHelper.deleteData("_$refKey")
        clearMap()
    }

    fun clearMap() {
        // googleMap.clear removes every shape, but the marker references must still be nulled in
        // removeAllMarkers so later draws create new markers instead of using removed ones.
        googleMap?.clear()
        removeAllMarkers()
        drivenPolyline?.remove()
        refPolyline?.remove()
        lineOptionsOld = null
        drivenTripRoutes.clear()
        refTripRoutes.clear()
    }

    open fun removeAllMarkers() {
        drivenTripMarkerStart?.remove()
        drivenTripMarkerStart = null
        drivenTripMarkerEnd?.remove()
        drivenTripMarkerEnd = null
        for (marker in boardingMarkers) marker.remove()
        boardingMarkers.clear()
    }

    fun setInitialLocation(location: Location?) {
        initialLocation = location
        showInitialLocation()
    }

    /**
     * Needs both a location and a map, and does nothing once a bus marker exists, so a drawn
     * track's bus is never replaced by the initial location.
     */
    private fun showInitialLocation() {
        val l = initialLocation ?: return
        val map = googleMap ?: return
        if (drivenTripMarkerEnd != null) return
        drivenTripMarkerEnd = map.addMarker(Markers.getMarker("bus", LatLng(l.lat, l.lon))!!)
        drivenTripMarkerEnd?.rotation = l.co.toFloat()
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(l.lat, l.lon), 15f))
    }

    fun goToMyLocation() {
        val position = drivenTripMarkerEnd?.position ?: return
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16f))
    }

    fun zoomToFullRoute() {
        // Fits the driven line plus the reference route with 100 px padding; returns on no points
        // because LatLngBounds.Builder.build throws when nothing was included.
        val points = ArrayList<LatLng>(lineOptionsOld?.points ?: emptyList())
        for (l in refTripRoutes) points.add(LatLng(l.lat, l.lon))
        if (points.isEmpty()) return
        val builder = LatLngBounds.Builder()
        for (p in points) builder.include(p)
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
    }

    fun setZoomLevelChanged(changed: Boolean) {
        // True keeps the user's camera on later fresh draws; drawDriven sets it after its first
        // fit, and HISTORY draws fit anyway.
        zoomLevelChanged = changed
    }

    /** Keeps the ETA window above the bus whatever way the (flat) bus icon is turned. */
    fun setEtaOverBusAngle() {
        val marker = drivenTripMarkerEnd ?: return
        // The anchor is in icon fractions, so the top of the turned icon is found by trigonometry:
        // 0° gives (0.5, 0) top centre, 90° gives (0, 0.5) the left edge, which faces up after a
        // clockwise turn, and 180° gives (0.5, 1).
        val angle = Math.toRadians(marker.rotation.toDouble())
        marker.setInfoWindowAnchor((0.5 - 0.5 * Math.sin(angle)).toFloat(), (0.5 - 0.5 * Math.cos(angle)).toFloat())
    }

    fun getReferenceRoutes(refRouteId: String, returnBackKey: Long, keyName: String) {
        // True until referenceRouteResponse has handled the answer, failed or not.
        isRefRouteLoading = true
        refLoadingId = refRouteId
        refReturnBackKey = returnBackKey
        refKeyName = keyName
        val body = JSONObject()
        body.put("refRouteId", refRouteId)
        RequestManager.routeReference(this, "referenceRouteResponse", body.toString(), DataHelper.getDefaults(context, "authToken"))
    }

    /** route/reference answer: data.refRouteDetails (the route's points) and data.stops (its boarding points). */
    fun referenceRouteResponse(response: String, type: String) {
        try {
            val data = JSONObject(response).getJSONObject("data")
            val gson = Gson()
            val stops = gson.fromJson(data.optJSONArray("stops")?.toString() ?: "[]", Array<Location>::class.java)
            DatabaseHelper.addLocationDataToDb(stops, "__$refLoadingId", Type.REFERENCE, -1L, "")
            val points = gson.fromJson(data.getJSONArray("refRouteDetails").toString(), Array<Location>::class.java)
            refTripRoutes.clear()
            MapDrawTask("_$refLoadingId", refTripRoutes, points, routeId, Type.REFERENCE, true, false, true, -1L, "").execute()
        } catch (e: Exception) {
            Log.d(TAG, "Exception on reference route - $e")
        }
        isRefRouteLoading = false
        // Drawn as a fresh ON_TRIP draw with the return-back key saved by getReferenceRoutes,
        // whether or not the reference parsed.
        MapDrawTask("", drivenTripRoutes, drivenTripLocation, routeId, Type.ON_TRIP, true, true, true, refReturnBackKey, refKeyName).execute()
        drivenTripLocation = null
    }

    /** Shows the boarding points stored under key (REFERENCE). */
    fun getBoardingMarkers(key: String) {
        val map = googleMap ?: return
        // Old stop markers are removed first so repeated calls do not stack markers.
        for (marker in boardingMarkers) marker.remove()
        boardingMarkers.clear()
        for (l in DatabaseHelper.getTracks(key, Type.REFERENCE, 0)) {
            map.addMarker(Markers.getMarker("busStop", LatLng(l.lat, l.lon))!!)?.let { boardingMarkers.add(it) }
        }
    }

    private fun drawReference(refKey: String) {
        val map = googleMap ?: return
        refPolyline?.remove()
        refPolyline = map.addPolyline(
            PolylineOptions().addAll(refTripRoutes.map { LatLng(it.lat, it.lon) })
                .color(ContextCompat.getColor(requireContext(), R.color.bgColorGrey3)).width(10f)
        )
        getBoardingMarkers("_$refKey")
    }

    /**
     * Needs a map and at least one point; the line is replaced on every call. A fresh draw, or one
     * with no bus yet, recreates the start and bus markers and fits the route only the first time
     * or for HISTORY; otherwise the existing bus glides to the last point.
     */
    private fun drawDriven(routes: ArrayList<Location>, type: Type, fresh: Boolean) {
        val map = googleMap ?: return
        if (routes.isEmpty()) return
        val first = routes[0]
        val last = routes[routes.size - 1]
        val end = LatLng(last.lat, last.lon)
        drivenPolyline?.remove()
        lineOptionsOld = PolylineOptions().addAll(routes.map { LatLng(it.lat, it.lon) })
            .color(ContextCompat.getColor(requireContext(), R.color.colorAccent)).width(10f)
        drivenPolyline = map.addPolyline(lineOptionsOld!!)
        val bus = drivenTripMarkerEnd
        if (fresh || bus == null) {
            drivenTripMarkerStart?.remove()
            bus?.remove()
            drivenTripMarkerStart = map.addMarker(Markers.getMarker("parking", LatLng(first.lat, first.lon))!!)
            drivenTripMarkerEnd = map.addMarker(Markers.getMarker("bus", end)!!)
            drivenTripMarkerEnd?.rotation = last.co.toFloat()
            if (!zoomLevelChanged || type == Type.HISTORY) {
                zoomToFullRoute()
                zoomLevelChanged = true
            }
        } else {
            animateMarker(bus, end, last.co)
        }
        // A new marker carries no tag, so after a fresh draw the ETA window returns only while
        // this is an ON_TRIP draw with an ETA message.
        if (type == Type.ON_TRIP && etaMessage.isNotEmpty()) drivenTripMarkerEnd?.tag = InfoWindow
        if (drivenTripMarkerEnd?.tag == InfoWindow) {
            setEtaOverBusAngle()
            drivenTripMarkerEnd?.showInfoWindow()
        }
    }

    private fun animateMarker(marker: Marker, to: LatLng, bearing: Int) {
        // Rotation jumps at once; the position then moves from where the marker is to the target
        // over 2000 ms along LinearFixed through MarkerAnimationListener.
        marker.rotation = bearing.toFloat()
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = 2000
        animator.addUpdateListener(
            MarkerAnimationListener(LatLngInterpolator.LinearFixed(), marker.position, to, marker, bearing)
        )
        animator.start()
    }

    private fun getMaxSpeedData(routes: ArrayList<Location>) {
        // Runs MaxSpeedDataTask as a plain Runnable on AsyncTask's default executor, not on the
        // main thread.
        AsyncTask.execute(MaxSpeedDataTask(this, routes))
    }

    /**
     * Local midnight in the device's time zone: at 14:30 this returns today's 00:00:00.000.
     */
    private fun startOfToday(): Long {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    /**
     * Stores newLocations (REFERENCE under refKey, the others under clientId with the return-back key), adds them to
     * routes in time order without repeats, then draws routes by type. redraw / isChanged draw afresh.
     */
    inner class MapDrawTask(
        private val refKey: String,
        private val routes: ArrayList<Location>,
        private val newLocations: Array<Location>?,
        private val clientId: String,
        private val type: Type,
        private val isChanged: Boolean,
        private val redraw: Boolean,
        private val isCurrentId: Boolean,
        private val returnBackKey: Long,
        private val returnBackKeyName: String
    ) : AsyncTask<Void, Void, Boolean>() {

        override fun doInBackground(vararg params: Void?): Boolean {
            // HISTORY points are merged but never stored. The merge keys points by (ti, lat, lon),
            // which also drops repeats inside newLocations: routes [(5,1,1)] with new
            // [(5,1,1),(3,2,2),(3,2,2)] gains one (3,2,2) and sorts to [(3,2,2),(5,1,1)].
            if (newLocations != null) {
                if (type != Type.HISTORY) {
                    val id = if (type == Type.REFERENCE) refKey else clientId
                    DatabaseHelper.addLocationDataToDb(newLocations, id, type, returnBackKey, returnBackKeyName)
                }
                handler.post {  // the fragment's lists are used on the main thread; this runs there before onPostExecute
                    val known = routes.mapTo(HashSet()) { Triple(it.ti, it.lat, it.lon) }
                    newLocations.filterTo(routes) { known.add(Triple(it.ti, it.lat, it.lon)) }
                    routes.sortBy { it.ti }
                }
            }
            return true
        }

        override fun onPostExecute(result: Boolean?) {
            try {
                // When isCurrentId is false nothing is drawn, but the loading views below are
                // still hidden.
                if (isCurrentId) {
                    if (type == Type.REFERENCE) drawReference(refKey)
                    else drawDriven(routes, type, redraw || isChanged || type == Type.HISTORY)
                }
            } catch (e: Exception) {
                Log.d(TAG, "Exception on map draw - $e")
            }
            try {
                // In its own try, so progress is hidden and the seek bar set up even when the draw
                // failed.
                view?.findViewById<TextView>(R.id.txtLoading)?.visibility = View.GONE
                val act = activity
                if (act is ParentMainActivity) {
                    act.hideProgressMain()
                    act.setUpSeekbar()
                } else if (act is AdminMapActivity) {
                    act.hideProgress()
                    act.setUpSeekBar()
                    // Max speed is worked out only on the admin map and never for reference
                    // points.
                    if (type != Type.REFERENCE) getMaxSpeedData(routes)
                }
            } catch (e: Exception) {
                Log.d(TAG, "Exception after map draw - $e")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // MapView needs each lifecycle call forwarded by its host; these overrides pass them on
        // after the fragment's own.
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The queued poll is removed so no request starts after the fragment is destroyed.
        handler.removeCallbacks(timer)
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }
}
