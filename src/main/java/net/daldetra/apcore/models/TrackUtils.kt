/*
 * Extensions that drive a track recording. beginSegment closes any open segment and starts a new
 * one, and addLocation appends each fix to the last segment and re-sums the track distance.
 * duration and computedAscentDescent derive totals from the stored segments. addLocation drops
 * fixes until beginSegment has run at least once, and most helpers assert that segments is
 * non-null with !!. Positions are stored as projected integers and converted back with toLocation
 * for distance math.
 */
package net.daldetra.apcore.models

import android.location.Location
import android.os.Build
import net.daldetra.aputils.utils.MapUtils
import java.util.Date

/**
 * valueOf throws if statusName is not the exact name of a RecordingStatus constant.
 */
var TrackRecord.status: RecordingStatus
    get() = RecordingStatus.valueOf(statusName)
    set(value) { statusName = value.code }

/**
 * Result is in milliseconds. A segment with no end date counts up to now, so closed 600000 plus
 * open-for-300000 gives 900000. Segments without a start date add nothing.
 */
val TrackRecord.duration : Long get() {
    var total : Long = 0
    // Read once, so every open segment is measured up to the same instant.
    val now = Date()
    for(seg in segments!!){
        val end = seg.endDate
        val start = seg.startDate
        if ((start != null)  && (end != null)) {
            total += (end.time - start.time)
        } else if (start != null) {
            total += now.time - start.time
        }
    }
    return total
}

/**
 * Closing the previous segment first keeps at most one segment open.
 */
fun TrackRecord.beginSegment(){
    this.endSegment()

    val segment = TrackSegment()
    segment.startDate = Date()
    segment.date = Date()
    segments!!.add(segment)
}

/**
 * Only the last segment is closed; no-op when empty or already ended.
 */
fun TrackRecord.endSegment(){
    val segs = segments!!
    if (segs.count() > 0) {
        val segment = segs.last()
        if (segment != null && segment.endDate == null) {

            segment.endDate = Date()
        }
    }
}

fun TrackRecord.addLocation(location: Location){
    val segs = segments!!
    // With no segments yet, the fix is ignored, including its distance.
    if (segs.count() > 0) {
        val segment = segs.last()
        if (segment != null) {
            segment.addLocation(location)
            // Track distance is re-summed from all segments rather than incremented.
            var totalDistance = 0f
            for(seg in segments!!) {
                totalDistance += seg.distance
            }
            distance = totalDistance
        }
    }
}

// Returns Array<Float> [computedAscent, computedDescent]
val TrackRecord.computedAscentDescent : Array<Float> get() {
    var totalAscent : Float = 0f
    var totalDescent : Float = 0f
    val segs = segments
    if (segs != null) {
        for (record in segs) {
            // Reset for each segment, so a height change across a pause between segments is not
            // counted.
            var lastPoint: TrackPoint? = null
            val points = record.points
            if (points != null) {
                for (point in points) {
                    val last = lastPoint
                    if (last != null) {
                        val deltaElevation = point.altitude - last.altitude
                        // Changes of 10 or less keep the old reference point, so slow drift still
                        // adds up: 100, 105, 112 gives 12 ascent.
                        if ((Math.abs(deltaElevation) > 10f)) {
                            if (deltaElevation > 0) {
                                totalAscent += deltaElevation
                            } else {
                                // deltaElevation is negative here: 200 then 185 adds -15, which is
                                // reported as 15 of descent.
                                totalDescent += deltaElevation
                            }
                        } else {
                            // Small changes keep the previous reference point
                            continue
                        }
                    }
                    lastPoint = point
                }
            }
        }
    }
    // Descent is negated so both values are positive.
    return arrayOf(totalAscent, -1 * totalDescent)
}

val TrackSegment.lastPoint : net.daldetra.aputils.utils.Location? get() {
    val pts = points
    // Returns null both for a missing list and for an empty one.
    return if (pts != null && pts.count() > 0) pts.last() else null
}

fun TrackSegment.addLocation(location : Location){
    // The previous fix is rebuilt from its stored integer projected coordinates, so distance is
    // measured from that integer position.
    val lastPoint = this.lastPoint
    // Update distance of the segment
    if (lastPoint != null) {
        // Distance in meters from the previous point; the first point of a segment adds nothing.
        distance += location.distanceTo(lastPoint.toLocation())
    }

    // Add the point
    val point = TrackPoint()
    // Longitude feeds x and latitude feeds y, the reverse of LatLng's argument order.
    point.x = MapUtils.lonToMercatorX(location.longitude)
    point.y = MapUtils.latToMercatorY(location.latitude)
    // Uses the fix's own timestamp, not the time it is stored.
    point.time = Date(location.time)
    point.altitude = location.altitude.toFloat()
    point.accuracy = location.accuracy
    // Vertical accuracy needs API 26; older devices reuse horizontal accuracy.
    point.verticalAccuracy =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.verticalAccuracyMeters else location.accuracy
    // When points is null the fix is not stored, although its distance was already added above.
    points?.add(point)
}

/**
 * The provider is an empty string, and only latitude and longitude are set.
 */
fun net.daldetra.aputils.utils.Location.toLocation(): android.location.Location = android.location.Location("").apply {
    latitude = MapUtils.mercatorYToLat(y)
    longitude = MapUtils.mercatorXToLon(x)
}
