/*
 * Shared app-wide helper singleton. It holds mutable global state that other screens read and
 * write, and wraps reads and writes across three shared-preference files. It also converts screen
 * units, dates, durations, speeds, distances and version strings, and builds a few ready-made view
 * animations. The preference getters take a nullable Context but force their result non-null, so a
 * null context throws instead of returning a default. Every date helper uses the pattern
 * dd-MM-yyyy HH:mm:ss with an English locale and builds new formatters on each call.
 */
package com.oblevan.app.model.helper

import android.content.Context
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Handler
import android.util.TypedValue
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager

import com.oblevan.app.model.Attendance
import com.oblevan.app.model.AttendanceTrans
import com.oblevan.app.model.Timezone
import com.oblevan.app.model.UserMeta
import com.oblevan.app.model.Vehicle

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DataHelper {
    /**
     * appendLog reads preferences through this. While it is null, that read throws, and appendLog
     * swallows the exception and writes nothing.
     */
    var appContext: Context? = null
    var dashboardHandlerRef: Handler?=null
    var runnableRef: Runnable?=null
    var offTrip = false
    var vehicleData: Vehicle.VehicleData? = null
    var arrUserMeta: Array<UserMeta.UserMetaDetails>? = null
    var startBgCall: Boolean = true
    var lastContactTime = 0L
    /**
     * appendLog adds ".txt" to this value, so the default gives a file named log.txt.txt in the
     * log folder.
     */
    var logFileName = "log.txt"
    var appInFgMap = false
    var screenWidth: Int = 0
    var screenHeight: Int = 0
    var showHelpBtn: Boolean = false
    var arrAttendance: Array<Attendance.Data>? = null
    var arrAttendanceTrans: Array<AttendanceTrans.Data>? = null
    var arrUserMetaCopy: Array<UserMeta.UserMetaDetails>? = null
    var doCall: Boolean = false


    /**
     * Plain-function form of the Context extension below. Both compile to the same JVM signature,
     * so the JvmName keeps them apart.
     */
    @JvmName("toDipOf") fun toDip(context: Context, valueDips: Float) = context.toDip(valueDips)
    fun Context.toDip(valueDips: Float): Float {
        // Adding 0.5 makes a later truncation to Int round to the nearest value; e.g. 10 dp at
        // density 2.0 gives 20.5, which truncates to 20.
        return valueDips * this.resources.displayMetrics.density + 0.5f
    }

    /**
     * Returns false when the ConnectivityManager reports no active network, as well as when that
     * network is not connected.
     */
    fun checkInternetConnection(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    /**
     * Writes to the general preference file. commit() is synchronous, so this and the other
     * setters block their caller until the write finishes.
     */
    fun setDefaults(context: Context, key: String, value: String) {
        val editor = context.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.apply()
        editor.commit()
    }

    fun setDefaultsBool(context: Context, key: String, value: Boolean) {
        val editor = context.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE).edit()
        editor.putBoolean(key, value)
        editor.apply()
        editor.commit()
    }

    /**
     * Tokens live in their own preference file, so clearDefaults leaves them in place, and
     * clearDefaultsToken leaves the general settings untouched.
     */
    fun setDefaultsToken(context: Context, key: String, value: String) {
        val editor = context.getSharedPreferences("NeoTrackToken", Context.MODE_PRIVATE).edit()
        editor.putString(key, value)
        editor.apply()
        editor.commit()
    }

    fun clearDefaultsToken(context: Context) {
        val editor = context.getSharedPreferences("NeoTrackToken", Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.apply()
        editor.commit()
    }

    /**
     * Returns an empty string for a missing key; a null context makes the !! throw
     * NullPointerException.
     */
    fun getDefaultsToken(context: Context?, key: String): String {
        return context?.getSharedPreferences("NeoTrackToken", Context.MODE_PRIVATE)
            ?.getString(key, "")!!
    }

    fun setDefaultsInt(context: Context, key: String, value: Int) {
        val editor = context.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE).edit()
        editor.putInt(key, value)
        editor.apply()
        editor.commit()
    }

    /**
     * Stores the set under one fixed key in a third preference file, replacing any earlier set
     * rather than merging with it.
     */
    fun setViewedHelpScreen(context: Context, helpList: Set<String>) {
        val editor = context.getSharedPreferences("NeoTrackHelp", Context.MODE_PRIVATE).edit()
        editor.putStringSet("viewedHelpScreen", helpList)
        editor.apply()
        editor.commit()
    }

    fun clearDefaults(context: Context) {
        val editor = context.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE).edit()
        editor.clear()
        editor.apply()
        editor.commit()
    }

    /**
     * Missing keys read as "", and getDefaultsBool and getDefaultsInt below default to false and
     * 0.
     */
    fun getDefaults(context: Context?, key: String): String {
        return context?.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)?.getString(key, "")!!
    }

    fun getDefaultsBool(context: Context?, key: String): Boolean {
        return context?.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)
            ?.getBoolean(key, false)!!
    }

    fun getDefaultsInt(context: Context?, key: String): Int {
        return context?.getSharedPreferences("NeoTrack", Context.MODE_PRIVATE)?.getInt(key, 0)!!
    }

    /**
     * Unix time in whole seconds, truncated; e.g. 1,700,000,000,999 ms gives 1,700,000,000.
     */
    fun getTimeStamp(): Long {
        return System.currentTimeMillis() / 1000
    }

    /**
     * If reading display metrics throws, the unscaled dp value is used. The result is truncated,
     * not rounded, so 1.5 dp at density 1.0 gives 1.
     */
    fun dpToPx(dp: Float, context: Context): Int {
        var results = dp
        try {
            val resources = context.resources
            val metrics = resources.displayMetrics
            results =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics)
        } catch (_: Exception) {
        }
        return results.toInt()
    }


    /**
     * Any exception is swallowed, so a failure leaves the keyboard as it was.
     */
    fun hideKeyboard(v: View, context: Context) {
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        } catch (_: Exception) {
        }
    }

    @Suppress("SameParameterValue")
    fun convertTimeStampToDate(timeStamp: String, format: String): String {
        return try {
            val date = Date()
            date.time = timeStamp.toLong()
            val sdf = SimpleDateFormat(format, Locale.ENGLISH)
            sdf.format(date)
        } catch (_: Exception) {
            ""
        }
    }

    @Throws(ParseException::class)
    fun str2Date(startDate : String): Date {
        val inputPattern = "dd-MM-yyyy HH:mm:ss"
        val inputFormat = SimpleDateFormat(inputPattern, Locale.ENGLISH)
        return inputFormat.parse(startDate)!!
    }


    @Throws(ParseException::class)
    fun convertDateToGMTmillis(startDate: String): Long {
        val inputPattern = "dd-MM-yyyy HH:mm:ss"
        val inputFormat = SimpleDateFormat(inputPattern, Locale.ENGLISH)
        val startDt = inputFormat.parse(startDate)!!
        return startDt.time
    }

    /**
     * Subtracts the zone's raw offset, then also the DST saving when both the shifted instant and
     * the further-shifted one fall in daylight time. E.g. in a +5:30 zone, a date shown locally as
     * 17:30 becomes one shown locally as 12:00, the UTC wall clock.
     */
    fun cvtToGmt(date: Date): Date {
        val tz = TimeZone.getDefault()
        var ret = Date(date.time - tz.rawOffset)
        if (tz.inDaylightTime(ret)) {
            val dstDate = Date(ret.time - tz.dstSavings)
            if (tz.inDaylightTime(dstDate)) {
                ret = dstDate
            }
        }
        return ret
    }

    @Throws(ParseException::class)
    fun toGmt(date: Date): Date {
        val inputPattern = "dd-MM-yyyy HH:mm:ss"
        val inputFormatter = SimpleDateFormat(inputPattern, Locale.ENGLISH)

        val formatter = SimpleDateFormat(inputPattern, Locale.ENGLISH)
        val timeZone = TimeZone.getTimeZone("GMT")
        formatter.timeZone = timeZone
        return inputFormatter.parse(formatter.format(date))!!
    }

    @Throws(ParseException::class)
    fun convertDateToLocalmillis(startDate: String): String {
        val inputPattern = "dd-MM-yyyy HH:mm:ss"
        val inputFormat = SimpleDateFormat(inputPattern, Locale.ENGLISH)
        val startDt = inputFormat.parse(startDate)!!
        return toLocal(startDt)
    }


    /**
     * Renders in the zone whose ID is passed to TimeZone.getTimeZone rather than the device zone;
     * an ID that TimeZone cannot resolve yields GMT.
     */
    fun toLocal(date : Date): String {

        val inputPattern = "dd-MM-yyyy HH:mm:ss"
        val inputFormatter = SimpleDateFormat(inputPattern, Locale.ENGLISH)

        val formatter = SimpleDateFormat(inputPattern, Locale.ENGLISH)
        val timeZone = TimeZone.getTimeZone("IST")
        formatter.timeZone = timeZone
        return formatter.format(date)
    }


    /**
     * Runs only when the "initLog" preference equals "true". Each call appends one line to a file
     * in a folder under external storage, creating the folder and file if absent. Exceptions,
     * including those from a null appContext, are swallowed, so logging never throws to its
     * caller.
     */
    fun appendLog(text: String) {
        try {
            if (getDefaults(appContext, "initLog") == "true"){
                val root: File = Environment.getExternalStorageDirectory()
                val dir = File(root.absolutePath + "/NeoTrackLog/")

                if (!dir.exists()) {
                    dir.mkdirs()
                }
                val logFile = File(dir.path + "/" + logFileName + ".txt")
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile()
                    } catch (_: Exception) {
                    }
                }
                // FileWriter in append mode keeps earlier entries, and buf.close() flushes the
                // line to the file.
                val writer = FileWriter(logFile, true)
                val buf = BufferedWriter(writer)
                buf.append(text)
                buf.newLine()
                buf.close()
            }
        }catch (_ : Exception){

        }
    }

    // pTime is in milliseconds
    @Suppress("SameParameterValue")
    fun secondsToString(pTime: Double): String {
        val sec = (1000).toLong()
        val min = (60 * sec)
        val hour = (60 * min)
        val day = (24 * hour)
        val week = (7 * day)

        // Peels units from largest to smallest with modulo; e.g. 90,061,000 ms splits into 1 d, 1
        // h, 1 m and 1 s.
        val wCount = (pTime / week).toInt()
        var wMod = pTime % week

        val dCount = (wMod / day).toInt()
        wMod %= day

        val hCount = (wMod / hour).toInt()
        wMod %= hour

        val mCount = (wMod / min).toInt()
        wMod %= min

        val sCount = (wMod / sec).toInt()

        // Only the largest nonzero unit is shown, plus the next smaller one when it is nonzero;
        // smaller units are dropped, not rounded, so the example above gives "(1 d 1 h)".
        if (wCount > 0) {
            if (dCount <= 0) {
                return "($wCount w)"
            } else {
                return "($wCount w $dCount d)"
            }
        } else if (dCount > 0) {
            if (hCount <= 0) {
                return "($dCount d)"
            } else {
                return "($dCount d $hCount h)"
            }
        } else if (hCount > 0) {
            if (mCount <= 0) {
                return "($hCount h)"
            } else {
                return "($hCount h $mCount m)"
            }
        } else if (mCount > 0) {
            if (sCount <= 0) {
                return "($mCount m)"
            } else {
                return "($mCount m $sCount sec)"
            }
        } else {
            // Under one second, including zero, this gives "(0 sec)".
            return "($sCount sec)"
        }
    }

    /**
     * Oscillates the view up to 3 px either side vertically. CycleInterpolator(10) runs ten sine
     * cycles over 10 s, which is one per second, and the animation repeats forever.
     */
    fun verticalAnimation(): Animation {
        val animation = TranslateAnimation(0.0f, 0.0f, 0.0f, 3.0f)
        animation.duration = 10000
        animation.interpolator = CycleInterpolator(10.0f)
        animation.repeatCount = Animation.INFINITE
        return animation
    }

    /**
     * Same motion as verticalAnimation, but along the x axis.
     */
    fun horizontalAnimation(): Animation {
        val animation = TranslateAnimation(0.0f, 3.0f, 0.0f, 0.0f)
        animation.duration = 10000
        animation.interpolator = CycleInterpolator(10.0f)
        animation.repeatCount = Animation.INFINITE
        return animation
    }

    /**
     * Fades in over 1 s after a 20 ms offset, then alternates fade-out and fade-in for 10 repeats,
     * which makes 11 runs in all.
     */
    fun alphaAnimation(): Animation {
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 1000
        animation.startOffset = 20
        animation.repeatMode = Animation.REVERSE
        animation.repeatCount = 10
        return animation
    }

    /**
     * Int.MAX_VALUE repeats of 3 s each never end in practice, though this is a finite count and
     * not Animation.INFINITE.
     */
    fun alphaAnimationInfinite(): Animation {
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 3000
        animation.startOffset = 10
        animation.repeatMode = Animation.REVERSE
        animation.repeatCount = Int.MAX_VALUE
        return animation
    }

    /**
     * Only the exact code "US" selects mph. The speed text is labelled, not converted.
     */
    fun kmphAndMphConversion(countryCode: String, speed: String): String {
        if (countryCode == "US")
            return speed + " mph"
        else
            return speed + " kmph"

    }

    fun milesAndKmsConversion(countryCode: String, distance: String): String {
// distance in metres
//        1 metre to .00062137 mile

        if (countryCode == "US") {
            val miles = distance.toDouble() * .00062137
            return DecimalFormat("#.#").format(miles) + " miles"
        } else {
            //distance in kms
            val km = distance.toDouble() / 1000
            return DecimalFormat("#.#").format(km) + " kms"
        }

    }
    fun compareVersions(v1: String?, v2: String?): Int {
        // Compare list of versions given in input parameters as v1 and v2.
        // It will return 0 if both versions equal.
        // It will return -1 if v1 greater than v2.
        // It will return 1 if v1 less than v2.
        // It will return -2 if either input is null or non-number character in version
        if (v1 == null || v2 == null || v1.trim { it <= ' ' } == "" || v2.trim { it <= ' ' } == "") return -2
        // Identical strings return 0 before the format check, so even "1.2.3" against itself gives
        // 0.
        if (v1 == v2) return 0
        val v1Regex = "\\d+\\.\\d+"
        val v2Regex = "\\d+\\.\\d+"
        val v1Matches = Regex(v1Regex).matches(v1)
        val v2Matches = Regex(v2Regex).matches(v2)
        // Only versions of exactly two dot-separated digit groups are compared, numerically, major
        // group first. E.g. "1.10" against "1.9" returns -1 because 10 > 9. Any other shape, such
        // as "1.2.3" against "1.2", returns -2.
        if (v1Matches && v2Matches) {
            try {
                var v1str = arrayOf<String>()
                var v2str = arrayOf<String>()
                val regex = "\\."
                v1str = v1.split(regex.toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                v2str = v2.split(regex.toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                // A group too large for Int throws NumberFormatException; it is caught, and the
                // method falls through to -2.
                val v1Int = convertStringArrayToIntArray(
                    v1str
                )!!
                val v2Int = convertStringArrayToIntArray(
                    v2str
                )!!
                if (v1Int.size == 2 && v2Int.size == 2) {

                    if (v1Int[0] >= v2Int[0]) {
                        if (v1Int[0] > v2Int[0]) {
                            return -1
                        }
                    } else {
                        return 1
                    }
                    if (v1Int[1] >= v2Int[1]) {
                        if (v1Int[1] > v2Int[1]) {
                            return -1
                        }
                    } else {
                        return 1
                    }
                    return 0
                }
            } catch (e: NumberFormatException) {
                e.message
            }
        }
        return -2
    }

    @Throws(NumberFormatException::class)
    private fun convertStringArrayToIntArray(stringArray: Array<String>?): IntArray? {
        if (stringArray != null) {
            val intArray = IntArray(stringArray.size)
            for (i in intArray.indices) {
                intArray[i] = stringArray[i].toInt()
            }
            return intArray
        }
        return null
    }

    fun greetings(): String {
        val currentDateTime = Calendar.getInstance()
        val currentHour: Int = currentDateTime.get(Calendar.HOUR_OF_DAY)

        // Reads the hour from the device's default zone. Hours 0 to 3 match no range and give an
        // empty string.
        return when (currentHour) {
            in 4..11 -> "Good Morning!"
            in 12..15 -> "Good Afternoon!"
            in 16..20 -> "Good Evening!"
            in 21..23 -> "Good Night!"
            else -> ""
        }
    }
    /**
     * Returns the default zone's ID. The fallbacks apply only when getDefault yields null or
     * throws.
     */
    fun getLocalTimeZone() : String{

        try {
            val tz: TimeZone? = TimeZone.getDefault()
            return if (tz != null) {
                tz.id
            } else {
                "Asia/India"
            }
        }catch (_ : Exception){
            return Timezone.IN.zone
        }
    }
}
