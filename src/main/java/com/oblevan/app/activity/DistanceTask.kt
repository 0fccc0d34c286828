package com.oblevan.app.activity

// Sums the segment distances of the first `count` path points and shows the total on the UI thread.
internal class DistanceTask(val activity: AdminMapActivity, private val count: Int) : Runnable {
    override fun run() {
        var di = 0.0f
        // A read error keeps the partial sum instead of dropping the update.
        try {
            if (activity.pathLocation.size > 0) {
                // A count larger than the list leaves di at 0, so "0.0" is shown.
                if (count <= activity.pathLocation.size) {
                    for (i in 0 until count) {
                        di = di + activity.pathLocation[i].di
                    }
                }
            }
        } catch (e: Exception) {
        }

        val distance = di.toString()
        activity.runOnUiThread(DistanceUiUpdate(this, distance))

    }
}
