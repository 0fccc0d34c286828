/*
 * Shows a contact description on the about screen, using a copy cached through DataHelper when
 * there is one and otherwise requesting it from the server. onCreate either fills the text at once
 * or, when a connection exists, calls RequestManager.contactUs with this activity, the name of
 * contactUsResponse and the device time zone id. contactUsResponse parses the JSON reply with
 * Gson, shows the description and caches the contact fields, so later launches skip the request.
 */
package com.oblevan.app.activity

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.oblevan.app.R
import com.oblevan.app.model.ContactUs
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.RequestManager
import java.util.TimeZone

class AboutUsActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_us)

        findViewById<ImageButton>(R.id.btnBackAboutUs).setOnClickListener { finish() }

        val description = findViewById<TextView>(R.id.txtContent)
        description.typeface = Typeface.createFromAsset(assets, "fonts/gotham_htf_book.otf")
        val value = DataHelper.getDefaults(this,
                "description")
        // An empty cached value means no earlier load succeeded; with no connection nothing is
        // requested and the text keeps its layout default.
        if (value != "") {
            findViewById<TextView>(R.id.txtContent).text = value
        } else if (DataHelper.checkInternetConnection(this)) {
            val tz = TimeZone.getDefault()
            val timeZoneName = tz?.id ?: "Asia/India"

            RequestManager.contactUs(this, "contactUsResponse",
                    timeZoneName)
        }
    }

    fun contactUsResponse(response: String, msg: String) {
        try {
            val gson = GsonBuilder().create()
            val data = gson.fromJson(response, ContactUs::class.java)
            // Only a status of exactly "success" counts; any other status shows the server's
            // message, or a generic toast when it has none.
            if (data.status != null && data.status == "success") {
                val contactData = data.data
                findViewById<TextView>(R.id.txtContent).text = contactData.description
                DataHelper.setDefaults(this,
                        "phoneNumber", contactData.phoneNumber)
                DataHelper.setDefaults(this, "email",
                        contactData.email)
                DataHelper.setDefaults(this, "website",
                        contactData.website)
                // Storing the description makes onCreate take the cached branch next time.
                DataHelper.setDefaults(this,
                        "description",
                        contactData.description)
                DataHelper.setDefaults(this, "address",
                        contactData.address)
            } else {
                if (data.message != null)
                    Toast.makeText(this, data.message,
                            Toast.LENGTH_LONG).show()
                else
                    Toast.makeText(this,
                            "Error While Loading information",
                            Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // Malformed JSON or a missing data object ends up here and shows the same generic
            // toast.
            Toast.makeText(this, "Error While Loading information",
                    Toast.LENGTH_LONG).show()
        }

    }
}
