/*
 * A splash screen that stores launch-wide values and then routes the user onward. onCreate checks
 * for the network-state permission and calls navigate() directly only when nothing is missing;
 * otherwise navigate() runs from onRequestPermissionsResult once the dialog returns. navigate()
 * writes the screen size and a log file name into DataHelper, and writes a device id and any
 * notification ids into the stored defaults. It then opens the admin, parent or mobile login
 * screen, depending on the stored auth token and admin flag.
 */
package com.oblevan.app.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.oblevan.app.R
import com.oblevan.app.model.helper.DataHelper
import java.util.Date

class SplashActivity : AppCompatActivity() {

    private val permissions = arrayOf(Manifest.permission.ACCESS_NETWORK_STATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // Set on every creation, before the permission check decides whether navigate() runs now
        // or later from the permission callback.
        DataHelper.appContext = this
        // A false result means a permission request has started, so navigation is left to
        // onRequestPermissionsResult.
        if (checkPermissions())
            navigate()
    }

    private fun navigate() {
        // Resets initLog to the string "false" on every pass through navigate().
        DataHelper.setDefaults(this, "initLog", "false")
        try {
            // Any exception here leaves DataHelper's width and height at whatever values they
            // already held.
            val display = this.windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x
            val height = size.y
            DataHelper.screenWidth = width
            DataHelper.screenHeight = height
        } catch (ignored: Exception) {
        }

        // The name embeds Date().toString(), so it changes on each launch and contains spaces and
        // colons.
        DataHelper.logFileName = "log" + Date().toString() + ".txt"
        // Routing at the end depends only on these two stored strings.
        val userToken = DataHelper.getDefaults(this, "authToken")
        val isAdmin = DataHelper.getDefaults(this, "isAdmin")
        try {
            // The device id is written only when none is stored, so later launches keep the first
            // value.
            if (DataHelper.getDefaults(this, "DeviceId").isEmpty()) {
                DataHelper.setDefaults(
                    this, "DeviceId", Settings.Secure.getString(
                        applicationContext.contentResolver, Settings.Secure.ANDROID_ID
                    )
                )
            }
        } catch (e: Exception) {
            // A fixed fallback string is stored if reading the secure setting fails.
            DataHelper.setDefaults(this, "DeviceId", "livetest")
        }
        val intent = this.intent
        val extras = intent.extras
        if (extras != null) {
            val userId = extras.getString("userid")
            val vehicleId = extras.getString("vehicleid")
            // Both extras must be present; if either is missing, nothing is stored and earlier
            // notification values remain.
            if (vehicleId != null && userId != null) {
                DataHelper.setDefaults(this, "notification_userId", userId)
                DataHelper.setDefaults(this, "notification_vehicleid", vehicleId)
            }
        }
        // Any non-empty token skips login. isAdmin must equal exactly "true" to reach the admin
        // screen; any other value, including empty, opens the parent screen.
        if (userToken.isNotEmpty()) {
            val i = Intent(
                this,
                if (isAdmin.equals("true")) AdminMainActivity::class.java else ParentMainActivity::class.java
            )
            startActivity(i)
            finish()
        } else {
            startActivity(Intent(this, LoginWithMobileActivity::class.java))
            finish()
        }
    }

    /**
     * Gathers every listed permission not yet granted and requests them together under code 100,
     * which onRequestPermissionsResult matches.
     */
    private fun checkPermissions(): Boolean {
        val listPermissionsNeeded = mutableListOf<String>()
        for (perm in permissions) {
            if (ContextCompat.checkSelfPermission(this, perm)
                != PackageManager.PERMISSION_GRANTED
            ) {
                listPermissionsNeeded.add(perm)
            }
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                listPermissionsNeeded.toTypedArray(),
                100
            )
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the first grant result is inspected. A denial adds a toast but still calls
        // navigate(), so the app continues either way.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigate()
            } else {
                Toast.makeText(this, "Permissions Denied.", Toast.LENGTH_LONG).show()
                navigate()
            }
        }
    }
}
