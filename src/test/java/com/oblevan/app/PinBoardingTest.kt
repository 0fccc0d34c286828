/*
 * Robolectric tests of the boarding-point pin screen on the map, with a shadow geocoder supplying
 * addresses. Each test reaches the screen through pin(), which checks that confirming without a
 * route only gives a toast, then picks the morning route and waits until a polyline is drawn and
 * the boarding layout is hidden. The helpers read the boarding marker by its title, measure
 * distances with Location and compare coordinates within a small tolerance. The tests check that
 * the marker sits on the route point nearest a saved point or a drop, that a far drag returns it
 * to the last snapped point, and that a save shows the marker on the dashboard.
 */
package com.oblevan.app

import android.location.Location
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.PolyUtil
import com.oblevan.app.ParentDashboardTest.Companion.dashboard
import com.oblevan.app.ParentDashboardTest.Companion.fragment
import com.oblevan.app.activity.ParentMainActivity
import com.oblevan.app.model.helper.DataHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneGeocoder::class])
class PinBoardingTest {
    /** Dashboard's pin button; OK without a route warns; morning + OK loads the route (user/bp/route). */
    private fun pin(): Host {
        // The map lookup sits in runCatching, so a lookup that throws before the map exists counts
        // as not ready instead of failing the test.
        val host = dashboard().click("btnPinBoardingPoint").until { runCatching { it.mapOf("map") }.getOrNull() != null }
        host.click("ok")
        // Confirming before any route is chosen must produce this toast; the route is picked only
        // after this check.
        assertEquals("Please select a route!", host.toasts().last())
        return host.click("morning").click("ok")
            .until { it.mapOf("map")!!.polylines.isNotEmpty() && !it.shown("lytBoarding") }.wait(1.0)
    }

    /**
     * The marker is found by its title, so the order of the three markers does not matter here;
     * first throws if no marker has that title.
     */
    private fun Host.boarding() = mapOf("map")!!.markers.first { it.title == "Boarding Point" }.position
    /**
     * Only the coordinates are set, because distanceTo reads only them.
     */
    private fun loc(p: LatLng) = Location("").apply { latitude = p.latitude; longitude = p.longitude }
    /**
     * Gives the distance in metres on the earth's surface, which is used to pick the nearest route
     * point.
     */
    private fun dist(a: LatLng, b: LatLng) = loc(a).distanceTo(loc(b))
    /**
     * Matches within 1e-7 degrees on each axis, which is about a centimetre of latitude, so
     * coordinates that passed through floating-point conversions still compare equal.
     */
    private fun near(a: LatLng, b: LatLng) = Math.abs(a.latitude - b.latitude) < 1e-7 && Math.abs(a.longitude - b.longitude) < 1e-7
    /**
     * The address text must equal what the shadow geocoder returns for the same coordinates.
     */
    private fun Host.address(p: LatLng) = assertEquals(PhoneGeocoder.address(p.latitude, p.longitude), text("txtAddress"))

    @Test
    fun pinAndSaveBoardingPoint() {
        val host = pin()
        val map = host.mapOf("map")!!
        val route = map.polylines.single().points
        // There are three markers: the first at the route's start, the second at its end, and the
        // boarding marker.
        assertEquals(3, map.markers.size)
        assertTrue(near(map.markers[0].position, route.first()) && near(map.markers[1].position, route.last()))
        // starts at the child's saved boarding point, then sits on the route point nearest to it
        val saved = DataHelper.arrUserMeta!![0].boardingPoints[1].let { LatLng(it.lat, it.lon) }
        val point = host.boarding()
        // The expected point is the polyline vertex closest to the saved point, not a projection
        // onto a segment.
        assertTrue(near(point, route.minByOrNull { dist(it, saved) }!!))
        host.address(point)
        host.click("btnSave").until { !it.shown("lytBoarding") }
        assertEquals("Boarding point saved successfully.", host.toasts().last())
        // After going back, the dashboard fragment's private boardingMarker is read by reflection
        // inside until, because it can still be null or elsewhere while the dashboard loads.
        host.back().until {
            it.activity is ParentMainActivity && ReflectionHelpers.getField<Marker?>(it.fragment(), "boardingMarker")?.position?.let { m -> near(m, point) } == true
        }
    }

    @Test
    fun dragAndSaveOnAPhoneWithCommaDecimals() {
        // The default locale is kept and restored in finally, so the German setting, which writes
        // decimals with a comma, cannot leak into later tests in the same process.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            val host = pin().drag("map", 60f, 40f).wait(1.0)
            val snapped = host.boarding()
            // With a 1-metre geodesic tolerance, the marker must lie on the route line itself
            // after the drag.
            assertTrue(PolyUtil.isLocationOnPath(snapped, host.mapOf("map")!!.polylines.single().points, true, 1.0))
            host.click("btnSave").until { !it.shown("lytBoarding") }.back().until {
                it.activity is ParentMainActivity && ReflectionHelpers.getField<Marker?>(it.fragment(), "boardingMarker")?.position?.let { m -> near(m, snapped) } == true
            }
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun dragSnapsToNearestRoutePointAndOffRouteReturns() {
        val host = pin()
        val map = host.mapOf("map")!!
        val route = map.polylines.single().points
        val start = host.boarding()
        // The app's own camera-idle listener is read from the map by reflection and wrapped, so
        // the test records where the marker was before calling through to it.
        val idle = ReflectionHelpers.getField<GoogleMap.OnCameraIdleListener>(map, "onCameraIdle")
        val dropped = ArrayList<LatLng>()  // where the marker is when the camera stops, before the app moves it
        map.setOnCameraIdleListener { dropped.add(host.boarding()); idle.onCameraIdle() }
        host.drag("map", 60f, 40f).wait(1.0)
        val snapped = host.boarding()
        assertFalse(near(snapped, start))
        // The dropped spot lies within 500 m of the route, and the camera has moved onto the
        // snapped point.
        assertTrue(PolyUtil.isLocationOnPath(dropped[0], route, true, 500.0) && near(map.cameraPosition.target, snapped))
        // The snapped point is the route vertex closest to where the marker was dropped.
        assertTrue(near(snapped, route.minByOrNull { dist(dropped[0], it) }!!))
        host.address(snapped)
        dropped.clear()
        host.drag("map", 3000f, 0f).wait(1.0)  // far (> 500 m) off the route: back to the last point on it
        // This time the dropped spot is more than 500 m from the route, so both the marker and the
        // camera must stay on the earlier snapped point.
        assertFalse(PolyUtil.isLocationOnPath(dropped[0], route, true, 500.0))
        assertTrue(near(host.boarding(), snapped) && near(map.cameraPosition.target, snapped))
    }
}
