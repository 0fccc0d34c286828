/*
 * Shows the contact screen. onCreate sets the fonts, wires the tap targets and, when a connection
 * exists, calls RequestManager.contactUs with a time zone id and the name contactUsResponse.
 * contactUsResponse parses the JSON reply with Gson, fills the text views, and shows the WhatsApp
 * row only when a number came back. The email, call and web handlers each log an analytics event,
 * then build an intent from the text their view holds at that moment. Until a reply fills the
 * views, that text is whatever the layout provides. In this file, whatsapp is wired only by
 * listeners that contactUsResponse sets after a successful reply.
 */
package com.oblevan.app.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.oblevan.app.R
import com.oblevan.app.model.ContactUs
import com.oblevan.app.model.helper.DataHelper
import com.oblevan.app.model.helper.RequestManager
import com.oblevan.app.service.AnalyticsApplication
import com.oblevan.app.service.FirebaseConfig

import java.util.TimeZone

class ContactUsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)

        FirebaseConfig.fetchRemoteConfigValues()

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        (findViewById<TextView>(R.id.txtWebAddress)).setTypeface(
            Typeface.createFromAsset(
                getAssets(),
                "fonts/gotham_htf_book.otf"
            )
        )
        (findViewById<TextView>(R.id.txtPhone)).setTypeface(
            Typeface.createFromAsset(
                getAssets(),
                "fonts/gotham_htf_book.otf"
            )
        )
        (findViewById<TextView>(R.id.txtEmail)).setTypeface(
            Typeface.createFromAsset(
                getAssets(),
                "fonts/gotham_htf_book.otf"
            )
        )
        (findViewById<TextView>(R.id.txtAddress)).setTypeface(
            Typeface.createFromAsset(
                getAssets(),
                "fonts/gotham_htf_book.otf"
            )
        )
        (findViewById<TextView>(R.id.txtTitle)).setTypeface(
            Typeface.createFromAsset(
                getAssets(),
                "fonts/gotham_htf_book.otf"
            )
        )

        // A stored time zone preference wins. The device default replaces it only when the stored
        // value is empty: an empty preference on a device set to Europe/Paris sends Europe/Paris.
        var timeZoneId =
            DataHelper.getDefaults(this@ContactUsActivity, "timezone")
        // With no connection, no request is made. The views keep their layout text, and the
        // WhatsApp row keeps its layout visibility.
        if (DataHelper.checkInternetConnection(this))
        {
            if(timeZoneId.isEmpty()){
                val tz = TimeZone.getDefault()
                if (tz != null) {
                    timeZoneId = tz.id
                }else{
                    timeZoneId = "Asia/India"
                }
            }
            // The second argument names contactUsResponse, the method below that takes the reply
            // string.
            RequestManager.contactUs(
                this@ContactUsActivity,
                "contactUsResponse",timeZoneId
            )
        }

        // Text views and the image buttons beside them share handlers, so email, call and web can
        // each be started from two views.
        findViewById<TextView>(R.id.txtEmail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                email()
            }
        })

        findViewById<TextView>(R.id.txtPhone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                call()
            }
        })

        findViewById<TextView>(R.id.txtWebAddress).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                web()
            }
        })
        findViewById<ImageButton>(R.id.mailButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                email()
            }
        })

        findViewById<ImageButton>(R.id.callButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                call()
            }
        })

        findViewById<ImageButton>(R.id.browserButton).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                web()
            }
        })

        // OR-ing in UNDERLINE_TEXT_FLAG keeps whatever paint flags the view already has and adds
        // an underline, so the values read as links.
        findViewById<TextView>(R.id.txtEmail).paintFlags =
        findViewById<TextView>(R.id.txtEmail).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.txtPhone).paintFlags =
            findViewById<TextView>(R.id.txtPhone).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.txtWebAddress).paintFlags =
            findViewById<TextView>(R.id.txtPhone).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.whatsappText).paintFlags =
        findViewById<TextView>(R.id.whatsappText).paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    /**
     * The tap is logged first. getPackageInfo acts only as an existence check: if the WhatsApp
     * package is missing it throws NameNotFoundException, and the toast is shown instead of
     * opening the link.
     */
    fun whatsapp(whatsAppNumber : String){
        val bundle = Bundle()
        bundle.putString("button_events", "whatsappContactus")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
        try {
            var pm = packageManager
            var info = pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)

            // The ACTION_VIEW link carries the given number and a prefilled text made of padding,
            // a separator, a fixed version literal and Build.VERSION.SDK.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(
                        "https://api.whatsapp.com/send?phone="
                                + whatsAppNumber + //WhatsApp number
                                "&text=" +
                                "                                                                                                                                                    " +
                                "**********************************" +
                                "App Version - " + 2.93  + " Android Version - " + Build.VERSION.SDK
                    )
                )
            )
        } catch (e: PackageManager.NameNotFoundException) {
            Toast.makeText(
                this,
                "WhatsApp not Installed. Install WhatsApp to continue..",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Name and phone come from the first entry of DataHelper.arrUserMeta. If the list or profile
     * is null or empty, the lookup throws inside the try and the value stays an empty string. The
     * mail still opens, just with blank fields.
     */
    fun email(){
        val bundle = Bundle()
        bundle.putString("button_events", "emailContactus")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)

        var phone = ""
        var name = ""

        try {

            if(DataHelper.arrUserMeta!=null){
                name = DataHelper.arrUserMeta!!.get(0).userProfile!!.parentName
            }

            // The phone is only looked up once the name lookup went through
            try {

                if(DataHelper.arrUserMeta!=null){
                    phone = DataHelper.arrUserMeta!!.get(0).userProfile!!.phone
                }

            }catch (e : Exception){

            }

        }catch (e : Exception){
            // The failed lookup reached this point before assigning, so name is already empty;
            // this only makes that explicit.
            name = ""
        }

        try{
            // The recipient is txtEmail's current text, which contactUsResponse overwrites with
            // the server's email. Before a reply arrives, it is the layout text.
            val uriText = "mailto:" + findViewById<TextView>(R.id.txtEmail).text.toString()

            // ACTION_SENDTO with a mailto URI targets mail apps. The subject and body carry the
            // phone, and the body ends with the name.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.setData(Uri.parse(uriText))
            emailIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Feedback - " + phone
            )
            emailIntent.putExtra(
                Intent.EXTRA_TEXT,
                "Hi NeoTrack,\n\nQuery:<Please enter query here>,\nPhone:" + phone + "\nCallback:Yes/No\n\n\nRegards,\n " + name
            )
            // If no activity can handle the intent, the exception is caught and only printed.
            startActivity(emailIntent)
        }catch (e : java.lang.Exception){
            e.printStackTrace();
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, without placing the call. For
     * example, txtPhone text 12345 gives tel:12345. Any failure is swallowed silently.
     */
    fun call(){
        val bundle = Bundle()
        bundle.putString("button_events", "callContactus")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
        try {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data =
                Uri.parse("tel:" + findViewById<TextView>(R.id.txtPhone).text.toString())
            startActivity(intent)
        }catch (e : Exception){

        }
    }

    fun web(){
        val bundle = Bundle()
        bundle.putString("button_events", "webContactus")
        (application as AnalyticsApplication).logEvent("neotrack_button_events", bundle)
        try {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("http://" + findViewById<TextView>(R.id.txtWebAddress).text.toString())
            )
            startActivity(browserIntent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace();
        }
    }

    /**
     * Only a status equal to "success" fills the views. Otherwise the server's message is shown if
     * present, else a generic toast. Any exception while parsing or filling views ends in the
     * catch, which shows the same text with a trailing period.
     */
    fun contactUsResponse(response : String, msg : String){
        try {
            val gson: Gson = GsonBuilder().create()
            val contactUs: ContactUs = gson.fromJson(response, ContactUs::class.java)
            if (contactUs.status!=null && contactUs.status.equals("success"))
            {
                val contactUsData = contactUs.data
                findViewById<TextView>(R.id.txtWebAddress).text = contactUsData.website
                findViewById<TextView>(R.id.txtPhone).text = contactUsData.phoneNumber
                findViewById<TextView>(R.id.txtEmail).text = contactUsData.email
                findViewById<TextView>(R.id.txtAddress).text = contactUsData.address
                findViewById<TextView>(R.id.whatsappText).text = contactUsData.whatsApp

                // A null or empty WhatsApp number hides the whole row. The listeners set below
                // then cannot be tapped.
                if(contactUsData.whatsApp!=null && contactUsData.whatsApp.length > 0 ){
                    findViewById<LinearLayout>(R.id.whatsappLayout).visibility = View.VISIBLE
                }else{
                    findViewById<LinearLayout>(R.id.whatsappLayout).visibility = View.GONE
                }

                // The listeners capture contactUsData, so a tap sends the number from this reply
                // rather than the current text of whatsappText.
                findViewById<ImageButton>(R.id.whatsapp).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View) {
                        whatsapp(contactUsData.whatsApp)
                    }
                })

                findViewById<TextView>(R.id.whatsappText).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View) {
                       whatsapp(contactUsData.whatsApp)
                    }
                })
            }
            else if(contactUs.message!=null)
            {
                Toast.makeText(
                    this@ContactUsActivity,
                    contactUs.message,
                    Toast.LENGTH_LONG
                ).show()
            }
            else
            {
                Toast.makeText(
                    this@ContactUsActivity,
                    "Failed to Load contact details",
                    Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: Exception) {
            Toast.makeText(
                this@ContactUsActivity,
                "Failed to Load contact details.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
