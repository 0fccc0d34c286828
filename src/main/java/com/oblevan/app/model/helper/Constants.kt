/*
 * Holds the app's HTTP method names, log tag and endpoint URLs in a singleton whose init block
 * fills them the first time the object is accessed. The init block first sets the fixed strings,
 * then calls FirebaseConfig.fetchRemoteConfigValues(), copies the base and attendance URLs from
 * FirebaseConfig, and appends fixed paths to the base. Each URL is concatenated only once, so it
 * keeps whatever FirebaseConfig held when init ran, and later config changes do not reach these
 * fields.
 */
package com.oblevan.app.model.helper

import com.oblevan.app.service.FirebaseConfig

object Constants {
    val DatabaseError = "DB Error"

    /**
     * Every lateinit property below is assigned in init, so reading one forces init to run first
     * and never finds it unassigned.
     */
    lateinit var TAG: String
    lateinit var GET: String
    lateinit var POST: String
    lateinit var PUT: String
    lateinit var DELETE: String

    lateinit var BASE_URL: String
    lateinit var ATTENDANCE_URL: String

    lateinit var URL_OTP: String

    lateinit var URL_LOGIN: String
    lateinit var URL_PWC_LOGIN: String
    lateinit var URL_LOGIN_PHONE: String
    lateinit var URL_CONTACT_US: String
    lateinit var URL_PROFILE: String
    lateinit var URL_PWC_PROFILE: String
    lateinit var URL_ROUTE_REFERENCE: String

    lateinit var URL_USER_TRACKING: String
    lateinit var URL_ADMIN_TRACKING: String

    lateinit var URL_LOCATION_SAVE: String
    lateinit var URL_GET_PBP: String
    lateinit var URL_UPDATE_USER_PROFILE: String
    lateinit var URL_CHANGE_IMAGE: String

    lateinit var URL_GET_VEHICLE_LIST: String
    lateinit var URL_GET_VEHICLE_HISTORY: String

    lateinit var URL_NOTIFICATIONS: String
    lateinit var URL_NOTIFICATIONS_DETAILS: String

    lateinit var URL_LOGOUT: String
    lateinit var URL_CHANGE_PASSWORD: String
    lateinit var URL_GET_PASSCODE: String
    lateinit var URL_REQ_PASSCODE: String

    lateinit var URL_ATTENDANCE: String
    lateinit var CTT_URL_ATTENDANCE: String

    lateinit var URL_TERMS_AND_CONDITIONS: String

    /* Guardian Profile */
    lateinit var URL_GET_GUARDIAN: String
    lateinit var URL_EDIT_GUARDIAN: String
    lateinit var URL_DELETE_GUARDIAN: String
    lateinit var URL_ADD_GUARDIAN: String
    lateinit var URL_GET_GUARDIAN_IMAGE: String

    init {
        Constants.GET="GET"
        Constants.POST="POST"
        Constants.PUT="PUT"
        Constants.DELETE="DELETE"
        Constants.TAG = "FLEETAPP"
        Constants.BASE_URL = ""
        Constants.ATTENDANCE_URL = ""

        // This must run before the two reads below, because they copy the FirebaseConfig values as
        // they stand at that moment.
        FirebaseConfig.fetchRemoteConfigValues()

        Constants.BASE_URL = FirebaseConfig.vibgyorbaseUrl
        Constants.ATTENDANCE_URL = FirebaseConfig.vibgyorattendanceUrl

        Constants.URL_LOGIN = BASE_URL + "login"
        Constants.URL_PWC_LOGIN = BASE_URL + "pwc/login"
        Constants.URL_LOGIN_PHONE = BASE_URL + "login/phone"
        // This URL ends in "=", so a caller must append the time zone value to complete the query.
        Constants.URL_CONTACT_US = BASE_URL + "contactus?appType=2&timeZone="
        Constants.URL_PROFILE = BASE_URL + "user/profile?appType=2&deviceType=1&appVersion="
        Constants.URL_PWC_PROFILE = BASE_URL + "pwc/user/profile"
        Constants.URL_OTP = BASE_URL + "otp"

        Constants.URL_ROUTE_REFERENCE = BASE_URL + "route/reference"

        Constants.URL_USER_TRACKING = BASE_URL + "user/track/new"

        Constants.URL_ADMIN_TRACKING = BASE_URL + "admin/track/new"
        Constants.URL_LOCATION_SAVE = BASE_URL + "user/bp"
        Constants.URL_GET_PBP = BASE_URL + "user/bp/route"
        Constants.URL_UPDATE_USER_PROFILE = BASE_URL + "user/profile/update"

        // URLs ending in a slash, like this one and the photo and guardian ones, are prefixes that
        // callers extend with a further segment.
        Constants.URL_GET_VEHICLE_LIST = BASE_URL + "admin/dashboard/"
        Constants.URL_GET_VEHICLE_HISTORY = BASE_URL + "vehicle/history"
        Constants.URL_NOTIFICATIONS = BASE_URL + "user/notification"
        // These absolute URLs, here and below, are not built from BASE_URL, so remote config
        // values do not affect them.
        Constants.URL_NOTIFICATIONS_DETAILS = "https://api.fleetapp.example/api_v2/transport/inform_to_transport.php"
        Constants.URL_LOGOUT = BASE_URL + "logout"
        Constants.URL_CHANGE_PASSWORD = BASE_URL + "user/password/change"
        Constants.URL_CHANGE_IMAGE = BASE_URL + "photo/"
        Constants.URL_GET_PASSCODE = BASE_URL + "passcode"
        Constants.URL_REQ_PASSCODE = BASE_URL + "passcode/generate"
        Constants.CTT_URL_ATTENDANCE= "https://api.fleetapp.example/api_v2/transport/attendance.php"

        Constants.URL_TERMS_AND_CONDITIONS= "https://api.fleetapp.example/api_v2/usertermsconditions/createusertermscondition.php"

        // The attendance endpoint is the remote-config attendance URL itself, with no path
        // appended.
        Constants.URL_ATTENDANCE= Constants.ATTENDANCE_URL
        /*Guardian Profile*/
        Constants.URL_GET_GUARDIAN = BASE_URL + "user/guardian"
        Constants.URL_EDIT_GUARDIAN = BASE_URL + "user/guardian/"
        Constants.URL_DELETE_GUARDIAN = BASE_URL + "user/guardian/remove/"
        // This URL ends in "name=", so a caller must append the guardian's name to complete the
        // query.
        Constants.URL_ADD_GUARDIAN = BASE_URL + "user/guardian?name="
        Constants.URL_GET_GUARDIAN_IMAGE = BASE_URL + "guardian/photo/"

    }
}
