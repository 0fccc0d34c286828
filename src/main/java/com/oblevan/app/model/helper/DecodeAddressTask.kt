/*
 * Reverse-geocodes one position off the main thread and passes the first match's address lines,
 * joined by ", ", to PinBoardingPointActivity.setAddressText. No match or any exception yields an
 * empty string.
 */
package com.oblevan.app.model.helper

import android.location.Geocoder
import android.os.AsyncTask
import com.oblevan.app.activity.PinBoardingPointActivity
import java.util.Locale

class DecodeAddressTask(private val activity: PinBoardingPointActivity, private val lat: Double, private val lon: Double) :
    AsyncTask<Void, Void, String>() {

    override fun doInBackground(vararg params: Void?): String {
        try {
            val addresses = Geocoder(activity, Locale.getDefault()).getFromLocation(lat, lon, 1)
            if (addresses != null && addresses.isNotEmpty()) {
                val address = addresses[0]
                return (0..address.maxAddressLineIndex).joinToString(", ") { address.getAddressLine(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    override fun onPostExecute(result: String) {
        activity.setAddressText(result)
    }
}
