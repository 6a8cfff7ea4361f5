/*
 * Loads the trails whose ids are given from the data Realm and marks those listed in
 * highlightedIds as highlighted. Trails without an entry in polylineMap get a new PolylineRenderer
 * queued through a PolylineModifier, while existing ones are only switched to highlighted; every
 * highlighted renderer is appended to the shared highlighted list. Points of new renderers are
 * registered with the MapPointManager after the loop, and run blocks until the modifier is free
 * before closing the Realm.
 */
package net.daldetra.apcore.map.renderer

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.map.MapLabelManager
import net.daldetra.apcore.map.MapPointManager
import net.daldetra.apcore.models.Trail

class TrailHighlightQueryTask(
        val context: Context,
        val map: GoogleMap,
        val ids: List<Int>,
        val highlightedIds: List<Int>,
        val mapPointManager: MapPointManager,
        val mapLabelManager: MapLabelManager,
        val polylineMap: MutableMap<Int, PolylineRenderer>,
        val highlighted: MutableList<PolylineRenderer>
) : Runnable {
    override fun run() {
        val realm = getDataRealm(AppSession.Session)
        try {
            val query = realm.where(Trail::class.java)
                    .`in`("id", ids.toTypedArray())
                    .findAll()
            // Store trails that need to get added so their points can be added together at the end
            val addTrails = mutableListOf<PolylineRenderer>()
            val modifier = PolylineModifier(polylineMap)
            query.forEach { trail ->
                val id = trail.id
                val update = highlightedIds.contains(id)
                // Full highlight rendering applies only when exactly one id is highlighted: with
                // highlightedIds [5], trail 5 gets it; with [5, 7], both trails are highlighted
                // but neither renders it.
                val renderHighlight = highlightedIds.contains(trail.id) && highlightedIds.size == 1
                if (!polylineMap.containsKey(trail.id)) {
                    PolylineRenderer(context, map, trail, mapLabelManager, update, renderHighlight).let { p ->
                        if (update) highlighted.add(p)
                        modifier.addPolyline(p)
                        addTrails.add(p)
                    }
                } else if (update) {
                    val polyline = polylineMap[trail.id]!!
                    polyline.setHighlighted(true)
                    polyline.setRenderHighlight(renderHighlight)
                    highlighted.add(polyline)
                }
            }
            // Add the points to the manager
            addTrails.forEach { mapPointManager.addPoints(it.getPoints(), it.id()) }
            // Wait for modifications to complete
            modifier.waitUntilFree()
        } catch (e: Exception) {
            timber.log.Timber.e(e, "Error querying trails")
        } finally {
            realm.close()
        }
    }
}
