/*
 * Converts map LatLng values into the integer Mercator coordinates that BoundingBox, CoreLocation
 * and Location use, and estimates the map scale from the camera. It also tests a point against a
 * polygon and opens a geo intent for directions. The LatLngBounds edges come from its corners,
 * with northeast giving top and right and southwest giving bottom and left, so that points
 * converted through LatLng.x and y can be compared with them.
 */
package net.daldetra.apcore.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import net.daldetra.aputils.log.Logger
import net.daldetra.apcore.models.CoreLocation
import net.daldetra.aputils.utils.BoundingBox
import net.daldetra.aputils.utils.MapUtils
import net.daldetra.aputils.utils.Location

val LatLngBounds.t: Int get() = MapUtils.latToMercatorY(northeast.latitude)
val LatLngBounds.b: Int get() = MapUtils.latToMercatorY(southwest.latitude)
val LatLngBounds.r: Int get() = MapUtils.lonToMercatorX(northeast.longitude)
val LatLngBounds.l: Int get() = MapUtils.lonToMercatorX(southwest.longitude)
val LatLngBounds.boundingBox: BoundingBox get() = MapBoundingBox(t, l, b, r)

val LatLng.x: Int get() = MapUtils.lonToMercatorX(longitude)
val LatLng.y: Int get() = MapUtils.latToMercatorY(latitude)
val LatLng.coreLocation: CoreLocation get() = CoreLocation(x, y)

val GoogleMap.metersPerPixel: Float
    get() {
        // 156543.03392 is the Web Mercator ground resolution in meters per pixel at zoom 0 on the
        // equator. It halves with each zoom level and shrinks by cos(latitude). For example,
        // latitude 60 at zoom 10 gives 156543.03392 × 0.5 / 1024 ≈ 76.4 m/px.
        return (156543.03392 * Math.cos(cameraPosition.target.latitude * Math.PI / 180.0) / Math.pow(2.0, cameraPosition.zoom.toDouble())).toFloat()
    }

/**
 * Ray-casting test over consecutive point pairs only, so the ring closes only if the last point
 * repeats the first. Points lying on an edge count as inside.
 */
fun Location.locationContainedInPolygon(polygon: List<Location>): Boolean {
    // A polygon with fewer than two points has no edge to test, so no point is inside it.
    if (polygon.size <= 1) {
        return false
    }

    var counter = 0
    val numPoints: Int = polygon.size

    var p1: Location
    var p2: Location

    // Each pass tests the edge from point i-1 to point i.
    for (i in 1..numPoints - 1) {
        p1 = polygon[i - 1]
        p2 = polygon[i]
        // A point on a horizontal edge, strictly between its end x values, is inside. The edge's
        // end points are left to the checks below.
        if (p1.y == p2.y && p1.y == y) {
            if (x > Math.min(p1.x, p2.x) && x < Math.max(p1.x, p2.x)) {
                return true
            }
        }

        // The y range is half-open, (min, max], so a vertex shared by two edges is counted once
        // rather than twice.
        if (y > Math.min(p1.y, p2.y)) {
            if (y <= Math.max(p1.y, p2.y)) {
                // The ray runs toward larger x, so edges wholly to the left of the point can't
                // cross it.
                if (x <= Math.max(p1.x, p2.x))
                    // Horizontal edges are skipped here, which keeps the division below from
                    // dividing by zero.
                    if (p1.y != p2.y) {
                        // Multiplying in Long keeps the product of two integer coordinate deltas
                        // from overflowing Int. The division truncates toward zero.
                        val xinters = (y - p1.y) * (p2.x - p1.x).toLong() / (p2.y - p1.y) + p1.x
                        // An exact hit on the edge counts as inside. For example, point (5,5) and
                        // edge (0,0)-(10,10) give xinters = 5·10/10 + 0 = 5, which equals x.
                        if (xinters == x.toLong())
                            return true
                        // Example: point (2,5) and edge (10,0)-(0,10) give xinters = 5·(-10)/10 +
                        // 10 = 5. Since 2 ≤ 5 the ray crosses the edge and the edge is counted. A
                        // vertical edge is counted outright, because x ≤ max x was already
                        // checked.
                        if (p1.x == p2.x || x <= xinters)
                            counter++
                    }
            }
        }
    }

    // An odd number of crossings means the point is inside.
    return (counter % 2 != 0)
}

fun Context.launchDrivingDirections(location: LatLng, name: String) {
    try {
        // The whole q value, coordinates and the name in parentheses together, is percent-encoded,
        // so spaces or commas in the name can't break the URI.
        val encodedLoc = Uri.encode("${location.latitude},${location.longitude}($name)")
        val uri = Uri.parse("geo:${location.latitude},${location.longitude}?q=$encodedLoc")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    } catch (e: Exception) {
        // Any failure, such as no installed app handling geo URIs, is logged and swallowed instead
        // of thrown.
        Logger.error(e, "Error launching driving directions")
    }
}
