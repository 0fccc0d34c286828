/*
 * Provides the shared login steps for activities that extend it: OTP login, password login and
 * sending an OTP, plus the handlers that read the server replies. Each request body is completed
 * and sent only inside the Firebase instance-id completion listener, so sending waits for the
 * device token. Replies come back to loginResponse or otpResponse, whose names are passed to
 * RequestManager as strings. A successful login stores the token and admin flag with DataHelper
 * and opens the admin or parent main screen, while a successful OTP request opens OTPActivity.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.oblevan.app.R
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.RequestManager

import org.json.JSONObject

open class LoginBaseActivity : AppCompatActivity() {

    /**
     * Optional overlay; every use checks for null, so when it is unset no progress is shown.
     */
    var progressView: RelativeLayout? = null
    /**
     * Assigned only from a fail reply that carries doPayment, so once true it stays true until
     * such a reply says false. For example, a fail reply with doPayment true followed by one
     * without the key shows the payment link both times.
     */
    var doPayment = false
    /**
     * Nothing in this class sets it; when true, a successful OTP reply shows nothing and stays on
     * this screen.
     */
    var isResend = false
    /**
     * Stored by sendOTP so otpResponse can pass it to OTPActivity; sendOTP must run before its
     * reply is handled.
     */
    private var mobileNumber = ""
    /**
     * Set to true by both response handlers and by every offline branch; this class never sets it
     * to false.
     */
    var responseCame = true

    /**
     * type and otp are sent as given; appVersion, deviceType and appType are fixed strings shared
     * with the other two requests.
     */
    fun doLogin(phoneNo:String, otp:String, type:String) {
        if (DataHelper.checkInternetConnection(this)) {
            if(progressView!=null)
            progressView!!.visibility = View.VISIBLE
            val bodyData = JSONObject()
            bodyData.put("type", type)
            bodyData.put("otp", otp)
            bodyData.put("mobileNumber", phoneNo)
            bodyData.put("appVersion", "2.93")
            bodyData.put("deviceType", "1")
            bodyData.put("appType", "2")
            var deviceId = ""
            var instanceId = FirebaseInstanceId.getInstance()
            instanceId.getInstanceId().addOnCompleteListener(OnCompleteListener<InstanceIdResult>{ task ->
                deviceId = (if (task.isSuccessful) task.result?.token else null)?:""
                // An unsuccessful task or a null token leaves deviceId empty and sets hasDeviceId
                // to false.
                bodyData.put("hasDeviceId", if (deviceId.length==0) false else true)
                bodyData.put("deviceId", deviceId)

                RequestManager.login(this, "loginResponse", bodyData.toString())
            })
        } else {
            responseCame = true
            Toast.makeText(this,"No internet connection",Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Same flow as doLogin, but sends the user name as mobileNumber together with the password;
     * the reply also goes to loginResponse.
     */
    fun doLoginWithCredentials(userName:String, pass:String) {
        if (DataHelper.checkInternetConnection(this)) {
            if(progressView!=null)
                progressView!!.visibility = View.VISIBLE
            val bodyData = JSONObject()
            var deviceId = ""
            var instanceId = FirebaseInstanceId.getInstance()
            instanceId.getInstanceId().addOnCompleteListener(OnCompleteListener<InstanceIdResult>{ task ->
                deviceId = (if (task.isSuccessful) task.result?.token else null)?:""
                bodyData.put("mobileNumber", userName)
                bodyData.put("password", pass)
                bodyData.put("deviceId", deviceId)
                bodyData.put("appVersion", "2.93")
                bodyData.put("deviceType", "1")
                bodyData.put("appType", "2")
                bodyData.put("hasDeviceId", if (deviceId.length==0) false else true)

                RequestManager.loginWithCredentials(this, "loginResponse", bodyData.toString())
            })
        } else {
            responseCame = true
            Toast.makeText(this,"No internet connection",Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The number is stored before the connectivity check. Unlike the login calls, the overlay is
     * shown only after the token task finishes.
     */
    fun sendOTP(mobileNumber:String) {
        this.mobileNumber = mobileNumber
        if (DataHelper.checkInternetConnection(this)) {
            val bodyData = JSONObject()

            var deviceId = ""
            var instanceId = FirebaseInstanceId.getInstance()
            instanceId.getInstanceId().addOnCompleteListener(OnCompleteListener<InstanceIdResult>{ task ->
                deviceId = (if (task.isSuccessful) task.result?.token else null)?:""
                bodyData.put("deviceId", deviceId)
                bodyData.put("appVersion", "2.93")
                bodyData.put("deviceType", "1")
                bodyData.put("appType", "2")
                bodyData.put("mobileNumber", mobileNumber)
                if(progressView!=null)
                    progressView!!.visibility = View.VISIBLE

                RequestManager.otp(this, "otpResponse", bodyData.toString())
            })
        } else {
            responseCame = true
            Toast.makeText(this,"No internet connection",Toast.LENGTH_LONG).show()
            if(progressView!=null)
            progressView!!.visibility = View.GONE
        }
    }


    fun loginResponse (response:String,msg:String) {
        responseCame = true
        if(progressView!=null)
        progressView!!.visibility = View.GONE
        try {
            val jsonObj = JSONObject(response)
            val dataObj = jsonObj.optJSONObject("data")
            // A fail reply with data.doPayment true reveals and animates the payment link, then
            // still falls through to the message toast below.
            if (jsonObj.has("status") && (jsonObj.getString("status") == "fail")) {
                if(dataObj != null && dataObj.has("doPayment"))
                    doPayment = dataObj.getBoolean("doPayment")
                if(doPayment){

                    findViewById<TextView>(R.id.makePaymentCredentials).visibility = View.VISIBLE

                    val anim = DataHelper.alphaAnimation()
                    findViewById<TextView>(R.id.makePaymentCredentials).startAnimation(anim)
                }
            }
            if (jsonObj.has("status") && (jsonObj.getString("status") == "success")) {
                // authToken and neotrackToken both receive the same token; isAdmin and normalLogin
                // are stored as strings.
                val token = dataObj.getString("token")
                val admin = dataObj.getBoolean("admin")
                DataHelper.setDefaults(this, "authToken", token)

                DataHelper.setDefaultsToken(this, "neotrackToken", token)

                DataHelper.setDefaults(this, "isAdmin", admin.toString())

                DataHelper.setDefaults(this, "normalLogin", "true")

                var i = Intent()
                // An admin opens AdminMainActivity, anyone else ParentMainActivity; finishing
                // afterwards removes this screen from the back stack.
                if(admin){
                    i.setClass(this@LoginBaseActivity, AdminMainActivity::class.java)
                } else {
                    i.setClass(this@LoginBaseActivity, ParentMainActivity::class.java)
                }

                startActivity(i)
                finish()
            }else if (jsonObj.has("message")) {
                val message = jsonObj.getString("message")
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Failed to login", Toast.LENGTH_LONG).show()
            }
        } catch (e:Exception) {
            Toast.makeText(this, "Failed to login.", Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Follows the same steps as loginResponse for OTP requests, but reveals the makePayment view
     * instead of makePaymentCredentials.
     */
    fun otpResponse(response:String,msg:String) {
        responseCame = true
        if(progressView!=null)
        progressView!!.visibility = View.GONE
        try {
            val jsonObj = JSONObject(response)

            if (jsonObj.has("status") && (jsonObj.getString("status") == "fail")) {
                val dataObj = jsonObj.optJSONObject("data")

                if(dataObj != null && dataObj.has("doPayment"))
                    doPayment = dataObj.getBoolean("doPayment")
                if(doPayment){

                    findViewById<TextView>(R.id.makePayment).visibility = View.VISIBLE

                    val anim = DataHelper.alphaAnimation()
                    findViewById<TextView>(R.id.makePayment).startAnimation(anim)
                }
            }

            if (jsonObj.has("status") && (jsonObj.getString("status") == "success")) {
                    // Navigation passes the number kept by sendOTP and finishes this screen.
                    if (!isResend){
                        val intent = Intent(this, OTPActivity::class.java)
                        intent.putExtra("mobileNumber",mobileNumber)
                        startActivity(intent)
                        finish()
                    }
            }else if (jsonObj.has("message")) {
                val message = jsonObj.getString("message")
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "Error While getting OTP", Toast.LENGTH_LONG).show()
            }
        } catch (e:Exception) {
            Toast.makeText(this, "Error While getting OTP.", Toast.LENGTH_LONG).show()
        }
    }

}
