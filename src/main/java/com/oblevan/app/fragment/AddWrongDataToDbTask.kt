/*
 * A Runnable that saves one RouteTracking's locations to the database through DatabaseHelper. It
 * tags them with the client id and the given return key and key name. The status picks either the
 * on-trip or the off-trip location set, and any exception is discarded silently.
 */
package com.oblevan.app.fragment

import com.oblevan.app.model.Location
import com.oblevan.app.model.RouteTrack
import com.oblevan.app.model.Type
import com.oblevan.app.model.helper.DatabaseHelper

internal class AddWrongDataToDbTask(
    private val childObject: RouteTrack.RouteTracking,
    private val clientId: String,
    private val returnBackKey: Long,
    private val returnBackKeyName: String
) : Runnable {

    override fun run() {
        try {

            // A status of 1 stores onTripData as ON_TRIP. Any other value, such as 0 or 2, stores
            // offTripData as OFF_TRIP, and the two branches differ only in that choice.
            if (childObject.status.toInt() == 1) {
                val onTripData = childObject.onTripData
                val locations: Array<Location> = onTripData.locations
                DatabaseHelper.addLocationDataToDb(
                    locations,
                    clientId,
                    Type.ON_TRIP,
                    returnBackKey,
                    returnBackKeyName
                )
            } else {

                val offTripData = childObject.offTripData
                val locations: Array<Location> = offTripData.locations
                DatabaseHelper.addLocationDataToDb(
                    locations,
                    clientId,
                    Type.OFF_TRIP,
                    returnBackKey,
                    returnBackKeyName
                )
            }

        } catch (e: Exception) {

        }
    }

}
