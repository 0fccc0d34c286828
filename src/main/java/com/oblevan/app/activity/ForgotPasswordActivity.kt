/*
 * Shows the forgot-password screen, routes its back and submit buttons to one click handler, and
 * on submit reads the mobile field and shows a long toast when it is blank.
 */
package com.oblevan.app.activity

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.oblevan.app.R

class ForgotPasswordActivity : AppCompatActivity(), View.OnClickListener {


    lateinit var btnBack: ImageButton
    lateinit var btnSubmit: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_forgot_password)

        btnBack = findViewById(R.id.btnBack)
        btnSubmit = findViewById(R.id.btnSubmit)

        btnBack.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)

    }

    /**
     * Both buttons share this handler, which tells them apart by view id.
     */
    override fun onClick(v: View?) {
        if (v!!.id == R.id.btnBack) {
            onBackPressed()
        } else if (v.id == R.id.btnSubmit) {
            val etMobile = findViewById<EditText>(R.id.etMobile)
            val mobile = etMobile.text.toString()

            // Trimming makes whitespace count as empty: an entry of three spaces trims to length 0
            // and shows the toast.
            if (mobile.trim().length == 0) {
                Toast.makeText(this, "Mobile number could not be empty.", Toast.LENGTH_LONG).show()
            }

        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
