/*
 * Posted by DistanceTask to the UI thread, it converts the summed distance using the activity's
 * country code and writes it into the total-distance text view.
 */
package com.oblevan.app.activity

import android.widget.TextView
import com.oblevan.app.R
import com.oblevan.app.model.helper.DataHelper

internal class DistanceUiUpdate(private val task: DistanceTask, private val distance: String) : Runnable {
    override fun run() {
        val showDistance = DataHelper.milesAndKmsConversion(task.activity.countrycode,
                distance)
        val distanceText = task.activity.findViewById<TextView>(R.id.txtTotalDistance)
        distanceText.text = showDistance
    }

}
