/*
 * Shows a scrolling list of offers parsed from a JSON string held by FirebaseConfig. Gson turns
 * the JSON into an Offers object, and its offers are copied into an ArrayList for OffersAdapter.
 */
package com.oblevan.app.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.oblevan.app.R
import com.oblevan.app.model.Offers
import com.oblevan.app.model.adapter.OffersAdapter
import com.oblevan.app.service.FirebaseConfig

import kotlinx.android.synthetic.main.activity_offers.*

class OffersActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offers)

        val gson: Gson = GsonBuilder().create()

        // The Offers class must match the JSON shape, since Gson maps fields by name.
        val list: Offers = gson.fromJson(FirebaseConfig.offersJson, Offers::class.java)

        val offers = list.offers.toCollection(ArrayList())
        recyclerViewOffers.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@OffersActivity)
            adapter = OffersAdapter(context, offers)
        }

        btnBackOffers.setOnClickListener(){
            finish()
        }

    }
}
