/*
 * Sends HTTP requests to the app's endpoints and returns each reply to the caller by reflection.
 * Every public function picks a URL, a method, an optional header map and a label, then builds a
 * MakeRequest, which starts itself at once. In the background the task starts a performance trace
 * named after the label, calls HttpHandlerGET or HttpHandlerPOST, and wraps the reply text and
 * trace key in a ReqResponse. Back on the main thread it stops the trace and checks for an
 * unauthorized code, which wipes stored data and reopens SplashActivity. Otherwise it calls the
 * listener's public method named by responseMethod with the reply and the label.
 */
package com.oblevan.app.model.helper

import android.content.ContentValues
import android.content.Intent
import android.os.AsyncTask
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import com.oblevan.app.activity.AdminMainActivity
import com.oblevan.app.activity.LoginWithMobileActivity
import com.oblevan.app.activity.ParentMainActivity
import com.oblevan.app.activity.SplashActivity
import com.oblevan.app.model.ReqResponse
import com.oblevan.app.service.FirebasePerformanceImpl

import org.json.JSONObject

import java.net.HttpURLConnection

/**
 * Stateless entry point: each call builds a new task, and none of the functions return anything,
 * so results arrive only through the listener callback.
 */
object RequestManager {
    //Login and profile
    fun login(listener: Any, responseMethod: String, body: String) {
        // Login, OTP and contact requests carry no header map, so no Authorization value is sent
        // for them.
        MakeRequest(listener, responseMethod, Constants.URL_LOGIN, body, "loginWithOtp", Constants.POST, null)
    }

    fun pwcLogin(listener: Any, responseMethod: String, body: String) {
        MakeRequest(listener, responseMethod, Constants.URL_PWC_LOGIN, body, "pwcLogin", Constants.POST, null)
    }

    fun loginWithCredentials(listener: Any, responseMethod: String, body: String) {
        MakeRequest(listener, responseMethod, Constants.URL_LOGIN_PHONE, body, "loginWithCredentials", Constants.POST, null)
    }

    fun contactUs(listener: Any, responseMethod: String, timeZone: String) {
        // The time zone is appended to the URL as given, with no encoding, so any reserved
        // characters in it reach the server unchanged.
        MakeRequest(listener, responseMethod, Constants.URL_CONTACT_US + timeZone, null, "contactUs", Constants.GET, null)
    }

