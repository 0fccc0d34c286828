/*
 * Draws one row of a vertical timeline: a marker centred in the view, with a grey line above it,
 * below it or both. getTimeLineViewType turns a row position into a type that initLine accepts to
 * choose the lines. setMarker replaces the default dot with a drawable.
 */
package com.oblevan.app.model.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

class TimelineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var marker: Drawable? = null
    private var startLine = true
    private var endLine = true
    /**
     * 20 dp in pixels, truncated; for example 55 at density 2.75.
     */
    private val markerSize = (20 * resources.displayMetrics.density).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        strokeWidth = 2 * resources.displayMetrics.density
    }

    fun setMarker(drawable: Drawable) {
        marker = drawable
        invalidate()
    }

    fun initLine(viewType: Int) {
        // START shows only the lower line and END only the upper. ONLYONE, or any unknown value,
        // shows neither.
        startLine = viewType == NORMAL || viewType == END
        endLine = viewType == NORMAL || viewType == START
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(markerSize + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(markerSize + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // Shrinks the marker to fit a view smaller than markerSize in either direction.
        val half = minOf(markerSize, width, height) / 2f
        if (startLine) canvas.drawLine(cx, 0f, cx, cy - half, paint)
        if (endLine) canvas.drawLine(cx, cy + half, cx, height.toFloat(), paint)
        val drawable = marker
        if (drawable != null) {
            drawable.setBounds((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())
            drawable.draw(canvas)
        } else {
            // Paint's default fill style makes this a solid grey dot of half the marker's radius.
            canvas.drawCircle(cx, cy, half / 2, paint)
        }
    }

    companion object {
        const val NORMAL = 0
        const val START = 1
        const val END = 2
        const val ONLYONE = 3

        /**
         * For example, total 3 gives START, NORMAL and END for positions 0, 1 and 2. Total 1 is
         * checked first, so a single row gets ONLYONE rather than START.
         */
        fun getTimeLineViewType(position: Int, total: Int): Int = when {
            total == 1 -> ONLYONE
            position == 0 -> START
            position == total - 1 -> END
            else -> NORMAL
        }
    }
}
