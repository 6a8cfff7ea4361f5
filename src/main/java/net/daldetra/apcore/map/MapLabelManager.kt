/*
 * Places trail titles along trail paths on a Google map as ground-overlay images. Trails are
 * registered with addTrail. updateLabels decides from camera movement whether to redraw the given
 * ids. loadLabels then measures the title, finds label stretches along the path on
 * Dispatchers.Default, renders them through MapLabelRenderer, and adds the overlays back on the
 * main thread. labelBounds collects the bounds of every placed label, so later labels that would
 * overlap one are dropped. clear cancels pending label jobs and clears each TrailRecord, and
 * removeExistingLabels also forgets the trails.
 */
package net.daldetra.apcore.map

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.projection.SphericalMercatorProjection
import java.util.concurrent.locks.ReentrantLock
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.map.renderer.MapLabel
import net.daldetra.apcore.map.renderer.MapLabelRenderer
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.trailDifficulty
import net.daldetra.aputils.geometry.PathFilter
import net.daldetra.aputils.geometry.PathUtils
import net.daldetra.aputils.geometry.Point
import net.daldetra.aputils.geometry.SimplifyPath
import net.daldetra.aputils.geometry.distanceTo

class MapLabelManager(val context: Context, val map: GoogleMap) {

    companion object {
        /**
         * Shared with MapLabelRenderer. Its world width of 2 sets the unit of every Point distance
         * used in the label geometry.
         */
        val projection = SphericalMercatorProjection(2.0)
        /**
         * A path bend is too sharp for a label when the angle at a vertex differs from a straight
         * π by more than this.
         */
        val maxAngle = Math.toRadians(65.0)
    }

    /**
     * SupervisorJob keeps one failed label job from cancelling the others. clear cancels only the
     * children, so the scope stays usable.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val labelRenderer = MapLabelRenderer(context, projection)
    /**
     * Records keyed by trail id. Only ids present here can get labels.
     */
    val trails = mutableMapOf<Int, TrailRecord>()
    /**
     * Bounds of every label placed since the last clear. Each new label is checked against them
     * before it is added.
     */
    var labelBounds = mutableListOf<LatLngBounds>()
    val updateLock = ReentrantLock()

    /**
     * Camera zoom and centre at the last redraw. Null forces the next eligible updateLabels to
     * redraw.
     */
    var previousZoom: Float? = null
    var previousCenter: Point? = null

    @Synchronized
    fun addTrail(trail: Trail, path: List<LatLng>) {
        // Invalid trails are ignored. Adding an id that is already present replaces its record.
        if (trail.isValid()) {
            trails[trail.id] = TrailRecord(trail.id, trail.title ?: "", trailDifficulty(trail), path)
        }
    }

    @Synchronized
    fun clear() {
        // Label jobs still running would add their labels after this clear.
        scope.coroutineContext.cancelChildren()
        trails.values.forEach { it.clear() }
        labelBounds.clear()
    }

    @Synchronized
    fun removeExistingLabels() {
        // Labels are cleared while the records are still in the map, before the records are
        // dropped.
        clear()
        trails.clear()
    }

    // Reloads labels only once the camera has moved or zoomed far enough
    @Synchronized
    fun updateLabels(ids: List<Int>) {
        // Below zoom 12, or when disabled, everything is cleared and the state is reset so the
        // next eligible call always redraws.
        if (!AppSettings.mapLabelsEnabled() || map.cameraPosition.zoom < 12) {
            previousZoom = null
            previousCenter = null
            clear()
            return
        }

        var moved = previousCenter == null || previousZoom == null
        // The camera target is converted with the shared projection, so its distance to
        // previousCenter is in the same units as Point.pixelDistance.
        val p = projection.toPoint(map.cameraPosition.target).geoPoint
        previousCenter?.let {
            val dx = it.distanceTo(p)
            // The 20-pixel move threshold is converted to map distance at the current zoom.
            moved = moved || dx > Point.pixelDistance(20, map.cameraPosition.zoom)
        }

        var zoomChanged = false
        val newZoom = map.cameraPosition.zoom
        previousZoom?.let { zoomUpdate ->
            val zDiff = abs(zoomUpdate - newZoom)
            // For example, going from zoom 13.2 to 13.8 is a change of 0.6 and counts, while 13.2
            // to 13.6 does not and only redraws if the centre also moved far enough.
            zoomChanged = zDiff > 0.5
            moved = moved || zoomChanged
        }

        if (moved) {
            // After more than half a zoom level, existing labels no longer match the new text
            // size, so they are removed before redrawing.
            if (zoomChanged) {
                clear()
            }
            update(ids)
            // The saved state changes only after a redraw, so many small moves add up until one of
            // them passes a threshold.
            previousZoom = newZoom
            previousCenter = p
        }
    }

