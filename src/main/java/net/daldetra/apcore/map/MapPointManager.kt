/*
 * Keeps each trail's points by id. For a bounding box, it returns the ids of trails with at least
 * one point inside, edges included, comparing the Mercator x and y from MapExtensions. Adding an
 * id again replaces its points, and every method synchronizes on the instance.
 */
package net.daldetra.apcore.map

import com.google.android.gms.maps.model.LatLng
import net.daldetra.aputils.utils.BoundingBox

/**
 * The points of the trails drawn on the map, to find the trails that pass through a box.
 */
class MapPointManager {
    private val points = mutableMapOf<Int, List<LatLng>>()

    @Synchronized
    fun addPoints(trailPoints: List<LatLng>, trailId: Int) {
        points[trailId] = trailPoints
    }

    @Synchronized
    fun findInBounds(box: BoundingBox): Set<Int> = points.filterValues { path ->
        path.any { it.x >= box.l && it.x <= box.r && it.y >= box.b && it.y <= box.t }
    }.keys.toSet()

    @Synchronized
    fun clear() = points.clear()
}
