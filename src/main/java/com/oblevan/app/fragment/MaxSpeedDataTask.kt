/*
 * A Runnable for a background thread that scans a location list to total the distances (di), find
 * the highest speed (sp) and take the last speed. It then posts the three values as strings to the
 * hosting AdminMapActivity on the UI thread. It works only when the fragment's context is an
 * AdminMapActivity.
 */
package com.oblevan.app.fragment

import android.util.Log
import com.oblevan.app.activity.AdminMapActivity
import com.oblevan.app.model.Location
import com.oblevan.app.model.helper.Constants

internal class MaxSpeedDataTask(
    private val fragment: BaseMapFragment,
    private val routes: ArrayList<Location>
) :
    Runnable {

    override fun run() {
        try {
            // For example, sp 10, 30, 20 with di 1.5, 2.0, 0.5 gives max 30, distance 4.0 and
            // current 20. An empty list posts "0", "0.0" and "0".
            var maxSpeedData = 0
            var distanceData = 0.0f
            var currentSpeedData = 0
            for (i in routes.indices) {
                distanceData += routes.get(i).di
                maxSpeedData = if (maxSpeedData < routes.get(i).sp) routes.get(i).sp else maxSpeedData
                currentSpeedData = routes.get(i).sp
            }
            if (fragment.context != null) {
                // If the context is any other activity, the cast throws, and the catch below logs
                // it.
                val adminMapActivity: AdminMapActivity = fragment.context as AdminMapActivity
                adminMapActivity.runOnUiThread {
                    // The fragment may have been detached before this runs on the UI thread
                    if (fragment.context != null) {
                        (fragment.context as AdminMapActivity).setMaxSpeedAndDistance(
                                maxSpeedData.toString(), distanceData.toString(), currentSpeedData.toString())
                    }
                }
            }

        } catch (e: Exception) {
            Log.d(Constants.TAG, "Exception on getMaxSpeedData - $e")
        }
    }
}
