/*
 * Converts degrees to spherical Mercator meters on a 6378137 m sphere and back, rounding projected
 * values to Int.
 */
package net.daldetra.aputils.utils

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

object MapUtils {

    private val EARTH_RADIUS_METERS = 6378137.0

    fun latToMercatorY(lat: Double) : Int {
        // Latitude 0 gives ln(tan(PI/4)) = 0, so y is 0; y grows without limit toward the poles.
        return Math.round(EARTH_RADIUS_METERS * ln(tan(DegreesToRadians(lat) / 2.0 + PI / 4.0))).toInt()
    }

    fun lonToMercatorX(lon: Double) : Int {
        // Longitude 180 gives 6378137·PI ≈ 20037508.
        return Math.round(EARTH_RADIUS_METERS * DegreesToRadians(lon)).toInt()
    }

    fun mercatorXToLon(x: Int) : Double {
        return RadiansToDegrees(x.toDouble() / EARTH_RADIUS_METERS)
    }

    fun mercatorYToLat(y: Int) : Double {
        // Inverts latToMercatorY, but input rounded to Int can shift the result by up to half a
        // meter.
        return RadiansToDegrees(2.0 * atan(exp(y.toDouble() / EARTH_RADIUS_METERS)) - PI / 2.0)
    }

    // convert from degrees to radians

    fun DegreesToRadians(degrees: Double): Double {
        return degrees * PI / 180.0
    }

    fun RadiansToDegrees(radians: Double): Double {
        return radians * 180.0 / PI
    }
}
