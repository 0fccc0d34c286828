/*
 * Hosts a map fragment for pinning a boarding point under a full-screen layout with a see-through
 * status bar. Save delegates to the fragment's saveLocation, and setAddressText updates the
 * address label.
 */
package com.oblevan.app.activity

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.oblevan.app.R
import com.oblevan.app.fragment.PinBoardingViewFragment

import kotlinx.android.synthetic.main.activity_pin_boarding_point.*

class PinBoardingPointActivity : AppCompatActivity() {
    internal lateinit var pinBoardingViewFragment: PinBoardingViewFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Above API 22, layout goes behind a transparent status bar with dark icons; older
        // versions use the translucent status flag instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.TRANSPARENT
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            window.setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            )
        }
        setContentView(R.layout.activity_pin_boarding_point)
        initMapFragment()
        btnBackPinPoint.setOnClickListener {
            finish()
        }
        btnSave.setOnClickListener {
            pinBoardingViewFragment.saveLocation()
        }
    }

    // A fresh fragment is added only after the container's first global layout, so it attaches to
    // a laid-out container. Removing the listener keeps later layouts from adding it again.
    private fun initMapFragment() {
        // after a recreate the fragment manager has restored the map fragment: keep that one
        val restored = supportFragmentManager.findFragmentById(R.id.lytBoardingMapContainer) as PinBoardingViewFragment?
        pinBoardingViewFragment = restored ?: PinBoardingViewFragment()
        if (restored != null) return
        lytBoardingMapContainer.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                supportFragmentManager.beginTransaction()
                    .add(R.id.lytBoardingMapContainer, pinBoardingViewFragment)
                    .commit()

                lytBoardingMapContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    // Replaces the address label's text with the given string.
    fun setAddressText(strAddress: String) {
        txtAddress.text = strAddress
    }
}
