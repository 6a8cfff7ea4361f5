package net.daldetra.apcore.map

import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.LatLngBounds
import net.daldetra.apcore.models.Point
import net.daldetra.apcore.models.coordinate
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Places arrows at roughly even spacing along the points and reports them with headings; it
 * reports nothing when the view is too small.
 */
class UpdateArrowTask(
    private val listener: ArrowTaskListener,
    private val points: List<Point>,
    private val bounds: LatLngBounds,
    private val projection: Projection,
    private val length: Int,
    private val metersPerPixel: Float,
    private val maxArrowDimension: Float
) : Runnable {
    override fun run() {
        createArrows()
    }

        /**
         * Example: length 9000, metersPerPixel 10, maxArrowDimension 10 gives 900 px over 90 px
         * per arrow, so capacity 10, spacing 901 m, first arrow at 450.5 m, pixelSpacing 90.1.
         */
        fun createArrows() {
            // How many arrows fit along the trail on screen
            val arrowsCapacity = floor((length.toFloat() / metersPerPixel).toDouble() / (maxArrowDimension * 9f).toDouble())

            // How far apart we want to move the arrows along the trail, in meters
            val spacing = length.toFloat() / arrowsCapacity + 1

            // Distance along the trail at which the next arrow is placed
            var nextArrowDistance = spacing / 2f

            // The same spacing on screen, in pixels
            val pixelSpacing = spacing / metersPerPixel

            // make sure that the visible region is at least twice the arrow spacing across
            val northeastPoint = projection.toScreenLocation(bounds.northeast)
            val southwestPoint = projection.toScreenLocation(bounds.southwest)
            val dx = abs(northeastPoint.x - southwestPoint.x)
            val dy = abs(northeastPoint.y - southwestPoint.y)
            val distanceSquare = (dx * dx).toDouble() + (dy * dy).toDouble()

            // A capacity of 0 makes spacing infinite, so this returns here and the listener is
            // never called.
            if (sqrt(distanceSquare) < 2 * pixelSpacing) {
                return // we're trying to draw on top of ourselves with these settings. Bail.
            }

            var distance = 0f
            val arrows = mutableListOf<ArrowData>()

            points.forEachIndexed { i, point ->
                distance += point.d
                val pixel = projection.toScreenLocation(point.coordinate)

                // A skipped point has already added its d to the running distance.
                if (distance <= nextArrowDistance) return@forEachIndexed  // hang until the arrows get a little more separated

                // does this overlap with another arrow? If so, skip it
                var alreadyExists = false
                for (arrow in arrows) {
                    val p = projection.toScreenLocation(arrow.position.coordinate)
                    val xx: Int = p.x - pixel.x
                    val yy: Int = p.y - pixel.y

                    val onScreenDistance = sqrt((xx * xx).toDouble() + (yy * yy).toDouble())
                    // Overlap is judged in current screen pixels against twice maxArrowDimension,
                    // regardless of spacing.
                    if (onScreenDistance <= maxArrowDimension * 2) {
                        alreadyExists = true
                        break
                    }
                }
                // no arrow on the last point
                if (alreadyExists || i == points.size - 1) return@forEachIndexed

                // look far enough ahead along the trail to get the arrow's direction
                var forwardDistance = point.d / metersPerPixel
                // The last point is excluded above, so forwardIndex is always past i and never
                // past the end.
                var forwardIndex = min(points.size - 1, i + 1)
                while (forwardDistance < pixelSpacing / 2 && forwardIndex < points.size - 1) {
                    forwardIndex++
                    forwardDistance += points[forwardIndex].d / metersPerPixel
                }

                val startPoint = points[i]
                val endPoint = points[forwardIndex]

                val startPixel = projection.toScreenLocation(startPoint.coordinate)
                val endPixel = projection.toScreenLocation(endPoint.coordinate)

                val deltaY = (startPixel.y - endPixel.y).toDouble()
                val deltaX = (startPixel.x - endPixel.x).toDouble()
                // Start minus end points backward; adding π turns it forward. The result lies in
                // [0, 360] degrees with screen y pointing down.
                val theta = atan2(deltaY, deltaX) + Math.PI
                arrows.add(ArrowData(point, theta * 180 / Math.PI))
                // The target advances only when an arrow is placed, so after an overlap the next
                // point past the target tries again.
                nextArrowDistance += spacing
            }

            listener.arrowsUpdated(arrows)
        }
    }
