/*
 * Shows a route on a Google map and lets the user drag a boarding pin along it, then saves the
 * chosen point. onCreateView creates the MapView and requests the map. onMapReady styles the map
 * and wires the camera listeners and the morning/evening/OK controls of the host
 * PinBoardingPointActivity. OK calls getRouteData, which passes this fragment and the callback
 * name "onUserTrackingDataReady" to RequestManager. That callback draws the route, the end markers
 * and the pin. Camera moves carry the pin with them, camera idle snaps it to the nearest route
 * point, and saveLocation posts that point.
 */
package com.oblevan.app.fragment

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.PolyUtil
import com.oblevan.app.R
import com.oblevan.app.activity.PinBoardingPointActivity
import com.oblevan.app.model.Markers
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DecodeAddressTask
import com.oblevan.app.model.helper.RequestManager

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class PinBoardingViewFragment : Fragment(), OnMapReadyCallback {

    private var mapView: MapView? = null
    /**
     * Routes built from responses, each a list of points whose "lat"/"lng" entries are strings;
     * each successful response adds the shared path list once.
     */
    private val routes = ArrayList<ArrayList<HashMap<String, String>>>()
    private var path = ArrayList<HashMap<String, String>>()
    /**
     * Draggable boarding pin; it stays null until a route response places it, and both camera
     * listeners do nothing while it is null.
     */
    private var userMarker: Marker? = null
    private var googleMap: GoogleMap? = null
    /**
     * LatLngs of the most recently drawn route, used as the polyline checked by the camera-idle
     * snap test.
     */
    private var points = ArrayList<LatLng>()
    /**
     * Camera position at the previous move event, used to compute how far the pin must shift.
     */
    private var lastPosition: CameraPosition? = null
    /**
     * Every route point as a Location, searched linearly by getClosestLocation; it grows with each
     * loaded route.
     */
    private val  arrLocations= ArrayList<Location>()
    private val locations = ArrayList<com.oblevan.app.model.Location>()
    /**
     * Set by setMarkerPosition whenever the camera position changes and cleared on the next idle,
     * so the idle handler evaluates the pin once per camera movement.
     */
    private var moveCamera: Boolean = true
    /**
     * Point that will be saved; set to a route point when the route loads and replaced by each
     * snap.
     */
    private lateinit var lastUserLocation: Location
    /**
     * False while a route request is pending and true after a successful response; saveLocation
     * does nothing while it is false.
     */
    private var dataLoaded = false
    /**
     * Chosen route period: 0 none, 1 morning, 2 evening; sent as "type" in both requests.
     */
    var routeTime=0
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // MapView keeps its own state, so it must receive the bundle the fragment saves.
        if (mapView != null) {
            mapView!!.onSaveInstanceState(outState)
        }
    }
    /**
     * The route buffers are cleared so a recreated view starts without points; MapView.onCreate
     * must run before getMapAsync, and any failure is swallowed, returning the view without a map.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):View? {
        val view = inflater.inflate(R.layout.fragment_map, container, false)
        try {
            routes.clear()
            path.clear()
            mapView = view.findViewById(R.id.map)
            mapView?.onCreate(savedInstanceState)
            mapView?.getMapAsync(this)
        } catch (e: Exception) {
        }
        return view
    }

    /**
     * Styling and listeners are attached only after the map exists, because setMapListeners
     * dereferences googleMap with !!.
     */
    override fun onMapReady(map: GoogleMap) {
        try {
            this.googleMap = map
            if (mapView == null) {
                Toast.makeText(context, "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                    .show()
            } else {
                setMapStyle()
                setMapListeners()
            }
        }catch(e:Exception){
            e.printStackTrace()
        }
    }
    /**
     * All controls are looked up through the context cast to PinBoardingPointActivity; if the cast
     * or a lookup fails, the exception is printed and the remaining listeners are not set.
     */
    private fun setMapListeners() {
        try {
            googleMap!!.uiSettings.isZoomGesturesEnabled = true
            googleMap!!.uiSettings.isMyLocationButtonEnabled = true
            googleMap!!.uiSettings.isRotateGesturesEnabled = false

            googleMap!!.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
                override fun onCameraIdle() {
                    // Runs when the camera comes to rest after a movement and a pin exists.
                    if (moveCamera && userMarker != null) {
                        moveCamera = false
                        val markerPosition = userMarker!!.position
                        // Geodesic test with a 500 m tolerance: a pin 300 m from the route line
                        // counts as on the line and is snapped; a pin 800 m away sends the camera
                        // back to lastUserLocation, and the pin travels back with the camera
                        // through the move listener.
                        val onLine: Boolean = PolyUtil.isLocationOnPath(
                            markerPosition,
                            points,
                            true,
                            500.0
                        )
                        if (!(onLine)) {
                            googleMap?.animateCamera(
                                CameraUpdateFactory.newLatLng(
                                    LatLng(
                                        lastUserLocation.latitude, lastUserLocation.longitude
                                    )
                                )
                            )

                        } else {
                            setUserLocationToNearbyStop()
                        }

                    }
                }
            })
            googleMap!!.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {

                // Each camera step shifts the pin by the same amount, so the pin keeps its place
                // on screen while the map pans under it.
                override fun onCameraMove() {
                    val position = googleMap!!.cameraPosition
                    setMarkerPosition(position)
                }
            })
            (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.morning).setOnClickListener {
                routeTime=1
                (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.evening).setImageDrawable(context!!.resources.getDrawable(R.drawable.evening))
                (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.morning).setImageDrawable(context!!.resources.getDrawable(R.drawable.morning_color))
            }
            (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.evening).setOnClickListener {
                routeTime=2
                (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.morning).setImageDrawable(context!!.resources.getDrawable(R.drawable.morning))
                (context as PinBoardingPointActivity).findViewById<ImageView>(R.id.evening).setImageDrawable(context!!.resources.getDrawable(R.drawable.evening_color))

            }
            (context as PinBoardingPointActivity).findViewById<Button>(R.id.ok).setOnClickListener {
                // A route period must be chosen first; otherwise the selection panel stays
                // visible.
                if(routeTime!=0){
                    getRouteData()
                    (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.routeSelectionLayout).visibility=View.GONE
                }
                else{
                    Toast.makeText(context,"Please select a route!", Toast.LENGTH_SHORT).show()
                    (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.routeSelectionLayout).visibility=View.VISIBLE
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    private fun setMapStyle() {
        // Loads the map style from a raw JSON resource; context!! throws if the fragment is
        // detached.
        val styles= MapStyleOptions.loadRawResourceStyle(context!!,R.raw.neotrack_map)
        googleMap?.setMapStyle(styles)
        googleMap?.uiSettings!!.isScrollGesturesEnabled = true

    }

    /**
     * Builds the request from the selected child's user id, app type "2" and routeTime, then shows
     * the lytBoarding overlay, which the callback hides.
     */
    private fun getRouteData(){
        val body = JSONObject()
        // The stored "childPosition" indexes DataHelper.arrUserMeta, so it must be in range for
        // that list.
        val position = DataHelper.getDefaultsInt(context,"childPosition")
        val userMeta = DataHelper.arrUserMeta!![position].userProfile
        val userId = userMeta.userid
        body.put("userid", userId)
        body.put("appType", "2")
        body.put("type", routeTime)
        val authToken = DataHelper.getDefaults(
            context,
            "authToken"
        )
        (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.VISIBLE
        // Blocks saveLocation until the new route arrives.
        dataLoaded = false
        RequestManager.getPbpRoute(
            this@PinBoardingViewFragment,
            "onUserTrackingDataReady",
            body.toString(),
            authToken
        )
    }
    /**
     * Snaps the boarding choice to the route point nearest the pin, recentres the camera on it and
     * starts DecodeAddressTask for that point.
     */
    private fun setUserLocationToNearbyStop() {
        try {
            var userLocation = Location("")
            userLocation.latitude = userMarker!!.position.latitude
            userLocation.longitude = userMarker!!.position.longitude
            // Throws on an empty route list; the surrounding catch only prints the error.
            var closest = getClosestLocation(userLocation, this.arrLocations)
            lastUserLocation = Location("")
            val requiredDecimal = DecimalFormat("0.0000000000", DecimalFormatSymbols(Locale.US))
            val requiredDecimal1 = DecimalFormat("0.00000000", DecimalFormatSymbols(Locale.US))
            val lat = requiredDecimal.format(closest.latitude)
            val lng = requiredDecimal1.format(closest.longitude)
            // Rounding to ten places, e.g. 12.97159823456789 to 12.9715982346, moves the latitude
            // by at most 5e-11, inside the 1e-10 tolerance saveLocation uses to match it back to a
            // route entry.
            lastUserLocation.latitude = lat.toDouble()
            lastUserLocation.longitude = lng.toDouble()
            // The camera targets the unrounded point, and the pin follows through the move
            // listener.
            googleMap?.animateCamera(
                CameraUpdateFactory.newLatLng(
                    LatLng(
                        closest.latitude,
                        closest.longitude
                    )
                )
            )
            DecodeAddressTask(
                context as PinBoardingPointActivity,
                closest.latitude,
                closest.longitude
            ).execute()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Posts the snapped point together with the attributes of its route entry; it does nothing
     * until a route has loaded.
     */
    fun saveLocation() {
        if (dataLoaded) {
            (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.VISIBLE
            val body = JSONObject()
            val location = JSONObject()
            val position = DataHelper.getDefaultsInt(context,"childPosition")
            // Entries are matched by latitude alone, and the first within 1e-10 wins; if none
            // match, only lat/lon are sent.
            for (item in 0 until arrJson.length()) {
                val obj = arrJson.getJSONObject(item)
                val lat = obj.getDouble("lat")
                if (Math.abs(lat - lastUserLocation.latitude) < 1e-10) {
                    location.put("ti", obj.get("ti"))
                    location.put("co", obj.get("co"))
                    location.put("sp", obj.get("sp"))
                    location.put("di", obj.get("di"))
                    break
                }
            }
            val userMeta = DataHelper.arrUserMeta!![position].userProfile
            val userId = userMeta.userid
            body.put("userid", userId)
            body.put("type", routeTime)
            location.put("lat", lastUserLocation.latitude)
            location.put("lon", lastUserLocation.longitude)
            body.put("location",location)
            val authToken = DataHelper.getDefaults(
                context,
                "authToken"
            )
            // The response goes to saveLocationSuccess, which hides the overlay shown above.
            RequestManager.saveLocation(
                this@PinBoardingViewFragment,
                "saveLocationSuccess",
                body.toString(),
                authToken
            )
        }
    }

    /**
     * Hides the overlay and shows the server's "message", or a generic error if it is absent or
     * the response is not JSON.
     */
    fun saveLocationSuccess(response: String, msg: String) {
        try {
            (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.GONE
            val credObj = JSONObject(response)
            if (credObj.has("message")) {
                val msg = credObj.getString("message")
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "Error While Saving", Toast.LENGTH_LONG).show()
            }
        }catch (e:Exception){
            Toast.makeText(context, "Error While Saving", Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Linear scan by distanceTo in metres; on equal distances the earlier point is kept, and an
     * empty list makes the !! throw.
     */
    private fun getClosestLocation(
        myLoc: Location,
        locs: ArrayList<Location>
    ): Location {
        var closestLocation: Location? = null
        var shortestDistance: Float? = null
        for (loc in locs) {
            val distance: Float = myLoc.distanceTo(loc)
            if (shortestDistance == null || distance < shortestDistance) {
                closestLocation = loc
                shortestDistance = distance
            }
        }
        return closestLocation!!
    }
    /**
     * Moves the pin by the change in the camera target. For example, a target moving from (10.0,
     * 20.0) to (10.001, 20.002) takes a pin at (10.0005, 20.0) to (10.0015, 20.002).
     */
    private fun setMarkerPosition(position: CameraPosition) {
        try {
            if (userMarker != null) {
                if (lastPosition != null && lastPosition != position) {
                    moveCamera = true
                }
                // On the first call lastPosition is set to the current position, so the delta is
                // zero and the pin stays put.
                if (lastPosition == null) {
                    lastPosition = position
                }
                val latitude = position.target.latitude - lastPosition!!.target.latitude
                val longitude = position.target.longitude - lastPosition!!.target.longitude
                lastPosition = position
                userMarker!!.position =
                    LatLng(
                        userMarker!!.position.latitude + latitude,
                        userMarker!!.position.longitude + longitude
                    )
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    /**
     * Raw "refRouteDetails" from the last response, kept so saveLocation can copy ti/co/sp/di from
     * the matching entry.
     */
    var arrJson=JSONArray()
    /**
     * Handles the route response: it requires status "success" and a "data" object, converts each
     * entry into the shared path, then draws the markers, the pin and the polyline.
     */
    fun onUserTrackingDataReady(response: String, type: String) {
        try {
            (context as PinBoardingPointActivity).findViewById<RelativeLayout>(R.id.lytBoarding).visibility = View.GONE
            val credObj = JSONObject(response)
            if (credObj.has("status") && credObj.getString(
                    "status"
                ) == "success" && credObj.has(
                    "data"
                )
            ) {
                // Set before parsing, so a failure later in this block still leaves saving
                // enabled.
                dataLoaded = true
                val dataObj = credObj.getJSONObject("data")
                val arrJson = dataObj.getJSONArray("refRouteDetails")
                this.arrJson=arrJson
                for (item in 0 until arrJson.length()) {
                    val obj = arrJson.getJSONObject(item)
                    val point = HashMap<String, String>()
                    point["lat"] = obj.get("lat").toString()
                    // The server's "lon" is stored under "lng", the key addMarker and the drawing
                    // loop read.
                    point["lng"] = obj.get("lon").toString()
                    path.add(point)
                }
                routes.add(path)
                // Home marker at the first point and school marker at the last; an empty route
                // throws here and shows the load error.
                addMarker(path[0], path[path.lastIndex])
                var lineOptions: PolylineOptions? = null

                for (i in 0 until routes.size) {

                    // Rebuilt for each route, so after the loop it holds only the last route's
                    // points.
                    points = ArrayList()
                    lineOptions = PolylineOptions()

                    // Fetching i-th route
                    val path = routes[i]

                    // Fetching all the points in i-th route
                    for (j in path.indices) {
                        val point = path[j]

                        val lat = point["lat"]!!.toDouble()
                        val lng = point["lng"]!!.toDouble()
                        var position = LatLng(lat, lng)
                        var loc = Location("")
                        loc.latitude = lat
                        loc.longitude = lng
                        points.add(position)
                        arrLocations.add(loc)
                        // Middle index by integer division: 9 points give j == 4, 10 points give j
                        // == 5.
                        if (j == path.size / 2) {
                            // Prefer the saved boarding point; fall back to the route's midpoint
                            try {
                                val pos = DataHelper.getDefaultsInt(context, "childPosition")
                                // Uses the second saved boarding point when it exists; any failure
                                // leaves position at the route midpoint.
                                val lat = DataHelper.arrUserMeta!![pos].boardingPoints[1].lat.toDouble()
                                val lon = DataHelper.arrUserMeta!![pos].boardingPoints[1].lon.toDouble()
                                position = LatLng(lat,lon)
                            }catch (e:Exception){

                            }
                            userMarker = googleMap?.addMarker(
                                MarkerOptions()
                                    .position(position)
                                    .title("Boarding Point")
                                    .icon(
                                        BitmapDescriptorFactory.fromResource(R.drawable.save_location_pin)
                                    )
                            )
                            googleMap?.moveCamera(CameraUpdateFactory.newLatLng(position))
                            googleMap?.animateCamera(CameraUpdateFactory.zoomTo(15.0f))
                            // lastUserLocation becomes the midpoint route point even when the pin
                            // is placed at the saved boarding point.
                            lastUserLocation = loc
                        }
                    }
                    lineOptions.addAll(points)
                    lineOptions.width(7f)
                    lineOptions.color(ContextCompat.getColor(context!!, R.color.bgColorGrey3))
                }
                if (lineOptions != null)
                    // Only the polyline of the last route is added to the map.
                    googleMap?.addPolyline(lineOptions)
            } else if (credObj.has("message")) {
                val msg = credObj.getString("message")
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(context, "Error loading track data", Toast.LENGTH_LONG).show()
            }
        }catch (e:Exception){
            Toast.makeText(context, "Error loading track data", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Looks up the grey home and school marker options by key and places them at the route's start
     * and end.
     */
    private fun addMarker(fr: HashMap<String, String>, lt: HashMap<String, String>) {
        try {
            val startLatitude = fr.get("lat")!!.toDouble()
            val startLongitude = fr.get("lng")!!.toDouble()
            val from = LatLng(startLatitude, startLongitude)
            val toLatitude = lt.get("lat")!!.toDouble()
            val toLongitude = lt.get("lng")!!.toDouble()
            val to = LatLng(toLatitude, toLongitude)
            // A missing marker definition makes !! throw, which is printed and skips any marker
            // not yet added.
            this.googleMap?.addMarker(Markers.getMarker("homeGrey", from)!!)
            this.googleMap?.addMarker(Markers.getMarker("schoolGrey", to)!!)
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
    /**
     * MapView does not follow the fragment lifecycle on its own, so each callback is forwarded to
     * it.
     */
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

    /**
     * Clears the route buffers after destroying the map so a later view starts with empty data.
     */
    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
        try {
            routes.clear()
            path.clear()
        } catch (e: Exception) {
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

}
