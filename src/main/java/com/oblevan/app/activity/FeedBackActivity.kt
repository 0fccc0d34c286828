/*
 * Runs a feedback form where topic labels toggle independently and four rating buttons act as a
 * single choice. onClick routes taps by view id. Topic views flip their own selected state, while
 * rating buttons go through setFeedBack, which sets each button and its caption from the tapped
 * id. The selection is kept only in the views' selected flags.
 */
package com.oblevan.app.activity

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.oblevan.app.R

class FeedBackActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before setContentView; calling it after the content is
        // set throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_feedback)
    }

    /**
     * v!! throws if a null view is passed. The topic chain and the rating check are separate
     * tests, and any one id matches at most one of them.
     */
    override fun onClick(v: View?) {
        if (v!!.id == R.id.txtOthers) {
            findViewById<TextView>(R.id.txtOthers).isSelected =
                !(findViewById<TextView>(R.id.txtOthers).isSelected)
        } else if (v.id == R.id.txtTiming) {
            findViewById<TextView>(R.id.txtTiming).isSelected =
                !(findViewById<TextView>(R.id.txtTiming).isSelected)
        } else if (v.id == R.id.txtPickup) {
            findViewById<TextView>(R.id.txtPickup).isSelected =
                !(findViewById<TextView>(R.id.txtPickup).isSelected)
        } else if (v.id == R.id.txtDriving) {
            findViewById<TextView>(R.id.txtDriving).isSelected =
                !(findViewById<TextView>(R.id.txtDriving).isSelected)
        } else if (v.id == R.id.txtTracking) {
            findViewById<TextView>(R.id.txtTracking).isSelected =
                !(findViewById<TextView>(R.id.txtTracking).isSelected)
        } else if (v.id == R.id.txtDriving1) {
            findViewById<TextView>(R.id.txtDriving1).isSelected =
                !(findViewById<TextView>(R.id.txtDriving1).isSelected)
        }
        if (v.id == R.id.btnBad || v.id == R.id.btnOkay || v.id == R.id.btnGood || v.id == R.id.btnGreat) {
            setFeedBack(v)
        }
    }

    /**
     * Exactly one button and its caption end up selected. Tapping btnGood sets btnGood and txtGood
     * to true and the other six to false. An id outside the four would clear all eight, but
     * onClick calls this only for the four rating ids.
     */
    private fun setFeedBack(v: View) {
        findViewById<ImageButton>(R.id.btnBad).isSelected =
            (v.id == R.id.btnBad)
        findViewById<ImageButton>(R.id.btnOkay).isSelected =
            (v.id == R.id.btnOkay)
        findViewById<ImageButton>(R.id.btnGood).isSelected =
            (v.id == R.id.btnGood)
        findViewById<ImageButton>(R.id.btnGreat).isSelected =
            (v.id == R.id.btnGreat)
        findViewById<TextView>(R.id.txtBad).isSelected =
            (v.id == R.id.btnBad)
        findViewById<TextView>(R.id.txtOkay).isSelected =
            (v.id == R.id.btnOkay)
        findViewById<TextView>(R.id.txtGood).isSelected =
            (v.id == R.id.btnGood)
        findViewById<TextView>(R.id.txtGreat).isSelected =
            (v.id == R.id.btnGreat)
    }
}