    /**
     * The text size comes from the current zoom and is shared by all ids. Ids without a record are
     * skipped.
     */
    fun update(ids: List<Int>) {
        val zoom = map.cameraPosition.zoom
        val textSize = fontSize(zoom.toDouble())
        ids.forEach { id ->
            trails[id]?.let { trail ->
                loadLabels(textSize, trail)
            }
        }
    }

    fun intersects(bounds: LatLngBounds): Boolean {
        return labelBounds.any { it.intersects(bounds) }
    }

    fun loadLabels(fontSize: Double, trail: TrailRecord) {
        // Calculate text dimensions
        val bounds = textSize(trail.title, fontSize)
        val zoom = map.cameraPosition.zoom
        // Widens the measured text by 20% so labels need a little extra path length.
        val labelWidth = Point.pixelDistance((bounds.width() * 1.2).toInt(), zoom)
        val labelHeight = Point.pixelDistance(bounds.height(), zoom)
        // The label colour follows the trail's difficulty.
        val labelColor = AreaQueries.getAreaColor(trail.difficulty, context)

        // The visible region is read here, before the coroutine runs, so placement uses the view
        // at request time.
        val viewBounds = map.projection.visibleRegion.latLngBounds
        scope.launch(Dispatchers.Main) {

            // Load all label paths and labels
            val locations = getLabelLocationsDeferred(trail, labelWidth, labelHeight).await()
            val labels = getLabelsDeferred(
                locations,
                map.cameraPosition.zoom,
                labelHeight,
                trail.title,
                fontSize,
                labelColor
            ).await()
            labels.forEach { potentialLabel ->
                if (viewBounds.intersects(potentialLabel.bounds) && !this@MapLabelManager.intersects(potentialLabel.bounds)) {
                    // Overlays are added inside a coroutine on the Main dispatcher, because the
                    // map is changed from the main thread.
                    val options = GroundOverlayOptions()
                        .positionFromBounds(potentialLabel.bounds)
                        .image(BitmapDescriptorFactory.fromBitmap(potentialLabel.bitmap))
                    val overlay = map.addGroundOverlay(options)
                    // The overlay is stored on the trail record and its bounds in labelBounds, so
                    // later labels avoid it.
                    trail.getOverlays() += overlay
                    labelBounds.add(potentialLabel.bounds)
                }
            }
        }
    }

    fun getLabelsDeferred(
        paths: List<List<Point>>,
        zoom: Float,
        textHeight: Double,
        title: String,
        fontSize: Double,
        color: Int
    ) : Deferred<List<MapLabel>> {
        // With no dispatcher in this context, async runs on Dispatchers.Default.
        val coroutineScope = CoroutineScope(EmptyCoroutineContext)
        // This scope has its own Job with no parent, so cancelling scope's children stops the
        // awaiting coroutine but not a render that has already started.
        return coroutineScope.async {
            getLabels(
                paths,
                zoom,
                textHeight,
                title,
                fontSize,
                color
            )
        }
    }

    /**
     * Each path is rendered separately. Paths for which the renderer returns null are dropped, so
     * the result can be shorter than paths.
     */
    fun getLabels(
        paths: List<List<Point>>,
        zoom: Float,
        textHeight: Double,
        title: String,
        fontSize: Double,
        color: Int
    ): List<MapLabel> {
        val labels = mutableListOf<MapLabel>()
        paths.forEach { path ->
            labelRenderer.renderLabel(
                path,
                zoom,
                textHeight,
                title,
                fontSize,
                color) ?.let { label ->
                labels += label
            }
        }
        return labels
    }

    fun getLabelLocationsDeferred(trail: TrailRecord, textWidth: Double, textHeight: Double): Deferred<List<List<Point>>> {
        // This runs as a child of scope, so clear cancels it.
        return scope.async(Dispatchers.Default) {
            getLabelLocations(trail, textWidth, textHeight)
        }
    }

