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
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_feedback)
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.txtOthers) {
            (findViewById<View>(R.id.txtOthers) as TextView).isSelected =
                !((findViewById<View>(R.id.txtOthers) as TextView).isSelected)
        } else if (v.id == R.id.txtTiming) {
            (findViewById<View>(R.id.txtTiming) as TextView).isSelected =
                !((findViewById<View>(R.id.txtTiming) as TextView).isSelected)
        } else if (v.id == R.id.txtPickup) {
            (findViewById<View>(R.id.txtPickup) as TextView).isSelected =
                !((findViewById<View>(R.id.txtPickup) as TextView).isSelected)
        } else if (v.id == R.id.txtDriving) {
            (findViewById<View>(R.id.txtDriving) as TextView).isSelected =
                !((findViewById<View>(R.id.txtDriving) as TextView).isSelected)
        } else if (v.id == R.id.txtTracking) {
            (findViewById<View>(R.id.txtTracking) as TextView).isSelected =
                !((findViewById<View>(R.id.txtTracking) as TextView).isSelected)
        } else if (v.id == R.id.txtDriving1) {
            (findViewById<View>(R.id.txtDriving1) as TextView).isSelected =
                !((findViewById<View>(R.id.txtDriving1) as TextView).isSelected)
        }
        if (v.id == R.id.btnBad || v.id == R.id.btnOkay || v.id == R.id.btnGood || v.id == R.id.btnGreat) {
            setFeedBack(v)
        }
    }

    private fun setFeedBack(v: View) {
        (findViewById<View>(R.id.btnBad) as ImageButton).isSelected =
            (v.id == R.id.btnBad)
        (findViewById<View>(R.id.btnOkay) as ImageButton).isSelected =
            (v.id == R.id.btnOkay)
        (findViewById<View>(R.id.btnGood) as ImageButton).isSelected =
            (v.id == R.id.btnGood)
        (findViewById<View>(R.id.btnGreat) as ImageButton).isSelected =
            (v.id == R.id.btnGreat)
        (findViewById<View>(R.id.txtBad) as TextView).isSelected =
            (v.id == R.id.btnBad)
        (findViewById<View>(R.id.txtOkay) as TextView).isSelected =
            (v.id == R.id.btnOkay)
        (findViewById<View>(R.id.txtGood) as TextView).isSelected =
            (v.id == R.id.btnGood)
        (findViewById<View>(R.id.txtGreat) as TextView).isSelected =
            (v.id == R.id.btnGreat)
    }
}
