package com.oblevan.app.activity

import android.view.View
import android.widget.TextView
import com.oblevan.app.R
import com.oblevan.app.model.helper.DataHelper

internal class DistanceUiUpdate(private val task: DistanceTask, private val distance: String) : Runnable {
    override fun run() {
        val showDistance = DataHelper.milesAndKmsConversion(task.activity.countrycode,
                distance)
        val distanceText = task.activity.findViewById<View>(R.id.txtTotalDistance) as TextView
        distanceText.text = showDistance.toString()
    }

}
