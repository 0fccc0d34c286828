/*
 * Drives a login screen where the user picks a country, types a mobile number and a password, and
 * submits them through doLoginWithCredentials, which is inherited from LoginBaseActivity. onCreate
 * wires up the country picker, the payment link and the timezone field. The picker's change
 * listener keeps timezone and the number field's length limit in step with the selected country.
 * onClick checks the input, stores timezone in defaults on every login tap, and submits only while
 * the inherited responseCame flag is true.
 */
package com.oblevan.app.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.hbb20.CountryCodePicker
import com.oblevan.app.R
import com.oblevan.app.model.CountryCode
import com.oblevan.app.model.Timezone
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.service.FirebaseConfig
import kotlinx.android.synthetic.main.activity_login_with_credentials.*

class LoginWithCredentialsActivity : LoginBaseActivity() {

    // Starts as the device's local zone in onCreate and is then replaced by a country zone; it is
    // saved to defaults under "timezone" whenever login is tapped.
    var timezone = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_login_with_credentials)

        progressView = findViewById<RelativeLayout>(R.id.lytProgressCredential)
        FirebaseConfig.fetchRemoteConfigValues()
        // The text and the URL are read straight after the fetch call, and the payment click
        // listener at the end of onCreate uses this captured paymentUrl.
        val paymentUrl = FirebaseConfig.payment_url
        val makePayment = FirebaseConfig.make_payment
        val txtPayment = findViewById<TextView>(R.id.makePaymentCredentials)
        txtPayment.text=makePayment

        timezone = DataHelper.getLocalTimeZone()

        var code: Int
        var ccp: CountryCodePicker = findViewById(R.id.countryCodePickerCredentials)
        // The initial code is used only by the when block below; the listener reassigns code on
        // each country change.
        code = ccp.selectedCountryCodeAsInt

        findViewById<CountryCodePicker>(R.id.countryCodePickerCredentials).setOnCountryChangeListener(object : CountryCodePicker.OnCountryChangeListener {
            override fun onCountrySelected() {
                ccp = findViewById(R.id.countryCodePickerCredentials)
                code = ccp.selectedCountryCodeAsInt
                val etMobileNumber = findViewById<EditText>(R.id.etMobileNumberCredentials)
                // The field is cleared first because a new length filter does not trim text
                // already in it, so a number typed for the previous country could otherwise exceed
                // the new limit.
                etMobileNumber.setText("")
                // Finds the CountryCode constant whose value equals the dialing code and takes the
                // Timezone constant with the same name, so the SG entry gives Timezone.SG.zone; if
                // no constant matches, the local zone is used.
                timezone = CountryCode.values().firstOrNull { it.value == code }?.let { Timezone.valueOf(it.name).zone } ?: DataHelper.getLocalTimeZone()
                // A country not listed here keeps whatever length limit was set before.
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

        // On start, the seven listed codes get their country zone and any other code keeps the
        // local zone set above; no length limit is applied until the country changes.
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

        val btnPayment = findViewById<TextView>(R.id.makePaymentCredentials)
        btnPayment.setOnClickListener (object : View.OnClickListener{
            override fun onClick(v: View?) {
                startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(paymentUrl)))
            }
        })
    }

    // Replaces the field's whole filter array with a single LengthFilter, so any other filters on
    // the number field are dropped.
    private fun setEditTextMaxLength(length: Int) {
        val FilterArray = arrayOfNulls<InputFilter>(1)
        FilterArray[0] = InputFilter.LengthFilter(length)
        val etMobileNumberCredentials = findViewById<EditText>(R.id.etMobileNumberCredentials)
        etMobileNumberCredentials.filters = FilterArray
    }

    fun onClick(v: View) {
        if (v.id == R.id.crossButton) {
         finish()
        } else if (v.id == R.id.txtNeedSupport) {
            val intent = Intent(Intent.ACTION_DIAL)
            var phoneNumber = DataHelper.getDefaults(
                this@LoginWithCredentialsActivity,
                "phoneNumber"
            )
            // With no stored "phoneNumber" a fixed fallback number is used; ACTION_DIAL only opens
            // the dialer with the number filled in and does not place the call.
            if (phoneNumber.isEmpty()) {
                phoneNumber = "1800-555-0100"
            }
            intent.data = Uri.parse("tel:$phoneNumber")
            startActivity(intent)
        } else if (v.id == R.id.btnLogin) {
            // This is saved before the responseCame check, so the timezone is written even when
            // the tap is ignored.
            DataHelper.setDefaults(this@LoginWithCredentialsActivity, "timezone", timezone)
            if (responseCame) {
                // Compares untrimmed text, so a field of spaces passes this check but then fails
                // the trimmed length checks below.
                if (etMobileNumberCredentials.text.toString() == "" || edtPassword.text.toString() == "") {
                    Toast.makeText(
                        this@LoginWithCredentialsActivity,
                        "Mobile number or Password could not be empty.",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // A trimmed length of 7 or less is rejected, so 8 characters is the minimum;
                    // likewise the password needs at least 6 after trimming.
                    if (etMobileNumberCredentials.text.toString().trim().length <= 7) {
                        Toast.makeText(
                            this@LoginWithCredentialsActivity,
                            "Mobile number should contain minimum 8 characters",
                            Toast.LENGTH_LONG
                        ).show()
                    } else if (edtPassword.text.toString().trim().length <= 5) {
                        Toast.makeText(
                            this@LoginWithCredentialsActivity,
                            "Password should contain minimum 6 characters",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // Cleared before the request, so further taps are ignored until the flag
                        // is set true again.
                        responseCame = false
                        val ccp: CountryCodePicker = findViewById(R.id.countryCodePickerCredentials)
                        // Joins the picker's code and the typed text with no separator, so "974"
                        // and "55512345" give "97455512345"; the untrimmed text and the untrimmed
                        // password are sent.
                        val mobile = ccp.selectedCountryCode + etMobileNumberCredentials.text.toString()
                        doLoginWithCredentials(mobile, edtPassword.text.toString())
                    }
                }
            }
        }
    }
}
