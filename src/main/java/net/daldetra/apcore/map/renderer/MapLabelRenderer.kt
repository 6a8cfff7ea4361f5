/*
 * Draws a title along a polyline into a transparent bitmap covering the line's padded bounding
 * box, and returns it with the lat/lng bounds that box covers. renderLabel sizes the bitmap from
 * the box, maps the points into bitmap pixels and passes them to bezierPathFromPathQuad to build
 * the text path.
 */
package net.daldetra.apcore.map.renderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.projection.SphericalMercatorProjection

import net.daldetra.apcore.map.projectedPoint
import net.daldetra.aputils.utils.convertDpToPixel
import net.daldetra.aputils.geometry.Point

class MapLabelRenderer(val context: Context, val projection: SphericalMercatorProjection) {

    /**
     * Returns null for fewer than two points; otherwise it works on a copy, so the caller's list
     * is never reordered.
     */
    fun renderLabel(path: List<Point>, zoom: Float, offset: Double, title: String, fontSize: Double, textColor: Int): MapLabel? {
        if (path.size < 2)
            return null
        val pixelPoints = ArrayList(path)
        pixelPoints.apply {
            // drawTextOnPath follows the path's direction, so a right-to-left path is reversed to
            // keep the title reading left to right.
            if (first().x > last().x)
                reverse()
        }
        val xValues = pixelPoints.map { it.x }
        val yValues = pixelPoints.map { it.y }
        val minX = xValues.minOrNull() ?: 0.0
        val maxX = xValues.maxOrNull() ?: 0.0
        val minY = yValues.minOrNull() ?: 0.0
        val maxY = yValues.maxOrNull() ?: 0.0

        // The box is padded by offset on each side, giving text near the line ends room.
        val topLeft = Point(minX - offset, minY - offset)
        val topRight = Point(maxX + offset, minY - offset)
        val bottomRight = Point(maxX + offset, maxY + offset)
        val bottomLeft = Point(minX - offset, maxY + offset)

        // Two opposite corners are enough for the builder to span the whole box.
        val groundOverlayBounds = LatLngBounds.Builder()
            .include(projection.toLatLng(topLeft.projectedPoint))
            .include(projection.toLatLng(bottomRight.projectedPoint))
            .build()

        val bitmapWidth = convertDpToPixel(topLeft.scaledDistance(topRight, zoom).toFloat(), context).toInt()
        val bitmapHeight = convertDpToPixel(topLeft.scaledDistance(bottomLeft, zoom).toFloat(), context).toInt()

        val scaledPoints: MutableList<Point> = ArrayList()
        // Each point is normalised to 0..1 within the padded box, then scaled by the bitmap size.
        // For example, with a box from x = 10 to x = 30, x = 20 gives 0.5, or pixel 100 in a
        // 200-pixel-wide bitmap.
        for (pixelPoint in pixelPoints.withIndex()) {
            // scale the x
            // scale the y
            val newPixelX = (pixelPoint.value.x - topLeft.x) / (topRight.x - topLeft.x)
            val newPixelY = (pixelPoint.value.y - topLeft.y) / (bottomLeft.y - topLeft.y)
            scaledPoints.add(Point(newPixelX * bitmapWidth, newPixelY * bitmapHeight))
        }

        val namePath = bezierPathFromPathQuad(scaledPoints)

        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        // calculate the pixel text size
        val pixelSizeTextSize = convertDpToPixel(fontSize.toFloat(), context)

        // The first pass strokes a 3 dp white outline as a halo behind the glyphs.
        val labelPaint = Paint()
        labelPaint.flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        labelPaint.color = Color.WHITE
        labelPaint.style = Paint.Style.STROKE
        labelPaint.textSize = pixelSizeTextSize
        labelPaint.strokeWidth = convertDpToPixel(3f, context)

        canvas.drawTextOnPath(title, namePath, 0f, 0f, labelPaint)

        // The second pass fills the glyphs in textColor over that outline.
        labelPaint.color = textColor
        labelPaint.style = Paint.Style.FILL

        labelPaint.textSize = pixelSizeTextSize
        canvas.drawTextOnPath(title, namePath, 0f, 0f, labelPaint)

        return MapLabel(bitmap, groundOverlayBounds)
    }

    companion object {
        /**
         * The first point is a moveTo. Each later even index j is a quadratic control point ending
         * at j + 1, and a final even index with no successor gets a lineTo. For 5 points: moveTo
         * p0, quadTo(p2, p3), lineTo p4, so p1 is unused.
         */
        fun bezierPathFromPathQuad(points: List<Point>): Path {
            val namePath = Path()

            var isFirst = true
            for (j in 0..points.size - 1 step 2) {
                val point = points[j]
                if (isFirst) {
                    namePath.moveTo(point.x.toFloat(), point.y.toFloat())
                    isFirst = false
                } else {
                    if (j < points.size - 1) {
                        val quadPoint = points[j + 1]
                        namePath.quadTo(point.x.toFloat(), point.y.toFloat(), quadPoint.x.toFloat(), quadPoint.y.toFloat())
                    } else {
                        namePath.lineTo(point.x.toFloat(), point.y.toFloat())
                    }

                }
            }
            return namePath
        }
    }

}
