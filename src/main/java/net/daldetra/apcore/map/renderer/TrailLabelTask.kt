/*
 * Refreshes trail labels for the points that MapPointManager finds inside the bounding box. The
 * matches are copied to a list and handed to a LabelUpdateTask through a PolylineModifier, and run
 * blocks until that modifier is free.
 */
package net.daldetra.apcore.map.renderer

import net.daldetra.apcore.map.MapLabelManager
import net.daldetra.apcore.map.MapPointManager
import net.daldetra.aputils.utils.BoundingBox

class TrailLabelTask(
        val boundingBox: BoundingBox,
        val polylineMap: MutableMap<Int, PolylineRenderer>,
        val mapLabelManager: MapLabelManager,
        val mapPointManager: MapPointManager
) : Runnable {
    override fun run() {
        mapPointManager.findInBounds(boundingBox).toList().let {
            // Update the labels through the polyline modifier
            val modifier = PolylineModifier(polylineMap)
            modifier.updateLabels(LabelUpdateTask(it, mapLabelManager))
            modifier.waitUntilFree()
        }
    }
}
