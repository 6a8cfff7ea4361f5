/*
 * Draws a two-unit map scale bar anchored at the view's right edge, with feet or miles above and
 * meters or kilometres below. Callers set minZoom and maxZoom, then call updateMapScale on each
 * zoom change. It picks a round distance from each bucket table according to where the zoom lies
 * in that range, converts each distance to a bar length and invalidates. onDraw strokes the
 * getPath outline twice, a wider bgColor pass under an fgColor pass, then formatLabels writes the
 * labels.
 */
package net.daldetra.apcore.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import net.daldetra.apcore.R
import net.daldetra.aputils.UnitConversions
import net.daldetra.aputils.utils.convertDpToPixel

class MapScaleView(context: Context, attrs: AttributeSet, defStyle: Int) : View(context, attrs, defStyle) {
    /**
     * DarkBackground gives white lines with a black outline; LightBackground gives the reverse.
     */
    enum class ColorMode {
        DarkBackground,
        LightBackground
    }

    constructor(context: Context, attrs: AttributeSet) : this(context, attrs, 0)

    /**
     * Feet distances, shortest first; multiples of 5280 are labelled as whole miles.
     */
    val footBuckets = arrayOf(
        10,
        20,
        50,
        100,
        200,
        500,
        1000,
        2000,
        5280,
        10560,
        26400,
        52800,
        105600,
        264000,
        528000,
        1056000,
        2640000,
        5280000)
    /**
     * Meter distances, shortest first; multiples of 1000 are labelled as kilometres.
     */
    val meterBuckets = arrayOf(
        2,
        5,
        10,
        20,
        50,
        100,
        200,
        500,
        1000,
        2000,
        5000,
        10000,
        20000,
        50000,
        100000,
        200000,
        500000,
        1000000,
        2000000)
    var meters: Int = 0
    var feet: Int = 0
    /**
     * Set by updateMapScale; getPath treats these values as dp and converts them to pixels.
     */
    var mPx: Float = 0f
    var ftPx: Float = 0f
    /**
     * Both must be set and must differ before updateMapScale is called.
     */
    var minZoom = 0f
    var maxZoom = 0f
    val tickWidth = convertDpToPixel(12F, context)
    val strokeWidth = convertDpToPixel(2F, context)
    var colorMode: ColorMode = ColorMode.LightBackground
        set(value) {
            field = value
            setColors()
        }

    val fgColor: Int
        get() = when (colorMode) {
            MapScaleView.ColorMode.DarkBackground -> {
                ContextCompat.getColor(context, R.color.white)
            }
            MapScaleView.ColorMode.LightBackground -> {
                ContextCompat.getColor(context, R.color.black)
            }
        }

    val bgColor: Int
        get() = when (colorMode) {
            MapScaleView.ColorMode.DarkBackground -> {
                ContextCompat.getColor(context, R.color.black)
            }
            MapScaleView.ColorMode.LightBackground -> {
                ContextCompat.getColor(context, R.color.white)
            }
        }

    /**
     * Example: r = 0.5 gives feet index round(17 * 0.5) = 9, which is 10560 ft, and meters index
     * round(18 * 0.5) = 9, which is 2000 m. At maxZoom, r = 1 picks the shortest buckets. zoom
     * must stay within the range to keep the index inside the tables.
     */
    fun updateMapScale(zoom: Double, metersPerPixel: Double) {
        // Interpolate somewhere between maxZoom and minZoom
        val r = (zoom - minZoom.toDouble()) / (maxZoom - minZoom)
        feet = footBuckets[(Math.round((footBuckets.size - 1) * (1 - r))).toInt()]
        meters = meterBuckets[(Math.round((meterBuckets.size - 1) * (1 - r))).toInt()]

        // For example, 2000 m at 20 m per pixel gives 100.
        mPx = meters / metersPerPixel.toFloat()

        val ftPerPx = UnitConversions.metersToFeet(metersPerPixel)
        ftPx = feet / ftPerPx.toFloat()
        invalidate()
    }

    fun formatLabels(canvas: Canvas?) {
        // 10560 ft reads as "2 mi" and 2000 m as "2 km"; other values keep their base unit.
        val ft = if (feet % 5280 == 0) "${feet / 5280} mi" else "$feet ft"
        val m = if (meters % 1000 == 0) "${meters / 1000} km" else "$meters m"
        val p = Paint()
        p.strokeWidth = strokeWidth
        p.textSize = tickWidth - strokeWidth / 2
        p.textAlign = Paint.Align.RIGHT
        p.color = fgColor
        p.setShadowLayer(strokeWidth, 0F, 0F, bgColor)
        // Both labels are right-aligned at the right edge, with feet above the bar and meters
        // below it.
        canvas?.drawText(ft, width.toFloat(), (height / 2 - 2 * strokeWidth), p)
        canvas?.drawText(m, width.toFloat(), (height / 2 + p.textSize), p)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The bgColor pass goes first, so the narrower fgColor pass on top leaves a bgColor
        // outline around it.
        val path = getPath()
        val p = Paint()
        p.strokeWidth = strokeWidth * 1.5F
        p.pathEffect = null
        p.color = bgColor
        p.style = Paint.Style.STROKE
        canvas?.drawPath(path, p)

        p.strokeWidth = strokeWidth
        p.color = fgColor
        canvas?.drawPath(path, p)

        formatLabels(canvas)
    }

    fun getPath(): Path {
        val path = Path()
        val ftPx = convertDpToPixel(ftPx, context)
        val mPx = convertDpToPixel(mPx, context)

        val pFeet = Point(width - ftPx.toInt(), height / 2)
        val pMeters = Point(width - mPx.toInt(), height / 2)
        val start = Point(width, height / 2)

        // When both ends coincide, both points are pMeters, which equals pFeet by value, so the
        // ticks still point feet-up and meters-down.
        val longCoord = if (pFeet.x > pMeters.x) pFeet else pMeters
        val shortCoord = if (pFeet.x < pMeters.x) pFeet else pMeters
        // The feet tick points up, the meters tick points down
        val ticker = if (longCoord == pFeet) tickWidth else -tickWidth
        val longCoordTicker = Point(longCoord.x, longCoord.y - ticker.toInt())
        val shortCoordTicker = Point(shortCoord.x, shortCoord.y + ticker.toInt())


        path.moveTo(start.x.toFloat(), start.y.toFloat())
        path.lineTo(longCoord.x.toFloat(), longCoord.y.toFloat())
        path.lineTo(longCoordTicker.x.toFloat(), longCoordTicker.y.toFloat())
        // This moves the pen back from the tick tip to the bar, so the next segment runs along the
        // bar and not from the tick.
        path.moveTo(longCoord.x.toFloat(), longCoord.y.toFloat())
        path.lineTo(shortCoord.x.toFloat(), shortCoord.y.toFloat())
        path.lineTo(shortCoordTicker.x.toFloat(), shortCoordTicker.y.toFloat())

        return path
    }

    fun setColors() {}
}
