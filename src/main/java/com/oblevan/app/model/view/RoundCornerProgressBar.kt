/*
 * Draws a grey pill-shaped track with a green fill whose width follows progress. Setting progress
 * clamps it to 0..100 and redraws.
 */
package com.oblevan.app.model.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class RoundCornerProgressBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#E0E0E0") }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#4CAF50") }
    private val rect = RectF()

    // 0..100
    var progress: Float = 0f
        set(value) {
            field = value.coerceIn(0f, 100f)
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Half the height as radius makes both ends fully round.
        val radius = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint)
        if (progress > 0f) {
            // The fill is at least as wide as the bar is tall, so small values still draw a round
            // cap. For example, width 300, height 20 and progress 2 give 6 px, raised to 20.
            rect.right = maxOf(width * progress / 100f, height.toFloat())
            canvas.drawRoundRect(rect, radius, radius, progressPaint)
        }
    }
}