    fun profile(listener: Any, responseMethod: String, authData: String) {
        val header = HashMap<String, String>()
        // The token is sent exactly as the caller passes it, with no scheme prefix added here.
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_PROFILE + "2.93", null, "profile", Constants.GET, header)
    }

    fun pwcProfile(listener: Any, responseMethod: String, authData: String, body: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_PWC_PROFILE, body, "pwcProfile", Constants.POST, header)
    }

    fun otp(listener: Any, responseMethod: String, body: String) {
        MakeRequest(listener, responseMethod, Constants.URL_OTP, body, "otp", Constants.POST, null)
    }

    //Tracking
    fun routeReference(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_ROUTE_REFERENCE, body, "routeReference", Constants.POST, header)
    }

    fun userTracking(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_USER_TRACKING, body, "userTracking", Constants.POST, header)
    }

    fun adminTracking(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_ADMIN_TRACKING, body, "adminTracking", Constants.POST, header)
    }

    //function for save location
    fun saveLocation(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        // This reuses the label "userTracking", so a listener method shared with userTracking
        // receives the same second argument and the same trace name for both calls.
        MakeRequest(listener, responseMethod, Constants.URL_LOCATION_SAVE, body, "userTracking", Constants.POST, header)
    }

    //Attendance
    fun attendance(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_ATTENDANCE, body, "attendance", Constants.POST, header)
    }

    //Accept terms and conditions
    fun acceptTermsandConditions(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_TERMS_AND_CONDITIONS, body, "acceptTermsandConditions", Constants.POST, header)
    }

    //Attendance
    fun cttAttendance(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.CTT_URL_ATTENDANCE, body, "cttAttendance", Constants.POST, header)
    }

    //Profile
    fun test(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        // Unlike the other calls, this one sends the token as a cookie value rather than an
        // Authorization header.
        header["Cookie"] = "__authtoken=$authData"
        MakeRequest(listener, responseMethod, "https://203.0.113.10/parent/api/parentportal/v1.0/StudentGlobalDetails", body, "test", Constants.POST, header)
    }

    fun getGuardian(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        // A body is passed, but the GET branch of doInBackground never forwards it, so only the
        // URL and headers reach the server.
        MakeRequest(listener, responseMethod, Constants.URL_GET_GUARDIAN, body, "getGuardian", Constants.GET, header)
    }

    fun deleteGuardian(listener: Any, responseMethod: String, body: String, authData: String, id: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        // The id is concatenated straight onto the URL; the body is still sent as a POST body.
        MakeRequest(listener, responseMethod, Constants.URL_DELETE_GUARDIAN + id, body, "deleteGuardian", Constants.POST, header)
    }

    fun geocoding(listener: Any, responseMethod: String, url: String) {
        // The caller supplies the complete URL, and no headers are added.
        MakeRequest(listener, responseMethod, url, null, "geocodingResponse", Constants.GET, null)
    }

    fun getPasscode(listener: Any, responseMethod: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_GET_PASSCODE, null, "getPasscode", Constants.GET, header)
    }

    fun reqPasscode(listener: Any, responseMethod: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_REQ_PASSCODE, null, "reqPasscode", Constants.GET, header)
    }

    fun updateUserProfile(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_UPDATE_USER_PROFILE, body, "updateUserProfile", Constants.PUT, header)
    }

    fun changePassword(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_CHANGE_PASSWORD, body, "changePassword", Constants.PUT, header)
    }

    fun changeImage(listener: Any, responseMethod: String, body: String, authData: String, userId: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        // The label is all lower case, and the listener gets that exact string as its second
        // argument.
        MakeRequest(listener, responseMethod, Constants.URL_CHANGE_IMAGE + userId, body, "changeimage", Constants.PUT, header)
    }

    fun getPbpRoute(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_GET_PBP, body, "getPbpRoute", Constants.POST, header)
    }

    fun getVehicleList(listener: Any, responseMethod: String, authData: String, userId: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_GET_VEHICLE_LIST + userId, null, "getVehicleList", Constants.GET, header)
    }

    fun userVehicleHistory(listener: Any, responseMethod: String, body: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_GET_VEHICLE_HISTORY, body, "userVehicleHistory", Constants.POST, header)
    }

    //Message
    fun getNotifications(listener: Any, responseMethod: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        // The empty body is ignored, because the request goes through the GET handler.
        MakeRequest(listener, responseMethod, Constants.URL_NOTIFICATIONS, "", "getNotifications", Constants.GET, header)
    }

    fun getNotificationsDetails(listener: Any, responseMethod: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        // An empty string is sent as the POST body.
        MakeRequest(listener, responseMethod, Constants.URL_NOTIFICATIONS_DETAILS, "", "getNotificationsDetails", Constants.POST, header)
    }

    fun logout(listener: Any, responseMethod: String, authData: String) {
        val header = HashMap<String, String>()
        header["Authorization"] = authData
        MakeRequest(listener, responseMethod, Constants.URL_LOGOUT, "", "logout", Constants.GET, header)
    }

    /**
     * One-shot AsyncTask carrying a single request; since an AsyncTask can execute only once,
     * every request needs a new instance.
     */
    private class MakeRequest : AsyncTask<Any, Any, ReqResponse> {
        private var reqUrl: String? = null
        private var body: String? = null
        private var listener: Any? = null
        private var responseMethod: String? = null
        /**
         * This label names the performance trace and is handed back to the listener, so it tells
         * the listener which request answered.
         */
        private var strJsonName: String = ""
        private var type: String? = null
        private var headerData: HashMap<String, String>? = null

        /**
         * Calling execute() here means that constructing the object is enough to send the request,
         * and callers never keep a reference to it.
         */
        constructor(classObject: Any, methodName: String, url: String, body: String?, jsonName: String, postOrGet: String, headerData: HashMap<String, String>?) {
            listener = classObject
            responseMethod = methodName
            reqUrl = url
            this.strJsonName = jsonName
            type = postOrGet
            this.body = body
            this.headerData = headerData
            execute()
        }

        /**
         * Runs on the main thread after doInBackground, so it can show a toast and start
         * activities.
         */
        override fun onPostExecute(result: ReqResponse?) {
            super.onPostExecute(result)
            var jsonString = result?.json
            val key = result?.key
            // When doInBackground caught an exception, the key was never set on the response, so
            // this stops whatever trace key the empty ReqResponse holds.
            FirebasePerformanceImpl.stopTrace(key)
            if (jsonString != null) {
                try {
                    val jsonObject = JSONObject(jsonString)
                    val appContext = DataHelper.appContext
                    // The value is compared through equals with the Int 401, so {"code":401}
                    // parses to an Integer and matches, while {"code":"401"} is a String and does
                    // not.
                    if (appContext != null && jsonObject.has("code") && jsonObject.get("code") == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // On the login screen the 401 is not handled here, so it falls through to
                        // the listener like any other reply.
                        if (appContext !is LoginWithMobileActivity) {
                            Toast.makeText(appContext, "Please login again!!", Toast.LENGTH_LONG).show()
                            DataHelper.clearDefaults(appContext)
                            // The device id is read after clearing the defaults and written back,
                            // so it is the one stored value that survives a forced logout.
                            val deviceId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
                            DataHelper.setDefaults(appContext, "DeviceId", deviceId)
                            DatabaseHelper.clearDatabase(appContext)
                            (appContext as? AdminMainActivity)?.finishAffinity()
                            (appContext as? ParentMainActivity)?.finishAffinity()
                            // The splash screen is opened with a plain intent; the main activities
                            // were already finished just above.
                            appContext.startActivity(Intent(appContext, SplashActivity::class.java))
                            // Returning here means the listener is never called for a session that
                            // has expired.
                            return
                        }
                    }
                } catch (ex: Exception) {
                }
            }
            // Any reply that is not valid JSON makes the empty catch above skip the 401 check and
            // continue here.
            try {
                // Lookup needs a public method with two String parameters. A null jsonString (no
                // reply, an unknown type or a background exception) is still passed on as null.
                this.listener!!.javaClass.getMethod(responseMethod!!, responseMethod!!.javaClass, strJsonName.javaClass)
                        .invoke(this.listener, jsonString, strJsonName)
            } catch (e: Exception) {
                // This runs when the method is missing and also when it throws, because invoke
                // wraps the exception; in the second case the listener's method runs again with
                // "Error".
                showError(this.listener!!, responseMethod!!)
                e.printStackTrace()
            }

        }

        /**
         * The vararg is unused, since execute() is called with no arguments, and all inputs come
         * from the fields.
         */
        override fun doInBackground(vararg p0: Any): ReqResponse {
            var myResponse: ReqResponse?
            val key = FirebasePerformanceImpl.startTrace(strJsonName)
            // Any exception from the handlers is caught below, so this method always returns a
            // response and never throws.
            try {
                var json: String? = null
                //Get request
                if (type == Constants.GET) {
                    // GET requests carry only the URL and headers, and the body field is ignored.
                    json = HttpHandlerGET.makeServiceCall(reqUrl!!, headerData)
                } else if (type == Constants.POST || this.type == Constants.PUT) {

                    // POST and PUT share one handler, which gets the method name; any other type
                    // leaves json null.
                    json = HttpHandlerPOST.makeServiceCall(reqUrl!!, this.body, headerData, if (this.type == Constants.PUT) Constants.PUT else Constants.POST)
                }
                myResponse = ReqResponse()
                myResponse.json = json
                myResponse.key = key
            } catch (e: Exception) {
                // The failure is only logged; the listener later receives a null reply rather than
                // an error.
                Log.d(ContentValues.TAG, "doInBackgroundError:" + e)
                myResponse = ReqResponse()
            }
            // Both branches assign a new ReqResponse, so this assertion cannot fail.
            return myResponse!!
        }


        /**
         * Fallback signal that reuses the listener's own callback, passing "Error" as the reply
         * and an empty label. If that method cannot be found either, the stack trace is printed
         * and nothing else happens.
         */
        fun showError(classObject: Any, methodName: String) {
            try {
                classObject.javaClass.getMethod(methodName, methodName.javaClass, "".javaClass)
                        .invoke(classObject, "Error", "")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
