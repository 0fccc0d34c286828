/*
 * Drives the OTP login screen: the user picks a country and enters a mobile number, and a login
 * tap passes the country code plus the number to the inherited sendOTP. onCreate sets up the same
 * country-to-timezone and length-limit handling as the credentials screen. When DataHelper reports
 * a connection, it also asks RequestManager for contact details using the resolved timezone.
 * contactUsResponse parses that reply and stores the support fields in defaults, and the Need
 * support link later reads "phoneNumber" from there. From this screen the user can also open
 * LoginWithCredentialsActivity or a payment URL taken from remote config.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.google.gson.GsonBuilder
import com.hbb20.CountryCodePicker
import com.oblevan.app.R
import com.oblevan.app.model.ContactUs
import com.oblevan.app.model.CountryCode
import com.oblevan.app.model.Timezone
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.RequestManager
import com.oblevan.app.service.FirebaseConfig
import kotlinx.android.synthetic.main.activity_login_mobile.*

class LoginWithMobileActivity : LoginBaseActivity(){
    // Holds the local zone at first and is then replaced by the picked country's zone; it is
    // written to defaults on each login tap.
    var timezone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_login_mobile)

        // Points DataHelper's shared context at this activity before the DataHelper and
        // RequestManager calls below.
        DataHelper.appContext = this@LoginWithMobileActivity
        progressView = lytProgress

        FirebaseConfig.fetchRemoteConfigValues()
        val paymentUrl = FirebaseConfig.payment_url
        val makePayment = FirebaseConfig.make_payment
        val txtPayment = findViewById<TextView>(R.id.makePayment)
        txtPayment.text=makePayment

        timezone = DataHelper.getLocalTimeZone()

        var code: Int
        var ccp: CountryCodePicker = findViewById(R.id.countryCodePicker)
        code = ccp.selectedCountryCodeAsInt

        findViewById<CountryCodePicker>(R.id.countryCodePicker).setOnCountryChangeListener(object : CountryCodePicker.OnCountryChangeListener {
            override fun onCountrySelected() {
                ccp = findViewById(R.id.countryCodePicker)
                code = ccp.selectedCountryCodeAsInt
                val etMobileNumber = findViewById<EditText>(R.id.etMobileNumber)
                // The field is cleared because a new length filter does not shorten existing text,
                // so a longer number from the previous country would remain.
                etMobileNumber.setText("")
                // Maps the code to the CountryCode constant with that value and then to the
                // Timezone constant of the same name; if none matches, the local zone is used.
                timezone = CountryCode.values().firstOrNull { it.value == code }?.let { Timezone.valueOf(it.name).zone } ?: DataHelper.getLocalTimeZone()
                when (code) {
                    CountryCode.IN.value -> setEditTextMaxLength(10)
                    CountryCode.QA.value -> setEditTextMaxLength(8)
                    CountryCode.MY.value -> setEditTextMaxLength(9)
                    CountryCode.SG.value -> setEditTextMaxLength(8)
                    CountryCode.US.value -> setEditTextMaxLength(10)
                    CountryCode.DE.value -> setEditTextMaxLength(11)
                    CountryCode.PH.value -> setEditTextMaxLength(10)
                }
            }
        })

        // Sets the country zone only for the seven listed codes; any other initial code keeps the
        // local zone, and no length limit is applied until the country changes.
        when (code) {
            CountryCode.IN.value -> {
                timezone = Timezone.IN.zone
            }
            CountryCode.QA.value -> {
                timezone = Timezone.QA.zone
            }
            CountryCode.SG.value -> {
                timezone = Timezone.SG.zone
            }
            CountryCode.MY.value -> {
                timezone = Timezone.MY.zone
            }
            CountryCode.US.value -> {
                timezone = Timezone.US.zone
            }
            CountryCode.DE.value -> {
                timezone = Timezone.DE.zone
            }
            CountryCode.PH.value -> {
                timezone = Timezone.PH.zone
            }
        }

        // Contact details are requested only when online, using the timezone from the initial
        // country; the string matches the name of contactUsResponse below.
        if (DataHelper.checkInternetConnection(this))
            RequestManager.contactUs(this, "contactUsResponse",timezone)


        val btnPayment = findViewById<TextView>(R.id.makePayment)
        btnPayment.setOnClickListener (object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(paymentUrl)))
            }
        })
    }

    // Replaces the number field's entire filter array with one LengthFilter.
    fun setEditTextMaxLength(length: Int) {
        val FilterArray = arrayOfNulls<InputFilter>(1)
        FilterArray[0] = InputFilter.LengthFilter(length)
        val editText = findViewById<EditText>(R.id.etMobileNumber)
        editText.filters = FilterArray
    }

    fun onClick(v: View) {
        if (v.id == R.id.btnLogin) {
            // Saved before the responseCame check, so an ignored tap still writes the timezone.
            DataHelper.setDefaults(this@LoginWithMobileActivity, "timezone", timezone)
            if (responseCame) {
                // Only emptiness is checked here; unlike the credentials screen, there is no
                // minimum length.
                if (etMobileNumber.text.toString().length == 0) {
                    Toast.makeText(this@LoginWithMobileActivity, "Enter mobile number!", Toast.LENGTH_LONG)
                        .show()
                } else {
                    lytProgress.visibility = View.VISIBLE
                    val ccp:CountryCodePicker = findViewById(R.id.countryCodePicker)
                    DataHelper.hideKeyboard(v, this@LoginWithMobileActivity)
                    // isResend and responseCame are both inherited; responseCame is cleared so
                    // further taps are ignored until it is set true again.
                    isResend = false
                    responseCame = false
                    // Concatenates the picker's code and the typed digits, so "91" and
                    // "9876543210" give "919876543210".
                    val mobile = ccp.selectedCountryCode + etMobileNumber.text.toString()
                    sendOTP(mobile)
                }
            }
        } else if (v.id == R.id.txtLoginWithCredentials) {
            // Opens the credentials screen on top without finishing this one.
            val i = Intent(this, LoginWithCredentialsActivity::class.java)
            startActivity(i)
        } else if (v.id == R.id.txtNeedSupport) {
            val intent = Intent(Intent.ACTION_DIAL)
            var phoneNumber =
                DataHelper.getDefaults(this@LoginWithMobileActivity, "phoneNumber")
            // A fixed fallback number is dialed when no "phoneNumber" has been stored yet.
            if (phoneNumber.isEmpty()) {
                phoneNumber = "1800-555-0100"
            }
            intent.data = Uri.parse("tel:$phoneNumber")
            startActivity(intent)

        }
    }

    // Parses the reply with Gson and stores the six fields only when status is "success"; any
    // other status leaves the stored values unchanged, and msg is not used.
    fun contactUsResponse(response: String, msg: String) {
        // Any exception during parsing or storing is swallowed, so fields written before it keep
        // their new values and the rest keep their old ones.
        try {
            val contactUs: ContactUs =
                GsonBuilder().create().fromJson(response, ContactUs::class.java)
            if (contactUs.status != null) {
                if (contactUs.status == "success") {
                    val data = contactUs.data
                    DataHelper.setDefaults(this, "phoneNumber", data.phoneNumber)
                    DataHelper.setDefaults(this, "email", data.email)
                    DataHelper.setDefaults(this, "website", data.website)
                    DataHelper.setDefaults(this, "description", data.description)
                    DataHelper.setDefaults(this, "address", data.address)
                    DataHelper.setDefaults(this, "whatsApp", data.whatsApp)
                }
            }
        } catch (e: Exception) {
        }
    }
}
