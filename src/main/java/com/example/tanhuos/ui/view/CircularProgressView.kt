/*
 * Draws a full grey ring and, over it, a red arc whose sweep follows the stored progress. The
 * setters change the value or the arc colour and call invalidate, so onDraw runs again.
 */
package com.example.tanhuos.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.example.tanhuos.R
import com.example.tanhuos.utils.ToolUtil

/** A ring with an arc for progress 0..100, clockwise from the top. */
class CircularProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {
    private var mProgress = 0
    val progress get() = mProgress
    private val stroke = ToolUtil.dip2px(2f).toFloat()
    private val backPaint = ring(context.getColor(R.color.GraryColor))
    private val progPaint = ring(context.getColor(R.color.RedColor)).apply { strokeCap = Paint.Cap.ROUND }
    private val rect = RectF()

    private fun ring(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        this.color = color
    }

    fun setProgress(progress: Int) {
        mProgress = progress
        invalidate()
    }

    fun setProgColor(colorRes: Int) {
        progPaint.color = context.getColor(colorRes)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Insets the oval by half the stroke so the full line width stays inside the view's
        // bounds.
        rect.set(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2)
        canvas.drawOval(rect, backPaint)
        // Values outside 0..100 are clamped only when drawn, and progress still returns the raw
        // value. Example: 25 gives a 90° sweep from -90°, that is from 12 to 3 o'clock, and 150
        // draws a full ring.
        canvas.drawArc(rect, -90f, mProgress.coerceIn(0, 100) * 3.6f, false, progPaint)
    }
}
