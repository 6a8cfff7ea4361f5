/*
 * Stateless polyline helpers: linear interpolation between two points, total path length as a sum
 * of segment distances, and the angle at a middle vertex.
 */
package net.daldetra.aputils.geometry

import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

object PathUtils {

    /**
     * A t of 0 gives a and 1 gives b; values outside 0..1 extrapolate along the line.
     */
    fun interpolate(a: Point, b: Point, t: Double): Point {
        val x = a.x * (1.0 - t) + b.x * t
        val y = a.y * (1.0 - t) + b.y * t
        return Point(x, y)
    }

    fun pathLength(points: List<Point>): Double {
        // Empty and single-point paths have no segments, so their length is zero.
        if (points.size <= 1) {
            return 0.0
        }

        var result = points[0].distanceTo(points[1])
        for (i in 1 until points.size - 1) {
            result += points[i].distanceTo(points[i + 1])
        }
        return result
    }

    // Angle at p1 between p0 and p2, via the law of cosines.
    fun findAngle(p0: Point, p1: Point, p2: Point): Double {
        val d12 = (p1.x - p0.x).pow(2) + (p1.y - p0.y).pow(2)
        val d23 = (p1.x - p2.x).pow(2) + (p1.y - p2.y).pow(2)
        val d31 = (p2.x - p0.x).pow(2) + (p2.y - p0.y).pow(2)
        val k = (d12 + d23 - d31) / sqrt(4.0 * d12 * d23)
        // Clamping keeps rounding from pushing k outside acos's domain; the result is in radians
        // from 0 to pi.
        return acos(min(max(k, -1.0), 1.0))
    }
}
