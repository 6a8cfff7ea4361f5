/*
 * Renders one trail as a coloured polyline, plus a white outline when it is the only highlighted
 * trail. TrailMapManager and the background tasks toggle its flags and ask whether it can be
 * dropped. The flags take effect only on the next prepare after a reset, because prepare does
 * nothing while lines exist.
 */
package net.daldetra.apcore.map.renderer

import android.content.Context
import android.graphics.Color
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import net.daldetra.apcore.map.MapLabelManager
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.coordinate
import net.daldetra.apcore.models.getPointsFor
import net.daldetra.apcore.models.trailDifficulty
import net.daldetra.aputils.utils.convertDpToPixel

/**
 * One trail's line on the map. It is built off the main thread from the trail; prepare draws it
 * and reset takes it off, both on the main thread (PolylineModifier). A highlighted trail stays
 * drawn when the trails around it are cleared; renderHighlight also draws an outline under it.
 */
class PolylineRenderer(val context: Context, val map: GoogleMap, trail: Trail, mapLabelManager: MapLabelManager,
                       private var highlighted: Boolean, private var renderHighlight: Boolean) {
    private val trailId = trail.id
    /**
     * The path and colour are read from the trail once, so the renderer keeps no reference to the
     * Realm object.
     */
    private val path: List<LatLng> = trail.getPointsFor().map { it.coordinate }
    private val color = AreaQueries.getAreaColor(trailDifficulty(trail), context)
    private val polylines = mutableListOf<Polyline>()

    init {
        // This runs in the constructor, so the label manager learns of the trail on whatever
        // thread builds the renderer.
        mapLabelManager.addTrail(trail, path)
    }

    fun id(): Int = trailId

    fun getPoints(): List<LatLng> = path

    fun setHighlighted(value: Boolean) {
        highlighted = value
    }

    fun setRenderHighlight(value: Boolean) {
        renderHighlight = value
    }

    fun prepare() {
        if (polylines.isNotEmpty()) return
        if (highlighted && renderHighlight) {
            polylines += map.addPolyline(PolylineOptions().addAll(path).color(Color.WHITE)
                    .width(convertDpToPixel(8f, context)).zIndex(2f))
        }
        // Highlighted lines are 5 dp wide at z-index 3, above the 8 dp white outline at z-index 2.
        // Other lines are 3 dp wide at z-index 1, beneath both.
        polylines += map.addPolyline(PolylineOptions().addAll(path).color(color)
                .width(convertDpToPixel(if (highlighted) 5f else 3f, context)).zIndex(if (highlighted) 3f else 1f))
    }

    fun reset() {
        polylines.forEach { it.remove() }
        polylines.clear()
    }

    // A trail that is not highlighted is taken off the map and may be dropped.
    fun isObsolete(): Boolean {
        if (highlighted) return false
        // The check has a side effect: it removes the lines from the map as well as answering.
        reset()
        return true
    }
}
