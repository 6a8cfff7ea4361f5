/*
 * Converts between the app's Point and the Maps utility Point by copying x and y, and tests two
 * LatLngBounds for overlap.
 */
package net.daldetra.apcore.map

import com.google.android.gms.maps.model.LatLngBounds
import net.daldetra.aputils.geometry.Point
import com.google.maps.android.geometry.Point as MapsPoint

val MapsPoint.geoPoint: Point
    get() = Point(this.x, this.y)

val Point.projectedPoint: MapsPoint
    get() = MapsPoint(this.x, this.y)

/**
 * Closed-interval test on both axes, so boxes that only share an edge count as intersecting.
 */
fun LatLngBounds.intersects(bounds: LatLngBounds): Boolean =
        bounds.northeast.latitude >= southwest.latitude
                && bounds.southwest.latitude <= northeast.latitude
                && bounds.northeast.longitude >= southwest.longitude
                && bounds.southwest.longitude <= northeast.longitude
