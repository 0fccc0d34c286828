/*
 * A ValueAnimator update listener that moves a map marker between two fixed positions on each
 * frame and sets its rotation to a constant bearing.
 */
package com.oblevan.app.fragment

import android.animation.ValueAnimator
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.oblevan.app.model.helper.LatLngInterpolator

internal class MarkerAnimationListener(private val latLngInterpolator: LatLngInterpolator.LinearFixed,private val startPosition: LatLng,private val endPosition: LatLng,private val marker: Marker,private val bearing: Int) :
    ValueAnimator.AnimatorUpdateListener
{
    override fun onAnimationUpdate(animation: ValueAnimator) {
        try {
            // The animated fraction runs from 0 to 1 after the animator's time interpolation; at
            // 0.5 the marker sits at the interpolator's halfway point.
            val v = animation.animatedFraction
            val newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition)
            marker.position = newPosition
            // The same bearing is applied on every frame, so the marker snaps to it rather than
            // turning gradually.
            marker.rotation = bearing.toFloat()
        } catch (ignored: Exception) {
        }
    }
}
