/*
 * Collects a four-digit one-time code in four single-character boxes, then either hands it back to
 * the calling screen or logs in with it. onCreate reads a mobile number and a "from" tag from the
 * launching intent. It starts a 60-second countdown that keeps resend disabled and wires focus and
 * text listeners that step input from box to box. Once all four boxes hold text, doNavigate joins
 * them and picks the outcome from "from".
 */
package com.oblevan.app.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText

import com.oblevan.app.R
import com.oblevan.app.model.helper.DataHelper

import kotlinx.android.synthetic.main.activity_otp.*

class OTPActivity : LoginBaseActivity(), View.OnFocusChangeListener {
    // Stays empty unless the launching intent carries "mobileNumber"; it is reused by resend and
    // passed to doLogin.
    var mobileNumber = ""
    // Chooses doNavigate's branch: "profile", "changePassword", or anything else (empty included)
    // for login.
    var from = ""
    // Held so onDestroy can cancel the running countdown.
    private var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_otp)
        progressView = findViewById(R.id.lytProgressOTP);

        // Extras are read only when present, so a missing one leaves the empty-string default.
        if (intent.hasExtra("mobileNumber")) {
            mobileNumber = intent.getStringExtra("mobileNumber")!!
        }
        if (intent.hasExtra("from")) {
            from = intent.getStringExtra("from")!!
        }
        // Shows 60 before the first tick; resend stays disabled and selected until the timer's
        // onFinish reverses both.
        txtOtpTimer.text = "60 Secs"
        btnResend.isEnabled = false
        btnResend.isSelected = true
        setTimer()
        // All four boxes share onFocusChange, which empties a box as it gains focus, so typing
        // replaces a digit rather than appending.
        etFirst.onFocusChangeListener = this
        etSecond.onFocusChangeListener = this
        etThird.onFocusChangeListener = this
        etFourth.onFocusChangeListener = this
        // Each of the first three watchers moves focus on once its own box has text, and that
        // focus change clears the next box.
        etFirst.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                if (etFirst.text.isNotEmpty()){
                    etSecond.requestFocus()
                }
            }
        })
        etSecond.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                if (etSecond.text.isNotEmpty()){
                    etThird.requestFocus()
                }
            }
        })
        etThird.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                if (etThird.text.isNotEmpty()){
                    etFourth.requestFocus()
                }
            }
        })
        etFourth.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                // Only this watcher submits: all four boxes must be non-empty and at least one of
                // mobileNumber and from must be set.
                if (etFirst.text.isNotEmpty() && etSecond.text.isNotEmpty() && etThird.text.isNotEmpty() && etFourth.text.isNotEmpty()){
                    if (mobileNumber != "" || from != "") {
                        doNavigate()
                    }
                }
            }
        })
        // Restarts the 60-second countdown and disables the button again, then sets the inherited
        // isResend flag before resending to the same number.
        btnResend.setOnClickListener {
            setTimer()
            btnResend.isEnabled = false
            btnResend.isSelected = true
            isResend = true
            sendOTP(mobileNumber)
        }
    }

    private fun doNavigate() {
        DataHelper.hideKeyboard(etFourth, this)
        // For example, boxes 4, 7, 0, 2 give "4702".
        val otp: String =
            etFirst.text.toString() + etSecond.text.toString() + etThird.text.toString() + etFourth.text.toString()
        // "profile" returns the code to the caller with result code 1 and "changePassword" with
        // result code 2; both finish without logging in.
        if (from == "profile") {
            val intent = Intent()
            intent.putExtra("otp", otp)
            setResult(1, intent)
            finish()

        }
        else if (from == "changePassword") {
            val intent = Intent(this@OTPActivity, ChangePasswordActivity::class.java)
            intent.putExtra("otp", otp)
            setResult(2, intent)
            finish()

        } else {
            // Any other from value, empty included, logs in with the number and code tagged "otp".
            doLogin(mobileNumber, otp, "otp")

        }

    }

    // Tapping a filled box therefore empties it; the cast holds because only the four EditText
    // boxes register this listener.
    override fun onFocusChange(view: View?, isFocus: Boolean) {
        if (isFocus){
            (view as EditText).setText("")
        }
    }

    private fun setTimer() {
        try {
            // Runs 60000 ms, ticking every 1000 ms; integer division floors, so 45300 ms left
            // shows "45 Secs".
            timer = object : CountDownTimer(60000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    txtOtpTimer.text = "${millisUntilFinished/1000} Secs"
                }
                override fun onFinish() {
                    txtOtpTimer.text = "00 Secs"
                    btnResend.isEnabled = true
                    btnResend.isSelected = false
                }
            }.start()
        } catch (e: Exception) {
        }

    }
    override fun onDestroy() {
        // Stops pending ticks from touching views once the activity is gone.
        timer?.cancel()
        super.onDestroy()
    }

    // Only btnBack is handled, closing the screen; other ids do nothing.
    fun onClick(view: View){
        when (view.id) {
            R.id.btnBack -> finish()
        }
    }

}
