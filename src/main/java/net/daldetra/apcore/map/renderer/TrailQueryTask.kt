/*
 * Loads the trails that match the given map bounds, creates renderers for those not yet drawn and
 * highlights those in highlightedIds, in the same way as the id-based highlight query. After the
 * queued additions finish, the trail mode is read through the callback. If it is no longer Lines,
 * every polyline in polylineMap is queued for removal. Each stage waits on the PolylineModifier,
 * so all map changes complete before the Realm is closed.
 */
package net.daldetra.apcore.map.renderer

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.map.MapLabelManager
import net.daldetra.apcore.map.MapPointManager
import net.daldetra.apcore.map.TrailMapManager
import net.daldetra.apcore.map.b
import net.daldetra.apcore.map.l
import net.daldetra.apcore.map.r
import net.daldetra.apcore.map.t
import net.daldetra.apcore.models.Trail

class TrailQueryTask(
        val context: Context,
        val map: GoogleMap,
        val bounds: LatLngBounds,
        val polylineMap: MutableMap<Int, PolylineRenderer>,
        val highlightedIds: List<Int>,
        val highlighted: MutableList<PolylineRenderer>,
        val mapPointManager: MapPointManager,
        val mapLabelManager: MapLabelManager,
        val trailModeCallback: TrailModeCallback
) : Runnable {
    override fun run() {
        val realm = getDataRealm(AppSession.Session)
        try {
            val query = getTrails(realm, bounds)
            // Store trails that need to get added so their points can be added together at the end
            val addTrails = mutableListOf<PolylineRenderer>()
            val modifier = PolylineModifier(polylineMap)
            // The results are live Realm objects, so they are read only here, before the finally
            // block closes the Realm.
            query.forEach { trail ->
                val update = highlightedIds.contains(trail.id)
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
            // The mode is read only now, after drawing, so a mode switch made while the query ran
            // still removes every polyline, including the ones just added.
            if (trailModeCallback.getUpdatedTrailMode() != TrailMapManager.TrailMode.Lines) {
                modifier.removePolylines(polylineMap.values)
            }
            // Blocks until the removal queued above is done, so run returns only after the map has
            // been updated.
            modifier.waitUntilFree()
        } catch (e: Exception) {
            timber.log.Timber.e(e, "Error querying trails")
        } finally {
            realm.close()
        }
    }

    fun getTrails(realm: Realm, bounds: LatLngBounds): RealmResults<Trail> {
        // Each of the four comparisons pairs a stored trail property with a differently named
        // bounds property. All four must hold, so only trails that pass every check are returned.
        val query = realm.where(Trail::class.java).beginGroup()
                .greaterThanOrEqualTo("r", bounds.l)
                .lessThanOrEqualTo("l", bounds.r)
                .greaterThanOrEqualTo("t", bounds.b)
                .lessThanOrEqualTo("b", bounds.t)
                .endGroup()
        // Race trails are left out unless races are shown
        return (if (!AppSettings.showRaces()) query.equalTo("isRace", false) else query)
                .findAll()
                .also { it.sort(arrayOf("featured", "scoreAvg"), arrayOf(Sort.ASCENDING, Sort.DESCENDING)) }
    }
}
