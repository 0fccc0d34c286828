/*
 * Shows the signed-in user's profile: name, phone and address, plus either a child list for a
 * parent or the school name and vehicle count for an admin. Guardian and passcode sections are
 * shown or hidden by remote-config flags, the isAdmin and showGuardians intent extras, and server
 * replies. Profile entries come from the shared DataHelper.arrUserMeta, and cloneData keeps a
 * snapshot in arrMainData so the entries can be written back if an edit does not return result
 * code 1. Each RequestManager call is given a string matching the name of one of the public
 * response methods below, and those methods parse the reply and update the views. A successful
 * guardian load is what triggers the passcode fetch.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.Window
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.GsonBuilder
import com.oblevan.app.R
import com.oblevan.app.model.Guardians
import com.oblevan.app.model.UserMeta
import com.oblevan.app.model.adapter.ChildListAdapter
import com.oblevan.app.model.adapter.GuardianListAdapter
import com.oblevan.app.model.helper.Constants
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.RequestManager
import com.oblevan.app.service.FirebaseConfig

import org.json.JSONObject

class ProfileActivity : AppCompatActivity() {


    /**
     * Assigned from DataHelper.arrUserMeta in initData; copyData overwrites its entries by index
     * and assigns it back to DataHelper.arrUserMeta.
     */
    private var arrUserMeta: Array<UserMeta.UserMetaDetails>? = null
    /**
     * Snapshot of arrUserMeta's entries made by cloneData; onActivityResult writes these back when
     * the edit screen returns any result code other than 1.
     */
    private var arrMainData: ArrayList<UserMeta.UserMetaDetails>? = null
    /**
     * Chooses between the admin layout (school and vehicles) and the parent layout (children,
     * guardians and passcode) in initData, and blocks the guardian list in guardiansResponse.
     */
    private var isAdmin: Boolean = false
    /**
     * Copied from FirebaseConfig once in onCreate and checked again in guardiansResponse.
     */
    var vibShowGuardian: Boolean = false
    var vibShowPasscode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_profile)

        var txtNoNetworkProfile = findViewById<CardView>(R.id.txtNoNetworkProfile)
        txtNoNetworkProfile!!.visibility = View.GONE

        var lytProgressProfile = findViewById<RelativeLayout>(R.id.lytProgressProfile)
        lytProgressProfile.visibility = View.GONE

        // Any exception in this block is swallowed, including a missing view or a null arrUserMeta
        // inside initData, so the button listeners below are still attached.
        try {
            if(intent.hasExtra("isAdmin")) {
                isAdmin = intent.getBooleanExtra("isAdmin",false)
            }
            // The flags are read right after the fetch call, so they hold whatever values
            // FirebaseConfig has at that moment.
            FirebaseConfig.fetchRemoteConfigValues()
            vibShowGuardian = FirebaseConfig.vibShowGuardian
            vibShowPasscode =  FirebaseConfig.showPasscode
            // A false remote passcode flag hides the passcode section whether or not the
            // showGuardians extra is present.
            if(vibShowPasscode == false){
                findViewById<RelativeLayout>(R.id.passcode)!!.visibility = View.GONE
                findViewById<LinearLayout>(R.id.passcodeLayout)!!.visibility = View.GONE
            }
                // Runs only when the caller supplied showGuardians; for example
                // showGuardians=false hides both the passcode and guardian sections even if both
                // remote flags are true. Without the extra, guardiansResponse decides the guardian
                // section's visibility.
                if (intent.hasExtra("showGuardians")){
             var showGuardianIcon = intent.getBooleanExtra("showGuardians",false)
                if (vibShowPasscode == false || showGuardianIcon == false){
                        findViewById<RelativeLayout>(R.id.passcode)!!.visibility = View.GONE
                        findViewById<LinearLayout>(R.id.passcodeLayout)!!.visibility = View.GONE
                    }

                if (vibShowGuardian == false || showGuardianIcon == false){
                    findViewById<RelativeLayout>(R.id.lytGuardian)!!.visibility = View.GONE
                    findViewById<RecyclerView>(R.id.rvGuardianList)!!.visibility = View.GONE
                    findViewById<Button>(R.id.addGuardian)!!.visibility = View.GONE

                }
            }
            initData()
        } catch (e: Exception) {
        }

        findViewById<ImageButton>(R.id.btnBackProfile)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                finish()
            }
        })

        // Must follow initData, which fills arrUserMeta; if arrUserMeta is still null, cloneData
        // catches the exception and leaves arrMainData as an empty list.
        cloneData()

        findViewById<ImageButton>(R.id.btnEditProfile)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (DataHelper.checkInternetConnection(this@ProfileActivity)) {
                    val intent = Intent(this@ProfileActivity, EditProfileActivity::class.java)
                    intent.putExtra("isAdmin",isAdmin)
                    // onActivityResult branches on resultCode, not on this request code of 1.
                    startActivityForResult(intent, 1)
                } else {
                    // Offline taps only shake the warning banner; nothing is opened.
                    doAnimation()
                }
            }
        })

        findViewById<RecyclerView>(R.id.rvGuardianList)!!.setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rvGuardianList)!!.layoutManager = LinearLayoutManager(applicationContext)
        // The list stays empty until guardiansResponse sets an adapter.
        getGuardians()

        findViewById<Button>(R.id.addGuardian)!!.setOnClickListener( object  : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Opens the image screen in guardian mode with empty id, name and image, then
                // finishes this screen, so the profile is rebuilt from scratch when the user comes
                // back.
                var intent =  Intent(this@ProfileActivity, ChangeImageActivity::class.java)
                intent.putExtra("activity","guardian")
                intent.putExtra("image_url","")
                intent.putExtra("guardian_id","")
                intent.putExtra("guardian_name","")
                startActivity(intent)
                finish()
            }
        })

        findViewById<TextView>(R.id.generatePasscode)!!.setOnClickListener( object  : View.OnClickListener{
            override fun onClick(p0: View?) {
             requestPasscode()
            }
        })
    }

    /**
     * Uses the stored authToken; deleteGuardianResponse handles the reply.
     */
    fun deleteGuardian( id: String ) {
        try {
            if (DataHelper.checkInternetConnection(this)) {
                var token = DataHelper.getDefaults(this, "authToken")
                RequestManager.deleteGuardian(this, "deleteGuardianResponse", "", token, id)
            } else {
                Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception){}
    }

    /**
     * Only a status of exactly "success" counts. A JSON parse failure shows the same error toast
     * as a failure status.
     */
    fun deleteGuardianResponse( response: String , type: String ) {
        try {

            val jsonObject = JSONObject(response)

            if (jsonObject.has("status") && jsonObject.getString("status") == "success") {
                    Toast.makeText(this, "Guardian Removed.", Toast.LENGTH_SHORT).show()
                getGuardians()
                // recreate rebuilds the activity, and onCreate issues another guardian request of
                // its own.
                recreate()
            }else {
                Toast.makeText(this, "Error while deleting guardian.", Toast.LENGTH_SHORT).show()
            }
        } catch ( e: Exception ){
            Toast.makeText(this, "Error while deleting guardian.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The spinner stays visible until guardiansResponse hides it; if this method throws, it is
     * never hidden.
     */
    fun getGuardians() {
        try {
            findViewById<RelativeLayout>(R.id.lytProgressGuardians)!!.visibility = View.VISIBLE
        var token = DataHelper.getDefaults(this, "authToken")
        RequestManager.getGuardian( this , "guardiansResponse" ,  ""  , token )
        } catch (e: Exception ){}
    }

    fun guardiansResponse( response : String , type : String ) {
        try {
            findViewById<RelativeLayout>(R.id.lytProgressGuardians)!!.visibility = View.GONE

            // Plain-text sentinels from the request layer skip parsing, which leaves the guardian
            // section as it was.
            if(response != "Request Timeout" && !response.contains("Service Unavailable")){
                val gson = GsonBuilder().create()
                val guardians = gson.fromJson(response, Guardians::class.java)

                if (guardians?.status != null ) {
                    // Both spellings of the status are accepted. Only here is getPasscode called,
                    // so the passcode is fetched only after a successful guardian load.
                    if( guardians.status == "success" || guardians.status == "sucess"){
                        getPasscode()
                        val data  = guardians.data
                        // The extra defaults to true here, so a missing showGuardians does not
                        // hide the list. Admins never get the adapter.
                        if( data != null && vibShowGuardian == true && !isAdmin && intent.getBooleanExtra("showGuardians", true) ){
                            findViewById<RelativeLayout>(R.id.lytGuardian)!!.visibility = View.VISIBLE
                            val adapter = GuardianListAdapter( this , data )
                            findViewById<RecyclerView>( R.id.rvGuardianList )!!.adapter = adapter

                        }else {
                            findViewById<RelativeLayout>(R.id.lytGuardian)!!.visibility = View.GONE
                        }
                    }
                }
            }
        } catch ( e : Exception ){}
    }

    /**
     * Unlike requestPasscode, this does not check connectivity first; both send their reply to
     * PasscodeResponse.
     */
    fun getPasscode( ) {
        try {
            var token = DataHelper.getDefaults(this@ProfileActivity, "authToken")
            RequestManager.getPasscode( this , "PasscodeResponse", token)
        } catch ( e: Exception ){

        }
    }

    /**
     * Runs when the generatePasscode text is tapped.
     */
    fun requestPasscode( ) {
        try {

            if( DataHelper.checkInternetConnection(this)){
                var token = DataHelper.getDefaults(this@ProfileActivity, "authToken")
                RequestManager.reqPasscode( this , "PasscodeResponse", token)
            } else {
                Toast.makeText(this, "No internet connection.", Toast.LENGTH_SHORT).show()
            }
        } catch ( e: Exception ){

        }
    }

    /**
     * Expects {"data":{"passCode":...}}. If "data" is missing, getJSONObject throws and the shown
     * passcode text is left unchanged.
     */
    fun PasscodeResponse( response : String, type : String){
       try{
           val jsonObject = JSONObject(response)
           var passCodedata = jsonObject.getJSONObject("data")

           if(passCodedata.has("passCode")){
               val passcode = passCodedata.getString("passCode")

               findViewById<TextView>(R.id.txtPasscode)!!.text = passcode
           } else{
               findViewById<TextView>(R.id.txtPasscode)!!.text = "Not available"
           }

       } catch ( e: Exception ){

       }
    }


    /**
     * Copies element references into a new list, so arrMainData holds the same UserMetaDetails
     * objects, not copies of them.
     */
    private fun cloneData() {
        try {
            this.arrMainData = ArrayList<UserMeta.UserMetaDetails>()

            for (i in this.arrUserMeta!!.indices) {
                if (this.arrMainData != null) {
                    this.arrMainData!!.add(this.arrUserMeta!![i])
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Moves the banner 0 to 20 px horizontally over 750 ms, and CycleInterpolator(7f) swings it
     * back and forth seven times as a shake. The banner is hidden again after 2000 ms.
     */
    private fun doAnimation() {
        try {
            val mAnimation = TranslateAnimation(0f, 20f, 0f, 0f)
            mAnimation.duration = 750
            mAnimation.interpolator = CycleInterpolator(7f)

            if (!DataHelper.checkInternetConnection(this)) {
                findViewById<TextView>(R.id.txtNoNetworkMsgProfile).text = "No internet connection!!"
            }
            findViewById<CardView>(R.id.txtNoNetworkProfile)!!.visibility = View.VISIBLE
            findViewById<CardView>(R.id.txtNoNetworkProfile).startAnimation(mAnimation)
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    findViewById<CardView>(R.id.txtNoNetworkProfile).visibility = View.GONE
                }
            }, 2000)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows the slow-connection banner and retries the profile request after 5000 ms if online;
     * otherwise it only changes the banner text. The banner is not hidden here.
     */
    private fun setInternetSlowMessage() {
        try {
            findViewById<CardView>(R.id.txtNoNetworkProfile).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtNoNetworkMsgProfile).text = "Slow connection. Fetching data from server... Last updated few mins ago"
            findViewById<TextView>(R.id.txtNoNetworkMsgProfile).setPadding(toDip(10f), 0, toDip(10f), 0)

            Handler().postDelayed(object : Runnable {
                override fun run() {
                    if (DataHelper.checkInternetConnection(this@ProfileActivity)) {
                        val token = DataHelper.getDefaults(this@ProfileActivity, "authToken")
                        RequestManager.profile(this@ProfileActivity, "profileResponse", token)
                    } else {
                        findViewById<TextView>(R.id.txtNoNetworkMsgProfile).text = "No internet connection!!"
                    }
                }
            }, 5000)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Converts dp to pixels rounded to the nearest whole pixel: at density 2.75, 10 dp gives 27.5
     * + 0.5 = 28 px.
     */
    fun toDip(valueDips: Float): Int {
        val scale = resources.displayMetrics.density
        return (valueDips * scale + 0.5f).toInt()
    }

    /**
     * The stored "schoolPosition" indexes arrUserMeta only in admin mode; the parent layout always
     * reads entry 0.
     */
    private fun initData() {
       this. arrUserMeta = DataHelper.arrUserMeta
        val position = DataHelper.getDefaultsInt(this, "schoolPosition")
        if(isAdmin) {
            findViewById<RecyclerView>(R.id.rvChildList)!!.visibility = View.GONE
            findViewById<ImageButton>(R.id.btnEditProfile)!!.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.lytChild)!!.visibility = View.GONE
            findViewById<LinearLayout>(R.id.lytSchoolName)!!.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lytTotalVehicles)!!.visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.passcode)!!.visibility = View.GONE
            findViewById<LinearLayout>(R.id.passcodeLayout)!!.visibility = View.GONE
            findViewById<RelativeLayout>(R.id.lytGuardian)!!.visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvGuardianList)!!.visibility = View.GONE
            findViewById<Button>(R.id.addGuardian)!!.visibility = View.GONE
            // Falls back to 0 when the caller did not pass vehicleCount.
            findViewById<TextView>(R.id.txtTotalVehicles)!!.text = intent.getIntExtra("vehicleCount",0).toString()
            findViewById<TextView>(R.id.txtSchoolName)!!.text = this.arrUserMeta!![position].getSchoolDetails().getName()
        } else {
            findViewById<LinearLayout>(R.id.lytSchoolName)!!.visibility = View.GONE
            findViewById<LinearLayout>(R.id.lytTotalVehicles)!!.visibility = View.GONE
            findViewById<RecyclerView>(R.id.rvChildList)!!.setHasFixedSize(true)
            val linearLayoutManager: LinearLayoutManager
            linearLayoutManager = LinearLayoutManager(getApplicationContext())
            findViewById<RecyclerView>(R.id.rvChildList)!!.layoutManager = linearLayoutManager
            findViewById<RecyclerView>(R.id.rvChildList)!!.isNestedScrollingEnabled = false
            // The adapter gets the whole array, one entry per row.
            val adapter = ChildListAdapter(this, this.arrUserMeta!!, false)
            findViewById<RecyclerView>(R.id.rvChildList)!!.adapter = adapter
        }

        // For example, a parent with schoolPosition 2 still sees entry 0's phone and address,
        // while an admin sees entry 2's.
        var details  = if (this.arrUserMeta != null) arrUserMeta!![if (!this.isAdmin) 0 else position] else null
        if (details != null) {
            findViewById<TextView>(R.id.txtMobileNumber)!!.text = details.getUserProfile()!!.getPhone()
            findViewById<TextView>(R.id.txtAddress)!!.text = details.getUserProfile()!!.getAddress()
            var txtName = findViewById<TextView>(R.id.txtName)
            // Parents see the parent name field; admins see the plain name field.
            txtName.text = if (!isAdmin) details.getUserProfile()!!.getParentName() else details.getUserProfile()!!.getName()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result code of 1 reloads the profile from the server. Any other code writes the
        // arrMainData snapshot back through copyData.
        if (resultCode == 1) {
            if(DataHelper.checkInternetConnection(this)){
                var lytProgressProfile = findViewById<RelativeLayout>(R.id.lytProgressProfile)
                lytProgressProfile.visibility = View.VISIBLE
                RequestManager.profile(this,"profileResponse",DataHelper.getDefaults(this, "authToken"))
            } else {
                findViewById<TextView>(R.id.txtNoNetworkMsgProfile).text = "No internet connection!!"
            }
        } else {
            copyData(null,arrMainData)
        }
    }

    /**
     * The spinner is hidden before the response is checked. A timeout or "Service Unavailable"
     * goes to setInternetSlowMessage, which retries the request after 5 seconds.
     */
    fun profileResponse( response: String, type: String ) {
        var lytProgressProfile = findViewById<RelativeLayout>(R.id.lytProgressProfile)
        lytProgressProfile.visibility = View.GONE
        if(response == "Request Timeout" || response.contains("Service Unavailable")){
            setInternetSlowMessage()
        } else{

            try {
                val gson = GsonBuilder().create()
                val profileResponse = gson.fromJson(response, UserMeta::class.java)

                // Only an exact "success" status updates the data; any other reply with a message
                // shows it as a long toast.
                if (profileResponse?.status != null && profileResponse.status == "success") {
                    val userMeta = profileResponse.data
                    // copyData also refreshes the snapshot, so a later non-1 result restores this
                    // new data; initData then redraws every section from it.
                    copyData(userMeta.userMetaDetails, null )
                    initData()
                } else if(profileResponse?.message != null ) {
                    Toast.makeText(this, profileResponse.message, Toast.LENGTH_LONG ).show()
                }
            } catch ( e: Exception) {
                Log.d(Constants.TAG, "Error on profile load in profile page")
            }



        }
    }

    /**
     * Updates arrUserMeta in place rather than replacing it, so a source longer than arrUserMeta
     * throws. For example, with 2 existing entries and 3 new ones, entries 0 and 1 are replaced,
     * index 2 throws, and DataHelper is not reassigned. A null or empty source changes nothing.
     */
    private fun copyData(arrNewData: Array<UserMeta.UserMetaDetails>? ,  arrData : ArrayList<UserMeta.UserMetaDetails> ?  ) {
        try {
            if ( arrNewData!=null && arrNewData.isNotEmpty()) {
                for (i in arrNewData.indices) {
                    this.arrUserMeta!![i] = arrNewData[i]
                }
                DataHelper.arrUserMeta = this.arrUserMeta
                cloneData()
            }
            // This restore path does not call cloneData, so the snapshot itself stays unchanged.
            if ( arrData!=null && arrData.isNotEmpty()) {
                for (i in arrData.indices) {
                    this.arrUserMeta!![i] = arrData[i]
                }
                DataHelper.arrUserMeta = this.arrUserMeta
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
