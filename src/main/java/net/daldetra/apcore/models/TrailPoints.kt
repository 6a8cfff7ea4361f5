/*
 * Turns a trail's stored point data into projected points with a derived distance, grade and
 * colour step, and maps a point back to latitude and longitude. Each point's values are measured
 * from the point before it, so the order of the points matters.
 */
package net.daldetra.apcore.models

import com.google.android.gms.maps.model.LatLng
import net.daldetra.aputils.utils.MapUtils
import org.json.JSONArray
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min

/**
 * Converts the point's projected x and y back to a map coordinate.
 */
val Point.coordinate: LatLng
    get() = LatLng(MapUtils.mercatorYToLat(y), MapUtils.mercatorXToLon(x))

/**
 * The trail's points, stored as a JSON array of [x, y, elevation]; d is the ground distance in
 * metres from the point before, grade the slope over it in percent, gradeIndex its colour step (0..19).
 */
fun Trail.getPointsFor(): List<Point> {
    // A trail with no stored points gives an empty list.
    val json = JSONArray(String(points ?: return emptyList(), Charsets.UTF_8))
    val result = mutableListOf<Point>()
    for (i in 0 until json.length()) {
        val p = json.getJSONArray(i)
        val x = p.getInt(0)
        val y = p.getInt(1)
        val z = p.optDouble(2, 0.0).toFloat()
        val prev = result.lastOrNull()
        // Projected metres grow with latitude; cos(latitude) brings them back to ground metres.
        val d = if (prev == null) 0f else (hypot((x - prev.x).toDouble(), (y - prev.y).toDouble())
                * cos(Math.toRadians(MapUtils.mercatorYToLat(y)))).toFloat()
        // Zero distance, as with a repeated coordinate, gives grade 0 instead of dividing by zero.
        // For example, a 3 m rise over 60 m gives 3 / 60 * 100 = 5%.
        val grade = if (prev == null || d == 0f) 0f else (z - prev.elevation) / d * 100f
        // gradeIndex is the whole-number absolute grade, capped at 19: a grade of -7.8% gives 7,
        // and 25% gives 19.
        result.add(Point(x, y, z, d, grade, min(19, abs(grade).toInt())))
    }
    return result
}