    // Walks the simplified path, alternating between skipped stretches and label segments
    fun getLabelLocations(trail: TrailRecord, textWidth: Double, textHeight: Double): List<List<Point>> {
        // Two or fewer points give no turn to measure. A width of zero or less would keep
        // getSkipDistance from ever reaching 10% of the length, so its loop would never end.
        if (trail.points.size <= 2 || textWidth <= 0) {
            return emptyList()
        }

        // Simplifying within half the text height removes bends smaller than the label itself.
        // Dropping points closer than 1.1 label heights keeps segments long enough to carry
        // glyphs.
        val noFarThanHeight = textHeight / 2
        var simpler = SimplifyPath.simplify(trail.points, noFarThanHeight)
        // The radial threshold of 1.1 text heights is passed as its square.
        simpler = SimplifyPath.simplifyRadialDistance(simpler, (textHeight * 1.1).pow(2))
        simpler = PathFilter.removeDuplicates(simpler)
        val length = PathUtils.pathLength(simpler)
        // Placement alternates between skip stretches of skipDistance and label stretches of
        // textWidth, both measured along the simplified path.
        val skipDistance = getSkipDistance(length, textWidth)

        var distance = 0.0
        // distance is how far the current stretch has gone. shouldMove is true while skipping and
        // false while collecting a label.
        var shouldMove = true
        var path = mutableListOf<Point>()
        val paths = mutableListOf<List<Point>>()
        // end is the walk's current position and may be a point cut partway along a segment. last
        // is the previous position and is used for the angle at end.
        var last = simpler[0]
        var end = simpler[1]
        var p = 2
        while (p < simpler.size) {
            val next = simpler[p]
            val dist = if (shouldMove) skipDistance else textWidth
            val remainingDist = dist - distance
            // This length is from the current position to the next vertex. It shadows the
            // whole-path length above.
            val length = end.distanceTo(next)
            // pick up angles greater than maxAngle on turns
            val sharpTurn = abs(PathUtils.findAngle(last, end, next) - PI) > maxAngle
            when {
                // A sharp bend inside a label stretch drops the partial label and restarts it
                // after the bend. p is not advanced.
                sharpTurn && !shouldMove -> {
                    path = mutableListOf()
                    last = end
                    end = next
                    distance = 0.0
                    continue
                }
                // Example: with a skip of 135 and the first segment 200 long, the cut lands
                // 135/200 of the way along. The walk then starts labelling from that point, and
                // the remaining 65 covers a 40-wide label.
                length >= remainingDist -> {
                    // The stretch ends partway along this segment. p stays put so the rest of the
                    // segment counts toward the next stretch.
                    val f = PathUtils.interpolate(end, next, remainingDist / length)
                    if (!shouldMove) {
                        // don't allow large angles in the label
                        if (abs(PathUtils.findAngle(last, end, f) - PI) > maxAngle) {
                            path = mutableListOf()
                            last = end
                            end = f
                            distance = 0.0
                            continue
                        }
                        // The label path is finished with the current position and the cut point,
                        // then saved.
                        path.add(end)
                        path.add(f)
                        paths.add(path)
                        path = mutableListOf()
                    } else {
                        // When a skip ends, its cut point becomes the first point of the next
                        // label path.
                        path.add(f)
                    }
                    // Switches between skipping and labelling. Placement only ever starts with a
                    // skip.
                    shouldMove = shouldMove.not()
                    distance = 0.0
                    last = end
                    end = f
                }
                else -> {
                    // The whole segment fits in what is left of the stretch, so the walk moves on
                    // to the next vertex and adds the segment's length.
                    p += 1
                    distance += length
                    if (!shouldMove) {
                        path.add(next)
                    }
                    last = end
                    end = next
                }
            }
        }
        // A label stretch still open when the path runs out is never added, so every returned path
        // covers a full textWidth.
        return paths
    }

    /**
     * At zoom 12 this gives 12 - 3 + 10/12 ≈ 9.83. At zoom 16 it gives ≈ 13.63.
     */
    fun fontSize(zoom: Double): Double {
        val magicTextFactor = 10
        return zoom - 3 + magicTextFactor * (1 / zoom)
    }

    /**
     * getTextBounds gives the tight pixel box of the glyphs, so the height depends on which
     * letters the title contains.
     */
    fun textSize(value: String, fontSize: Double): Rect {
        val paint = Paint()
        paint.textSize = fontSize.toFloat()
        val bounds = Rect()
        paint.getTextBounds(value, 0, value.length, bounds)
        return bounds
    }

    /**
     * Grows the gap by 1.5x until it is at least 10% of the trail. For example, a length of 1000
     * and a width of 40 give 40, 60, 90 and then 135, which is returned.
     */
    fun getSkipDistance(trailLength: Double, labelWidth: Double): Double {
        val minSkips = 0.10 // skip at least 10 % of the path length.
        var skipDistance = labelWidth
        // A trail length of zero makes the ratio infinite, so labelWidth is returned unchanged.
        while (skipDistance / trailLength < minSkips) {
            skipDistance *= 1.5
        }
        return skipDistance
    }
}
