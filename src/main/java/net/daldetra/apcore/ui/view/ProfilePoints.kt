/*
 * Builds a trail's elevation profile as a list of points that carry the running distance, and
 * colors each point by its grade. The color comes from a fixed palette, looked up by the point's
 * grade index, so the index set here decides the color.
 */
package net.daldetra.apcore.ui.view

import android.graphics.Color
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.coordinate
import net.daldetra.apcore.models.getPointsFor

// Grade palette, indexed by a point's grade index
val profileColors = arrayOf(
    Color.parseColor("#c8008000"), Color.parseColor("#c80d8000"), Color.parseColor("#c81a8000"),
    Color.parseColor("#c8288000"), Color.parseColor("#c8358000"), Color.parseColor("#c8438000"),
    Color.parseColor("#c8508000"), Color.parseColor("#c85E8000"), Color.parseColor("#c86b8000"),
    Color.parseColor("#c8798000"), Color.parseColor("#c8807900"), Color.parseColor("#c8806B00"),
    Color.parseColor("#c8805e00"), Color.parseColor("#c8805000"), Color.parseColor("#c8804300"),
    Color.parseColor("#c8803500"), Color.parseColor("#c8802800"), Color.parseColor("#c8801a00"),
    Color.parseColor("#c8800d00"), Color.parseColor("#c8800000")
)

/**
 * The palette has 20 entries, so gradeIndex must be in 0 to 19 or the lookup throws.
 */
val ProfilePoint.gradeColor: Int
    get() = profileColors[gradeIndex]

val Trail.profilePoints: List<ProfilePoint>
    get() {
        val points = getPointsFor()

        val profilePoints = mutableListOf<ProfilePoint>()

        // Distance is a running total of each point's d. For example, d values of 0, 120 and 80
        // give distances of 0, 120 and 200.
        var distance = 0f
        // A trail with no points gives an empty list.
        for (point in points) {
            distance += point.d
            // A missing grade or grade index falls back to 0, so such a point gets the first
            // palette color.
            profilePoints.add(
                ProfilePoint(
                    distance = distance,
                    elevation = point.elevation,
                    grade = point.grade ?: 0f,
                    gradeIndex = point.gradeIndex ?: 0,
                    latitude = point.coordinate.latitude,
                    longitude = point.coordinate.longitude
                )
            )
        }

        return profilePoints
    }
