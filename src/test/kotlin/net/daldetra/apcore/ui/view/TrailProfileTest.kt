/*
 * Checks that Trail.profilePoints decodes points stored as JSON bytes of [Mercator x, Mercator y,
 * elevation] back into latitude and longitude. It also computes each point's cumulative distance,
 * grade and grade colour.
 */
package net.daldetra.apcore.ui.view

import net.daldetra.apcore.models.Trail
import net.daldetra.aputils.utils.MapUtils
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrailProfileTest {
    @Test
    fun profileRunsAlongTheTrailsPoints() {
        // [latitude, longitude, elevation], stored as the package data stores them: projected x, y
        val points = listOf(listOf(39.999, -105.282, 1750.0), listOf(39.99, -105.288, 1790.0), listOf(39.98, -105.285, 1830.0))
        // The points are stored as the bytes of the JSON text, the form profilePoints reads.
        val trail = Trail().apply {
            this.points = JSONArray(points.map { (lat, lon, z) ->
                JSONArray(listOf(MapUtils.lonToMercatorX(lon), MapUtils.latToMercatorY(lat), z.toInt()))
            }).toString().toByteArray()
        }

        val profile = trail.profilePoints

        // Elevations are stored as whole numbers with z.toInt() and come back as floats.
        assertEquals(listOf(1750f, 1790f, 1830f), profile.map { it.elevation })
        assertEquals(0f, profile[0].distance)
        // About 1.12 km to the second point: 1 km north, 0.51 km west.
        assertEquals(1123f, profile[1].distance, 15f)
        // Converting to Mercator and back must land within 1e-4 degrees of the original latitude
        // and longitude.
        assertEquals(39.99, profile[1].latitude, 1e-4)
        assertEquals(-105.288, profile[1].longitude, 1e-4)
        // 40 m up over 1.12 km is a 3.6 % grade.
        assertEquals(3.6f, profile[1].grade, 0.1f)
        assertEquals(profileColors[3], profile[1].gradeColor)
    }
}
