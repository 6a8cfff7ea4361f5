/*
 * A plane point in projection units, with converters between projection distance and screen pixels
 * at a map zoom level. At zoom z the world spans 256 · 2^z pixels.
 */
package net.daldetra.aputils.geometry

import kotlin.math.pow

/**
 * A point of a projection whose world is WORLD_SIZE wide (MapLabelManager's SphericalMercatorProjection).
 */
data class Point(val x: Double, val y: Double) {

    // Distance to another point in screen pixels at a zoom level.
    fun scaledDistance(to: Point, zoom: Float): Double = distanceTo(to) * worldPixels(zoom) / WORLD_SIZE

    companion object {
        private const val WORLD_SIZE = 2.0

        /**
         * Zoom 1 gives 512 pixels, so a projection distance of 1 spans 512 / 2 = 256 pixels.
         */
        private fun worldPixels(zoom: Float) = 256.0 * 2.0.pow(zoom.toDouble())

        // A length in screen pixels at a zoom level, as a projection distance.
        fun pixelDistance(pixels: Int, zoom: Float): Double = pixels * WORLD_SIZE / worldPixels(zoom)
    }
}
