/*
 * Extension functions that turn a TrackRecord into a Track. The points of all segments are
 * flattened into x/y pairs and written as indented JSON bytes. The Track is then filled with these
 * bytes, the length, duration, ascent, descent and date.
 */
package net.daldetra.apcore

import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.TrackRecord
import net.daldetra.apcore.models.computedAscentDescent
import net.daldetra.apcore.models.duration
import org.json.JSONArray
import kotlin.random.Random

fun TrackRecord.getPoints(): Array<Array<Int>>? {
    // Returns null when there are no segments. Segments whose points are null are skipped, so the
    // result can still be an empty array.
    if (segments == null || segments!!.size == 0) {
        return null
    }

    val points = ArrayList<Array<Int>>()
    segments?.let {
        for (segment in this.segments!!) {
            segment.points?.let {
                for (point in segment.points!!) {
                    points.add(arrayOf(point.x, point.y))
                }
            }
        }
    }
    return points.toTypedArray()
}

fun TrackRecord.getPointsData(): ByteArray? {
    val points = getPoints()
    // Both null and empty point lists give null data rather than an empty JSON array.
    if (points == null || points.isEmpty()) {
        return null
    }
    val pointsArray = JSONArray()
    for (point in points!!) {
        val coord = JSONArray()
        coord.put(point[0])
        coord.put(point[1])
        pointsArray.put(coord)
    }
    // Indents by two spaces, so a single point (3, 4) becomes a nested array spread over several
    // lines.
    return pointsArray.toString(2).toByteArray()
}

fun TrackRecord.convertToUserTrack(): Track {
    val track = Track()
    track.id = -1 * Random.nextInt()
    // toInt() drops the fractional part, so a distance of 12.9 is stored as 12.
    track.length = distance.toInt()
    track.duration = duration
    val ascentDescent = computedAscentDescent
    track.ascent = ascentDescent[0]
    track.descent = ascentDescent[1]
    track.date = date
    track.pointsData = getPointsData()
    return track
}
