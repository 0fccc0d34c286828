/*
 * Robolectric tests of how tracked points are stored in DatabaseHelper and reused by the parent
 * dashboard, using dashboard() and fragment() from ParentDashboardTest. Points are compared by
 * their ti values, and the return key stored beside a track holds the last ti received. The first
 * two tests check what the fragment's drivenTripRoutes and the map's polylines show, across a
 * relaunch and across a switch to full-day mode and back. The last test calls the store directly
 * to fix its rules for ordering, duplicates, lower bounds and deletion.
 */
package com.oblevan.app

import com.oblevan.app.ParentDashboardTest.Companion.dashboard
import com.oblevan.app.ParentDashboardTest.Companion.fragment
import com.oblevan.app.activity.ParentMainActivity
import com.oblevan.app.model.Location
import com.oblevan.app.model.Type
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DatabaseHelper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackingStoreTest {
    @Test
    fun storedPointsAndKeySurviveAReopen() {
        val host = dashboard().wait(2.0)
        // A lower bound of 0 takes every stored point of that type.
        val stored = DatabaseHelper.getTracks("V101_C201", Type.ON_TRIP, 0)
        assertEquals(host.fragment().drivenTripRoutes.map { it.ti }, stored.map { it.ti })
        // The key stored beside a track equals the ti of its newest stored point.
        assertEquals(stored.last().ti, DatabaseHelper.getReturnKey("V101_C201_key"))
        val reference = DatabaseHelper.getTracks("_V101-1", Type.REFERENCE, 0)
        assertTrue(reference.size > stored.size)
        // The map must draw one polyline with exactly as many points as the reference track.
        assertTrue(host.mapOf()!!.polylines.any { it.points.size == reference.size })

        host.activity.finish()
        host.wait(0.5)
        // The server now answers only the points after the stored key: the earlier ones must come from the database.
        val again = Host().launch().until { it.activity is ParentMainActivity && (runCatching { it.mapOf()!!.polylines.size }.getOrNull() ?: 0) >= 2 }
        val route = again.wait(2.0).fragment().drivenTripRoutes
        // The route starts at the first stored point and is at least as long as the stored track,
        // so the stored points are joined with what arrives after the key.
        assertEquals(stored.first().ti, route.first().ti)
        assertTrue(route.size >= stored.size)
        assertTrue(again.mapOf()!!.polylines.any { it.points.size == route.size })
    }

    @Test
    fun switchToFullDayAndBack() {
        val host = dashboard().wait(2.0)
        assertFalse(DatabaseHelper.getTracks("V101_C201", Type.ON_TRIP, 0).isEmpty())
        // State 2 is full-day mode: offTrip is set, the ON_TRIP track is emptied and the route
        // comes from OFF_TRIP points.
        host.click("switch_button").until { it.fragment().currentState == 2 }.wait(1.0)
        assertTrue(DataHelper.offTrip)
        assertTrue(DatabaseHelper.getTracks("V101_C201", Type.ON_TRIP, 0).isEmpty())
        val day = DatabaseHelper.getTracks("V101_C201", Type.OFF_TRIP, 0)
        assertTrue(day.size > 1)
        assertEquals(day.map { it.ti }, host.fragment().drivenTripRoutes.map { it.ti })
        // State 1 returns to trip mode, and the route is again the stored ON_TRIP track.
        host.click("switch_button").until { it.fragment().currentState == 1 }.wait(1.0)
        assertFalse(DataHelper.offTrip)
        assertEquals(DatabaseHelper.getTracks("V101_C201", Type.ON_TRIP, 0).map { it.ti }, host.fragment().drivenTripRoutes.map { it.ti })
    }

    @Test
    fun databaseKeepsTracksAndKeys() {
        val app = RuntimeEnvironment.getApplication()
        DatabaseHelper.initDB(app)
        // The latitude grows with ti, so every point differs in more than ti: at(300) has latitude
        // 12.9003.
        fun at(ti: Long) = Location(ti, 12.9 + ti / 1e6, 77.6, 10, 5f, 90)
        // Points arrive out of order, and 200 is sent twice across the two calls; the read at 0
        // still gives 100, 200, 300, 400, sorted by ti with each ti once.
        DatabaseHelper.addLocationDataToDb(arrayOf(at(300), at(100), at(200)), "V1_C1", Type.ON_TRIP, 300, "V1_C1_key")
        DatabaseHelper.addLocationDataToDb(arrayOf(at(200), at(400)), "V1_C1", Type.ON_TRIP, 400, "V1_C1_key")
        // The OFF_TRIP point and the second track must stay apart from the V1_C1 ON_TRIP points in
        // every check below.
        DatabaseHelper.addLocationDataToDb(arrayOf(at(150)), "V1_C1", Type.OFF_TRIP, 150, "")
        DatabaseHelper.addLocationDataToDb(arrayOf(at(100)), "V2_C1", Type.ON_TRIP, 100, "V2_C1_key")
        assertEquals(listOf(100L, 200, 300, 400), DatabaseHelper.getTracks("V1_C1", Type.ON_TRIP, 0).map { it.ti })
        // A bound of 250 starts at 300. The copy sets type to OFF_TRIP before comparing, so only
        // the other fields of the stored point are checked against at(300).
        assertEquals(at(300), DatabaseHelper.getTracks("V1_C1", Type.ON_TRIP, 250).first().copy(type = Type.OFF_TRIP))
        // The second insert's key value, 400, replaces the 300 from the first; a key never stored
        // reads -1.
        assertEquals(400L, DatabaseHelper.getReturnKey("V1_C1_key"))
        assertEquals(-1L, DatabaseHelper.getReturnKey("V3_C1_key"))
        // Clears only ON_TRIP points below 250, which are 100 and 200; the OFF_TRIP point at 150
        // stays.
        DatabaseHelper.clearTracks("V1_C1", Type.ON_TRIP, 250)
        assertEquals(listOf(300L, 400), DatabaseHelper.getTracks("V1_C1", Type.ON_TRIP, 0).map { it.ti })
        assertEquals(1, DatabaseHelper.getTracks("V1_C1", Type.OFF_TRIP, 0).size)
        // deleteTracks with 350 removes points of both types below it: ON_TRIP 300 and OFF_TRIP
        // 150.
        DatabaseHelper.deleteTracks("V1_C1", 350)
        assertEquals(listOf(400L), DatabaseHelper.getTracks("V1_C1", Type.ON_TRIP, 0).map { it.ti })
        assertTrue(DatabaseHelper.getTracks("V1_C1", Type.OFF_TRIP, 0).isEmpty())
        // Removes everything under V1_C1 but leaves the V2_C1 track.
        DatabaseHelper.deleteData("V1_C1")
        assertTrue(DatabaseHelper.getTracks("V1_C1", Type.ON_TRIP, 0).isEmpty())
        assertEquals(1, DatabaseHelper.getTracks("V2_C1", Type.ON_TRIP, 0).size)
        // Clearing the database drops the remaining tracks and their keys alike.
        DatabaseHelper.clearDatabase(app)
        assertTrue(DatabaseHelper.getTracks("V2_C1", Type.ON_TRIP, 0).isEmpty())
        assertEquals(-1L, DatabaseHelper.getReturnKey("V2_C1_key"))
    }
}
