/*
 * Screen for changing the password: it checks that the two entered passwords match, requests an
 * OTP for the stored user's phone number, and opens OTPActivity with request code 2. When
 * OTPActivity returns an OTP, the new password and that OTP are sent to the server. RequestManager
 * receives each response handler only as a name string ("otpResponse", "changePasswordResponse").
 * Every request disables the update button and shows the progress overlay, and each response
 * handler restores both before it parses anything.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.iid.FirebaseInstanceId
import com.oblevan.app.R
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.RequestManager

import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
    }

    /**
     * Reacts to the back area (llLeft) and the update button; clicks on any other view id do
     * nothing.
     */
    fun onClick(view: View) {
        if (view.id == R.id.llLeft) {
            this.finish()

        } else if (view.id == R.id.btnUpdate) {
            if (!DataHelper.checkInternetConnection(this)) {
                Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show()
                return
            }
            val password = findViewById<EditText>(R.id.edtNewPassword).text.toString()
            val confirmPassword = findViewById<EditText>(R.id.edtConfirmNewPassword).text.toString()

            // The strings are compared exactly and untrimmed, so two empty fields also match and
            // still start an OTP request.
            if (password == confirmPassword) {
                sendOTP()
            } else {
                Toast.makeText(this, "Password Mismatch", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun sendOTP() {

        if (!DataHelper.checkInternetConnection(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show()
            return
        }

        val obj = JSONObject()
        // If there is no Firebase token, an empty deviceId is sent.
        obj.put("deviceId", FirebaseInstanceId.getInstance().getToken() ?: "")
        obj.put("deviceType", "1")
        // Precondition: DataHelper.arrUserMeta must hold a first entry whose profile has a phone
        // number; nothing here handles its absence.
        obj.put("mobileNumber", DataHelper.arrUserMeta?.get(0)?.userProfile?.phone!!)

        val btnUpdate = findViewById<Button>(R.id.btnUpdate)
        // The button stays disabled and the overlay visible until otpResponse runs, which blocks
        // repeated OTP requests.
        btnUpdate.isEnabled = false
        val editProgress = findViewById<RelativeLayout>(R.id.progressEditProfile)
        editProgress.visibility = View.VISIBLE

        RequestManager.otp(this, "otpResponse", obj.toString())
    }

    /**
     * Restores the UI first so that every outcome re-enables the button. A status of "success"
     * opens OTPActivity. Otherwise the server's message is shown if one exists, or else a generic
     * error. Unparseable JSON shows the same generic text with a trailing period.
     */
    @Suppress("unused")
    fun otpResponse(response: String, msg: String) {

        val btnUpdate = findViewById<Button>(R.id.btnUpdate)
        btnUpdate.isEnabled = true
        val editProgress = findViewById<RelativeLayout>(R.id.progressEditProfile)
        editProgress.visibility = View.GONE

        try {

            val jsonResponse = JSONObject(response)

            if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {

                val intent = Intent(this, OTPActivity::class.java)
                intent.putExtra("mobileNumber", DataHelper.arrUserMeta?.get(0)?.userProfile?.phone!!)
                intent.putExtra("from", "changePassword")
                // Request code 2 is the only code that onActivityResult acts on.
                startActivityForResult(intent, 2)


            } else if (jsonResponse.has("message")) {
                val errorMessage = jsonResponse.getString("message")
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
            } else {

                Toast.makeText(
                    this@ChangePasswordActivity,
                    "Error While Sending OTP",
                    Toast.LENGTH_LONG
                ).show()
            }

        } catch (e: Exception) {

            Toast.makeText(
                this@ChangePasswordActivity,
                "Error While Sending OTP.",
                Toast.LENGTH_LONG
            ).show()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result code is not checked, so any return from request 2 that carries an "otp" extra
        // goes on to changePassword.
        if (requestCode == 2 && data != null) {
            try {
                if (data.hasExtra("otp")) {
                    val otp = data.getStringExtra("otp")
                    changePassword(otp!!)
                }

            } catch (e: Exception) {
            }
        }
    }

    /**
     * Sends the OTP together with the new password. The password is read from the field at this
     * moment, so edits made while OTPActivity was open are what gets sent.
     */
    fun changePassword(otp:String){
        if (!DataHelper.checkInternetConnection(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show()
            return
        }

        try {
            val obj = JSONObject()
            obj.put("deviceId", FirebaseInstanceId.getInstance().getToken() ?: "")
            obj.put("deviceType", "1")
            obj.put("mobileNumber", DataHelper.arrUserMeta?.get(0)?.userProfile?.phone!!)
            obj.put("appVersion","2.93")
            obj.put("appType", "2")

            // Surrounding spaces are trimmed here, unlike in the match check in onClick: "abc "
            // and "abc " match there, and "abc" is sent.
            obj.put("password", findViewById<EditText>(R.id.edtNewPassword).getText().trim().toString())

            obj.put("otp", otp)


            val btnUpdate = findViewById<Button>(R.id.btnUpdate)
            btnUpdate.isEnabled = false
            val editProgress = findViewById<RelativeLayout>(R.id.progressEditProfile)
            editProgress.visibility = View.VISIBLE


            // The auth token is read from the stored defaults and passed separately from the JSON
            // body.
            val authToken = DataHelper.getDefaults(this, "authToken")

            RequestManager.changePassword(this, "changePasswordResponse", obj.toString(), authToken)

        } catch (e: Exception) {
        }
    }



    /**
     * Any server "message" is shown whatever the status. The screen closes only when status is
     * "success"; otherwise it stays open so the user can retry.
     */
    @Suppress("unused")
    fun changePasswordResponse(response: String, msg: String) {

        val btnUpdate = findViewById<Button>(R.id.btnUpdate)
        btnUpdate.isEnabled = true
        val editProgress = findViewById<RelativeLayout>(R.id.progressEditProfile)
        editProgress.visibility = View.GONE

        try {

            val jsonResponse = JSONObject(response)
            if(jsonResponse.has("message")){
                val errorMessage = jsonResponse.getString("message")
                Toast.makeText(this@ChangePasswordActivity, errorMessage.toString(), Toast.LENGTH_LONG).show()
            }
            if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {

                finish()

            }


        } catch (e: Exception) {


        }
    }
}
