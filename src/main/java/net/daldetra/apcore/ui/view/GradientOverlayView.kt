/*
 * setGradient stores the two fractions and redraws. onDraw paints the image first, then a
 * gradient-filled rectangle over its lower part.
 */
package net.daldetra.apcore.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image with a dark gradient over it, running down from [start] to [end] (shares of the height).
 */
class GradientOverlayView(context: Context) : AppCompatImageView(context) {
    private val paint = Paint()
    private var start = 0f
    private var end = 1f

    fun setGradient(start: Float, end: Float) {
        this.start = start
        this.end = end
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The shader is rebuilt on every draw from the current height. The gradient fades in from
        // transparent at start to black at alpha 0xB0 at end, and CLAMP keeps that end colour
        // below end.
        paint.shader = LinearGradient(0f, height * start, 0f, height * end, Color.TRANSPARENT,
                Color.argb(0xB0, 0, 0, 0), Shader.TileMode.CLAMP)
        // With height 400 and fractions 0.6 and 1, the rectangle covers y 240 to 400.
        canvas.drawRect(0f, height * start, width.toFloat(), height.toFloat(), paint)
    }
}
