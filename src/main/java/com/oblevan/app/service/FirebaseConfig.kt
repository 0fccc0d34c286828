/*
 * Holds app-wide settings read from Firebase Remote Config as plain mutable fields on a singleton
 * object. On first access, the init block sets up the Remote Config instance, loads defaults from
 * an XML resource, and copies the current values into the fields. Callers then run
 * fetchRemoteConfigValues, which asynchronously pulls newer values, activates them on success and
 * copies them again. Code that reads the fields before the fetch completes sees the defaults or
 * the values activated earlier.
 */
package com.oblevan.app.service

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.oblevan.app.R

object FirebaseConfig {

    var payment_url: String? = ""
    var make_payment: String? = ""
    var analyticsCollectionTime: Long =0
    var triggerTime : Long =0
    var vibgyorbaseUrl : String = ""
    var trackingNotAvailable : String = ""
    var trackingMessage : String = ""
    var appVersion : Double = 0.0
    var showUpdatePopup : Boolean = false
    var mandatoryUpdate : Boolean = false
    var showMapLayers : Boolean = false
    var showTrafficLayer : Boolean = false
    var ratingPopupTime : Long =0
    var ratingPopupMessage : String = ""
    var showRatingPopup : Boolean = false
    var dailyImageUrl : String = ""
    var showDailyImage : Boolean = false
    var ratingMaxvalue : Long =0
    var ratingPopupDays : Long =0
    var offersJson : String = ""
    var showOffers : Boolean = false
    var showAttendance : Boolean = false
    var showGuardians : Boolean = false
    var guardianCount : String = ""
    /**
     * Becomes true only after a successful fetch and activation. Nothing here sets it back to
     * false, so it stays true even if a later fetch fails.
     */
    var fetchDone : Boolean = false
    var pwcEnabled : Boolean = false
    var vibgyorattendanceUrl : String = ""
    var isBusAttendance : Boolean = false
    var showBusAttendancePopup : Boolean = false
    var termsandConditionsTitle : String = ""
    var termsandConditionsDesc : String = ""
    private var firebaseRemoteConfig : FirebaseRemoteConfig? = null
    var showPasscode : Boolean = false
    var vibShowGuardian : Boolean = false

    /**
     * Runs once, on first use of the object. Defaults are set before applyRemoteConfig so every
     * field starts with a configured value rather than its Kotlin initializer.
     */
    init {
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // Developer mode affects how the library throttles fetches; it does not change which
        // values are read.
        firebaseRemoteConfig?.setConfigSettings(FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(true).build())
        firebaseRemoteConfig?.setDefaults(R.xml.default_config)
        applyRemoteConfig()
    }

    /**
     * Returns at once; the listener runs later, when the fetch task finishes.
     */
    fun fetchRemoteConfigValues() {
        // Cached values older than an hour (3600 s) are fetched again
        firebaseRemoteConfig?.fetch(3600)?.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                firebaseRemoteConfig?.activateFetched()
                fetchDone=true
            }
            // Runs whether or not the fetch succeeded. On failure, the fields are re-read from the
            // values already active or from the XML defaults.
            applyRemoteConfig()
        }
    }

    /**
     * Copies one Remote Config key into each field. A key missing from both the fetched data and
     * the XML defaults yields the library's static default: empty string, 0, 0.0 or false.
     */
    fun applyRemoteConfig() {
        // Only these two fields use safe calls and are nullable; the rest use !! on the same
        // instance.
        payment_url = firebaseRemoteConfig?.getString("payment_url")
        make_payment = firebaseRemoteConfig?.getString("make_payment")
        analyticsCollectionTime = firebaseRemoteConfig!!.getLong("analytics_collection_time")
        triggerTime = firebaseRemoteConfig!!.getLong("oblevan_trigger_time")
        // Key names do not always match field names; for example, this field reads the
        // "oblevan_base_url" key.
        vibgyorbaseUrl = firebaseRemoteConfig!!.getString("oblevan_base_url")
        trackingNotAvailable = firebaseRemoteConfig!!.getString("oblevan_tracking_not_available")
        trackingMessage = firebaseRemoteConfig!!.getString("oblevan_tracking_message")
        appVersion = firebaseRemoteConfig!!.getDouble("oblevan_app_version")
        showUpdatePopup = firebaseRemoteConfig!!.getBoolean("oblevan_show_update_popup")
        showMapLayers = firebaseRemoteConfig!!.getBoolean("show_map_layers")
        showTrafficLayer = firebaseRemoteConfig!!.getBoolean("show_traffic_layer")
        ratingPopupTime = firebaseRemoteConfig!!.getLong("oblevan_rating_popup_time")
        ratingPopupMessage = firebaseRemoteConfig!!.getString("rating_popup_message")
        showRatingPopup = firebaseRemoteConfig!!.getBoolean("oblevan_show_rating_popup")
        dailyImageUrl = firebaseRemoteConfig!!.getString("daily_image_url")
        showDailyImage = firebaseRemoteConfig!!.getBoolean("show_daily_image")
        ratingMaxvalue = firebaseRemoteConfig!!.getLong("rating_max_value")
        ratingPopupDays = firebaseRemoteConfig!!.getLong("rating_popup_days")
        offersJson = firebaseRemoteConfig!!.getString("offers_json")
        showOffers = firebaseRemoteConfig!!.getBoolean("show_offers")
        showAttendance = firebaseRemoteConfig!!.getBoolean("show_attendance")
        // This field and vibShowGuardian read two different keys, "show_guardians" and
        // "oblevan_show_guardians".
        showGuardians = firebaseRemoteConfig!!.getBoolean("show_guardians")
        guardianCount = firebaseRemoteConfig!!.getString("guardian_count")
        pwcEnabled = firebaseRemoteConfig!!.getBoolean("pwc_enabled_debug")
        mandatoryUpdate = firebaseRemoteConfig!!.getBoolean("oblevan_mandatory_update")
        vibgyorattendanceUrl = firebaseRemoteConfig!!.getString("oblevan_attendance_url")
        isBusAttendance = firebaseRemoteConfig!!.getBoolean("is_bus_attendance")
        showBusAttendancePopup = firebaseRemoteConfig!!.getBoolean("show_bus_attendance_popup")
        termsandConditionsTitle = firebaseRemoteConfig!!.getString("oblevan_terms_and_conditions_title")
        termsandConditionsDesc = firebaseRemoteConfig!!.getString("oblevan_terms_and_conditions_desc")
        showPasscode = firebaseRemoteConfig!!.getBoolean("show_passcode")
        vibShowGuardian = firebaseRemoteConfig!!.getBoolean("oblevan_show_guardians")
    }
}
