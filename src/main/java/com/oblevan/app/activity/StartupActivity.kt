/*
 * An entry screen that always forwards to SplashActivity. When the launching intent carries both
 * container-app token extras, it copies them into the new intent and closes the whole task with
 * finishAffinity; otherwise it starts the splash plainly and finishes only itself. logoutResponse
 * handles a server reply: on a "success" status it wipes stored defaults and the database,
 * restores the device id, blanks the auth token and restarts the splash screen.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.oblevan.app.R
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.DatabaseHelper
import com.oblevan.app.service.FirebaseConfig
import org.json.JSONObject

class StartupActivity : AppCompatActivity() {

    /**
     * Filled only when both container extras are present; otherwise both stay empty, and
     * logoutResponse forwards the empty strings.
     */
    var oAuthToken: String = ""
    var oAuthRefreshToken: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_startup)
        Log.d(
            "riverdale",
            "oncreate-Startup"
        )
        // Both extras are required. A null value in either becomes an empty string rather than
        // falling back to the other branch.
        if (intent.hasExtra("containerAppAuthToken") && intent.hasExtra("containerAppAuthRefreshToken")) {
            oAuthToken = intent.getStringExtra("containerAppAuthToken") ?: ""
            oAuthRefreshToken = intent.getStringExtra("containerAppAuthRefreshToken") ?: ""
            Log.d(
                "riverdale",
                "containerAppAuthToken - " + oAuthToken + " - containerAppAuthRefreshToken - " + oAuthRefreshToken
            )
            DataHelper.getDefaults(this, "authToken")
            FirebaseConfig.pwcEnabled
            val i = Intent(this, SplashActivity::class.java)
            i.putExtra("containerAppAuthToken", oAuthToken)
            i.putExtra("containerAppAuthRefreshToken", oAuthRefreshToken)
            startActivity(i)
            // finishAffinity closes every activity of this task below this one as well, unlike the
            // plain finish() in the other branch.
            finishAffinity()
        } else {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }

    fun logoutResponse(response: String, type: String) {
        try {
            Log.d("riverdale", "logoutResponse-Startup")
            // Malformed JSON, or a missing "status" key (JSONObject.get throws), is swallowed by
            // the catch below and leaves all state unchanged.
            val jsonObject = JSONObject(response)
            if (jsonObject["status"] != null) {
                if (jsonObject["status"] == "success") {
                    // clearDefaults also removes the device id, so it is re-read from ANDROID_ID
                    // right away. authToken is then set to "" so SplashActivity's isNotEmpty check
                    // routes to login.
                    DataHelper.clearDefaults(this)
                    DataHelper.setDefaults(
                        this,
                        "DeviceId",
                        Settings.Secure.getString(
                            this.applicationContext.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                    )
                    DatabaseHelper.clearDatabase(this)
                    DataHelper.setDefaults(this, "authToken", "")
                    val i = Intent(this, SplashActivity::class.java)
                    i.putExtra("oAuthToken", oAuthToken)
                    i.putExtra("oAuthRefreshToken", oAuthRefreshToken)
                    startActivity(i)
                    finish()
                }
            }
        } catch (e: Exception) {
        }
    }
}
