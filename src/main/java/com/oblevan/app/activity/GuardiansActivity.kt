/*
 * Lists guardians fetched with the stored "authToken", and lets the user delete one, start adding
 * one, and view or generate a passcode. Each action sends a request through RequestManager and
 * passes the name of a handler method of this class as a string (guardiansResponse,
 * deleteGuardianResponse, PasscodeResponse), so those names must stay in step. A successful list
 * load also fetches the current passcode, and a successful delete reloads the list, so the screen
 * refreshes through the response handlers rather than by editing the adapter in place.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.oblevan.app.R
import com.oblevan.app.model.Guardians
import com.oblevan.app.model.adapter.GuardianListAdapter
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.RequestManager

import org.json.JSONObject

class GuardiansActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guardians)

        // The list is set up before the first request, so guardiansResponse only has to attach an
        // adapter.
        val rvList = findViewById<RecyclerView>(R.id.rvGuardianList)
        rvList.setHasFixedSize(true)
        rvList.setLayoutManager(LinearLayoutManager(applicationContext))

        getGuardians()

        val btnBack = findViewById<ImageButton>(R.id.btnBackGuardian)
        btnBack.setOnClickListener(View.OnClickListener { v ->
            finish()
        })

        val addGuardian = findViewById<Button>(R.id.addGuardian)
        // Opens ChangeImageActivity tagged with activity "guardian"; the other three extras are
        // passed blank.
        addGuardian.setOnClickListener(View.OnClickListener { v ->

            val intent = Intent(this@GuardiansActivity, ChangeImageActivity::class.java)
            intent.putExtra("activity","guardian")
            intent.putExtra("image_url","")
            intent.putExtra("guardian_id","")
            intent.putExtra("guardian_name","")
            startActivity(intent)



        })

        val generatePass = findViewById<TextView>(R.id.generatePasscode)
        generatePass.setOnClickListener(View.OnClickListener { v ->
            requestPasscode()
        })

    }

    /**
     * Unlike getGuardians, this checks connectivity first and shows a toast instead of sending
     * when offline.
     */
    fun deleteGuardian(id:String){
        try{
            if(DataHelper.checkInternetConnection(this)){
                val token = DataHelper.getDefaults(this@GuardiansActivity,"authToken")
                RequestManager.deleteGuardian(this@GuardiansActivity, "deleteGuardianResponse", "",token,id)
            } else {
                Toast.makeText(this@GuardiansActivity, "No internet connection.", Toast.LENGTH_SHORT).show()
            }
        }catch (e:Exception){

        }
    }

    /**
     * Reads only the top-level status: "success" reloads the whole list through getGuardians; any
     * other status or an unparsable body shows the same error toast.
     */
    fun deleteGuardianResponse(response:String,type:String){
        try{
            val jsonObject = JSONObject(response)
            if (jsonObject.has("status") && (jsonObject.getString("status") == "success")){
                Toast.makeText(this@GuardiansActivity, "Guardian Removed.", Toast.LENGTH_SHORT).show()
                getGuardians()
            } else {
                Toast.makeText(this@GuardiansActivity, "Error while deleting guardian.", Toast.LENGTH_SHORT).show()
            }
        }catch (e:Exception){
            Toast.makeText(this@GuardiansActivity, "Error while deleting guardian.", Toast.LENGTH_SHORT).show()
        }
    }

    fun getGuardians() {
        try {
            // The overlay stays visible until guardiansResponse hides it.
            var lytProgress = findViewById<RelativeLayout>(R.id.lytProgressGuardians)
            lytProgress.visibility = View.VISIBLE
            val token = DataHelper.getDefaults(this@GuardiansActivity,"authToken")
            RequestManager.getGuardian(this@GuardiansActivity, "guardiansResponse", "",token)
        } catch (e: Exception) {

        }
    }

    fun guardiansResponse(response: String, type: String) {
        try {
            var lytProgress = findViewById<RelativeLayout>(R.id.lytProgressGuardians)
            lytProgress.visibility = View.GONE
            // A "Request Timeout" reply or one containing "Service Unavailable" hides the overlay
            // but leaves the current list unchanged.
            if (response != "Request Timeout" && !response.contains("Service Unavailable")) {
                var gson = GsonBuilder().create()
                var guardians: Guardians? = gson.fromJson(response, Guardians::class.java)
                if (guardians!!.status != null) {
                    // Both spellings count as success. The passcode is fetched on every successful
                    // load, before the list is shown.
                    if ((guardians.status == "success") || (guardians.status == "sucess")) {
                        getPasscode()
                        var listData = guardians.data

                        if (listData != null) {
                            // A new adapter replaces the old one on each load; a null data list
                            // leaves the previous adapter in place.
                            val rvListAdapter = GuardianListAdapter(this@GuardiansActivity, listData)
                            val rvList = findViewById<RecyclerView>(R.id.rvGuardianList)
                            rvList!!.adapter = rvListAdapter
                        }
                    }
                }
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Reads the existing passcode without a connectivity check; its reply goes to the same handler
     * as requestPasscode.
     */
    fun getPasscode(){
        try{
            val token = DataHelper.getDefaults(this@GuardiansActivity, "authToken")
            RequestManager.getPasscode(this@GuardiansActivity,"PasscodeResponse",token)
        } catch (e:Exception){
        }
    }

    /**
     * Asks the server for a new passcode; the reply is shown by PasscodeResponse exactly like a
     * fetched one.
     */
    fun requestPasscode(){
        try{
            if(DataHelper.checkInternetConnection(this)){
                val token = DataHelper.getDefaults(this@GuardiansActivity, "authToken")
                RequestManager.reqPasscode(this@GuardiansActivity,"PasscodeResponse",token)
            } else {
                Toast.makeText(this@GuardiansActivity, "No internet connection.", Toast.LENGTH_SHORT).show()
            }
        } catch (e:Exception){
        }
    }

    /**
     * Expects a body like {"data":{"passCode":"1234"}}, which puts 1234 in txtPasscode. A missing
     * data object throws and is caught, giving the same toast as a missing passCode.
     */
    fun PasscodeResponse(response:String,type:String){
        try{
            val jsonObject = JSONObject(response).getJSONObject("data")
            if(jsonObject.has("passCode")){
                var code = jsonObject.getString("passCode")
                var txtPasscode = findViewById<TextView>(R.id.txtPasscode)
                txtPasscode.setText(code)
            } else {
                Toast.makeText(this@GuardiansActivity, "Error while getting passcode.", Toast.LENGTH_SHORT).show()
            }
        }catch (e:Exception) {
            Toast.makeText(this@GuardiansActivity, "Error while getting passcode.", Toast.LENGTH_SHORT).show()
        }
    }

}
