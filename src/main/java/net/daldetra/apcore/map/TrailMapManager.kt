/*
 * Switches the trail display by zoom each time the camera settles, between clustered start markers
 * and polylines. polylineMap, the highlighted list and the label and point managers are shared
 * with tasks that run on one background daemon thread, so those tasks run in the order they are
 * queued. In line mode, taps are hit-tested against the rendered paths and the matching ids go to
 * selectionListener. highlight restyles the renderers and builds direction arrows when exactly one
 * trail is highlighted. trailMode is set only by onCameraIdle, so taps do nothing until the camera
 * has settled at line zoom.
 */
package net.daldetra.apcore.map

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.PolyUtil
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.map.renderer.PolylineModifier
import net.daldetra.apcore.map.renderer.PolylineRenderer
import net.daldetra.apcore.map.renderer.TrailHighlightQueryTask
import net.daldetra.apcore.map.renderer.TrailLabelTask
import net.daldetra.apcore.map.renderer.TrailModeCallback
import net.daldetra.apcore.map.renderer.TrailQueryTask
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.getPointsFor
import net.daldetra.apcore.models.toLatLng
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * The trails on the map: zoomed out, a group marker per cluster of trail starts; zoomed in, a line
 * per trail in view, with labels, queried off the main thread. A tap near a line selects its trail.
 */
class TrailMapManager(val context: Context, val map: GoogleMap) : TrailModeCallback {

    enum class TrailMode { Markers, Lines }

    var selectionListener: TrailSelectionListener? = null
    var trailMode = TrailMode.Markers
        private set
    /**
     * Keyed by trail id and written by the background tasks as well as here, so it is a concurrent
     * map.
     */
    val polylineMap: MutableMap<Int, PolylineRenderer> = ConcurrentHashMap()
    /**
     * Iterating this list must hold its lock, as highlight does, because the query tasks receive
     * the same list.
     */
    private val highlighted: MutableList<PolylineRenderer> = Collections.synchronizedList(mutableListOf())
    var highlightedIds: List<Int> = emptyList()
        private set
    private val mapPointManager = MapPointManager()
    private val mapLabelManager = MapLabelManager(context, map)
    private val clusterManager = TrailClusterManager(context, map).also { it.setRenderer(TrailClusterRenderer(context, map, it)) }
    /**
     * A single daemon thread runs the queued tasks one at a time in submission order and does not
     * keep the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    private var arrowManager: ArrowManager? = null

    override fun getUpdatedTrailMode(): TrailMode = trailMode

    fun onCameraIdle() {
        val bounds = map.projection.visibleRegion.latLngBounds
        // With LINES_ZOOM at 11, zoom 11.0 shows lines and zoom 10.9 shows markers.
        trailMode = if (map.cameraPosition.zoom >= LINES_ZOOM) TrailMode.Lines else TrailMode.Markers
        if (trailMode == TrailMode.Lines) {
            // Emptying the clusterer and re-clustering removes the group markers before the lines
            // are queried.
            clusterManager.clearItems()
            clusterManager.cluster()
            executor.execute(TrailQueryTask(context, map, bounds, polylineMap, highlightedIds, highlighted,
                    mapPointManager, mapLabelManager, this))
            // This task is queued after the query task on the same thread, so labelling runs
            // against the renderers the query task has added.
            executor.execute(TrailLabelTask(bounds.boundingBox, polylineMap, mapLabelManager, mapPointManager))
        } else {
            mapLabelManager.clear()
            PolylineModifier(polylineMap).removePolylines(polylineMap.values.toList())
            clusterManager.clearItems()
            // This task is never executed; only getTrails is called, synchronously on the calling
            // thread, to fetch the trails in view for clustering.
            clusterManager.addItems(TrailQueryTask(context, map, bounds, polylineMap, highlightedIds, highlighted,
                    mapPointManager, mapLabelManager, this).getTrails(getDataRealm(AppSession.Session), bounds)
                    .map { TrailClusterItem(it.id, it.toLatLng(), it.title) })
            clusterManager.onCameraIdle()
        }
        arrowManager?.updateTrailDirectionArrows()
    }

    fun onMarkerClick(marker: Marker): Boolean = clusterManager.onMarkerClick(marker)

    // Selects the trails whose lines pass within a finger's width of the tap, or none.
    fun onMapClick(latLng: LatLng) {
        if (trailMode != TrailMode.Lines) return
        // At 5 metres per pixel, the tolerance is 5 * 24 = 120 metres.
        val tolerance = map.metersPerPixel * TAP_PIXELS
        // Passing geodesic as false tests the tap against rhumb-line segments, not great-circle
        // arcs.
        val ids = polylineMap.values.filter { PolyUtil.isLocationOnPath(latLng, it.getPoints(), false, tolerance.toDouble()) }
                .map { it.id() }
        selectionListener?.trailsSelected(if (ids.isEmpty()) null else ids)
    }

    // Draws the trails with these ids above the others, with direction arrows when there is one.
    fun highlight(ids: List<Int>) {
        // List equality compares contents in order, so the same ids in the same order do nothing,
        // while a reordered list counts as new.
        if (ids == highlightedIds) return
        highlightedIds = ids
        val modifier = PolylineModifier(polylineMap)
        synchronized(highlighted) {
            highlighted.forEach {
                it.setHighlighted(false)
                it.setRenderHighlight(false)
                modifier.refreshPolyline(it)
            }
            highlighted.clear()
            ids.mapNotNull { polylineMap[it] }.forEach {
                it.setHighlighted(true)
                // The white outline is drawn only when exactly one trail is highlighted.
                it.setRenderHighlight(ids.size == 1)
                highlighted.add(it)
                modifier.refreshPolyline(it)
            }
        }
        // Ids that have no renderer yet are loaded in the background so they can be drawn
        // highlighted.
        if (ids.any { !polylineMap.containsKey(it) }) {
            executor.execute(TrailHighlightQueryTask(context, map, ids, ids, mapPointManager, mapLabelManager, polylineMap, highlighted))
        }
        arrowManager?.clearDirectionArrows()
        // Arrows are built only for a single highlighted id that is found in Realm; otherwise
        // arrowManager becomes null.
        arrowManager = ids.singleOrNull()?.let { id ->
            getDataRealm(AppSession.Session).where(Trail::class.java).equalTo("id", id).findFirst()?.let {
                ArrowManager(context, map, it.getPointsFor(), it.length, AreaQueries.getBounds(it))
            }
        }
        arrowManager?.updateTrailDirectionArrows()
    }

    fun cleanup() {
        // shutdownNow drops the queued tasks and interrupts the running one before the renderers
        // are removed, and the executor cannot accept work afterwards.
        executor.shutdownNow()
        polylineMap.values.forEach { it.reset() }
        polylineMap.clear()
        clusterManager.clearItems()
        mapLabelManager.removeExistingLabels()
        arrowManager?.clearDirectionArrows()
    }

    companion object {
        const val LINES_ZOOM = 11f
        private const val TAP_PIXELS = 24
    }
}
