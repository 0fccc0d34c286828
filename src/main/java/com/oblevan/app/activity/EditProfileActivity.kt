/*
 * Lets the user edit the child profiles held in DataHelper.arrUserMeta, with the change confirmed
 * through OTPActivity. Save runs sendOTP, whose reply arrives in otpResponse. On success
 * OTPActivity opens with request code 1, and a result of 1 carrying an "otp" extra drives
 * updateProfile, whose reply arrives in updateProfileResponse. The adapter is the state these
 * steps share: onCreate builds it from arrUserMeta and updateProfile reads the edits back from it.
 * In admin mode it stays null, so an empty users array is sent.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.iid.FirebaseInstanceId
import com.oblevan.app.R
import com.oblevan.app.model.adapter.EditProfileChildListAdapter
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.RequestManager

import org.json.JSONArray
import org.json.JSONObject

class EditProfileActivity : AppCompatActivity() {

    /**
     * Null in admin mode; otherwise the source of the userid, name and classStd that updateProfile
     * sends.
     */
    private var adapter: EditProfileChildListAdapter? = null
    private var isAdmin: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_edit_profile)

        findViewById<RelativeLayout>(R.id.lytProgressEditProfile).visibility = View.GONE
        isAdmin = intent.getBooleanExtra("isAdmin", false)

        val rvChildList = findViewById<RecyclerView>(R.id.rvEditChildList)
        rvChildList.layoutManager = LinearLayoutManager(applicationContext)
        if (isAdmin) {
            rvChildList.visibility = View.GONE
        } else {
            adapter = EditProfileChildListAdapter(DataHelper.arrUserMeta)
            rvChildList.adapter = adapter
        }

        findViewById<ImageButton>(R.id.btnBackEditProfile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })

        findViewById<Button>(R.id.btnSaveProfile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                sendOTP()
            }
        })
    }

    /**
     * Disables Save while a request runs so a second tap cannot start another. Both response
     * handlers call this with false before anything else.
     */
    private fun showProgress(show: Boolean) {
        findViewById<Button>(R.id.btnSaveProfile).isEnabled = !show
        findViewById<RelativeLayout>(R.id.lytProgressEditProfile).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun sendOTP() {
        if (!DataHelper.checkInternetConnection(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show()
            return
        }

        val obj = JSONObject()
        // A missing token is sent as an empty string rather than left out.
        obj.put("deviceId", FirebaseInstanceId.getInstance().getToken() ?: "")
        obj.put("deviceType", "1")
        // The !! throws if arrUserMeta, its first entry, that entry's profile or its phone is
        // null, and nothing in sendOTP catches it.
        obj.put("mobileNumber", DataHelper.arrUserMeta?.get(0)?.userProfile?.phone!!)

        showProgress(true)
        // The string matches otpResponse below, which nothing in this file calls directly, hence
        // its @Suppress("unused").
        RequestManager.otp(this, "otpResponse", obj.toString())
    }

    @Suppress("unused")
    fun otpResponse(response: String, msg: String) {
        showProgress(false)
        try {
            val jsonResponse = JSONObject(response)
            // Only a "status" of exactly "success" moves on. Any other reply shows the server's
            // "message" if there is one, else a generic error.
            if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                val intent = Intent(this, OTPActivity::class.java)
                intent.putExtra("mobileNumber", DataHelper.arrUserMeta?.get(0)?.userProfile?.phone!!)
                intent.putExtra("from", "profile")
                startActivityForResult(intent, 1)
            } else if (jsonResponse.has("message")) {
                Toast.makeText(this, jsonResponse.getString("message"), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@EditProfileActivity, "Error While Sending OTP", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Reached on unparsable JSON or a null phone. The trailing period tells this toast
            // apart from the no-message case above.
            Toast.makeText(this@EditProfileActivity, "Error While Sending OTP.", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Needs resultCode 1, not Activity.RESULT_OK (-1), plus an "otp" extra. Any other outcome,
        // such as backing out, leaves the profile unsaved and this screen open.
        if (requestCode == 1 && resultCode == 1 && data != null && data.hasExtra("otp")) {
            updateProfile(data.getStringExtra("otp")!!)
        }
    }

    private fun updateProfile(otp: String) {
        if (!DataHelper.checkInternetConnection(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show()
            return
        }
        // Any exception while the request is built is swallowed without a toast, and the overlay
        // is never shown because showProgress(true) comes later.
        try {
            val users = JSONArray()
            // With a null adapter (admin mode) the loop is skipped and users stays empty.
            adapter?.getData()?.forEach { details ->
                val user = JSONObject()
                user.put("userid", details.userProfile.userid)
                user.put("name", details.userProfile.name)
                user.put("classStd", details.userProfile.classStd)
                users.put(user)
            }
            val obj = JSONObject()
            obj.put("deviceId", FirebaseInstanceId.getInstance().getToken() ?: "")
            obj.put("deviceType", "1")
            obj.put("mobileNumber", DataHelper.arrUserMeta?.get(0)?.userProfile?.phone!!)
            obj.put("appVersion", "2.93")
            obj.put("appType", "2")
            obj.put("otp", otp)
            obj.put("users", users)

            showProgress(true)
            RequestManager.updateUserProfile(this, "updateProfileResponse", obj.toString(), DataHelper.getDefaults(this, "authToken"))
        } catch (e: Exception) {
        }
    }

    @Suppress("unused")
    fun updateProfileResponse(response: String, msg: String) {
        showProgress(false)
        try {
            val jsonResponse = JSONObject(response)
            // The server's message is shown whatever the status, so a success can both toast and
            // close.
            if (jsonResponse.has("message")) {
                Toast.makeText(this@EditProfileActivity, jsonResponse.getString("message"), Toast.LENGTH_LONG).show()
            }
            if (jsonResponse.has("status") && jsonResponse.getString("status") == "success") {
                // The opener receives result code 1, the same convention this screen expects from
                // OTPActivity. On any other status the screen stays open for another try.
                setResult(1)
                finish()
            }
        } catch (e: Exception) {
        }
    }
}
