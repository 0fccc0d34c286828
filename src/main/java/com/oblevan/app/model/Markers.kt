/*
 * Maps a type string to Google Maps marker options placed at the given coordinate, each with a
 * drawable icon from app resources. Each known key returns straight out of the when block. Any
 * other key falls through to the generic location pin. The whole build runs inside a try, so an
 * exception while creating options makes the method return null instead of propagating.
 */
package com.oblevan.app.model

import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.oblevan.app.R

object Markers {
    /**
     * Matching is exact and case-sensitive, so "Parking" misses the "parking" branch and gets the
     * fallback pin. Callers must handle a null result.
     */
    fun getMarker(type: String, data: LatLng): MarkerOptions? {
        // Assigned only on the fallback path, so it is still null when any branch throws before
        // returning.
        var options: MarkerOptions? = null
        try {
            when (type) {
                "parking" -> {
                    // Every titled branch sets the title to the same string as its key, for
                    // example "parking" here.
                    return MarkerOptions()
                            .position(data)
                            .title("parking")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.parking_pin_blue))
                }
                "parkingGrey" -> {
                    return MarkerOptions()
                            .position(data)
                            .title("parkingGrey")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.parking_pin_grey))
                }
                "homeColor" -> {
                    return MarkerOptions()
                            .position(data)
                            .title("homeColor")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.home_pin_blue))
                }
                "homeGrey" -> {
                    return MarkerOptions()
                            .position(data)
                            .title("homeGrey")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.home_pin_grey))
                }
                "busStop" -> {
                    return MarkerOptions()
                            .position(data)
                            .title("busStop")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_stop))
                }
                "busLive" -> {
                    return MarkerOptions()
                            .position(data)
                            .title("busLive")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_live))
                }
                "schoolColor" -> {
                    return MarkerOptions()
                            .position(data)
                            .title("schoolColor")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.school_pin_blue))
                }
                "schoolGrey" -> {
                    return MarkerOptions()
                            .position(data)
                            .title("schoolGrey")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.school_pin_grey))
                }
                "child" -> {
                    // Unlike most branches, this one sets no title.
                    return MarkerOptions()
                            .position(data)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.avatar))
                }
                "bus" -> {
                    // Anchor 0.5, 0.5 centres the icon on the position instead of the default
                    // bottom-centre. flat(true) keeps the icon on the map plane, so it turns with
                    // the map rather than facing the camera.
                    return MarkerOptions()
                            .position(data)
                            .title("bus")
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.bus_icon))
                            .flat(true)
                }

                "pointLocation" -> {
                    // Uses the same icon as the fallback below but is reached through an explicit
                    // key.
                    return MarkerOptions()
                            .position(data)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_ph))
                }
            }

            // Unknown types fall back to the generic location pin
            options = MarkerOptions()
                    .position(data)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_ph))
        } catch (e: Exception) {
            // On failure no marker is returned
        }

        // Reached only for unmatched keys, or when building throws, in which case the value is
        // null.
        return options
    }
}
