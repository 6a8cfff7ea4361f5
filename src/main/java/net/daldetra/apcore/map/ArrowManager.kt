package net.daldetra.apcore.map

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import net.daldetra.apcore.R
import net.daldetra.apcore.models.coordinate
import net.daldetra.apcore.models.Point
import net.daldetra.aputils.utils.convertPixelsToDp
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

/**
 * Manager for points along a polyline
 */
class ArrowManager(
    private val context: Context,
    val map: GoogleMap,
    private val points: List<Point>,
    private val length: Int,
    private val bounds: LatLngBounds) : ArrowTaskListener {
    /**
     * If the drawable is missing, updateTrailDirectionArrows does nothing.
     */
    private val arrow: Drawable? = ContextCompat.getDrawable(context, R.drawable.arrow)
    val markers: MutableList<Marker> = ArrayList()
    // Single thread executor for making arrows to handle multiple requests in quick succession
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private var prevZoom: Float? = null
    /**
     * Once set, it is never reset in this class, so every later task result is dropped.
     */
    @Volatile
    private var clearCalled = false

    //thread safety locks for marker-related arrays
    val lock = ReentrantLock()

    fun clearDirectionArrows() {
        lock.lock()
        try {
            // Remove all arrows from map and erase them from our markers list
            for (marker in markers) {
                marker.remove()
            }
            markers.clear()
        } finally {
            clearCalled = true
            // A cleared manager makes no more arrows, so its worker thread ends here.
            executor.shutdownNow()
            lock.unlock()
        }
    }

    /**
     * updates points to match the current map zoom. Created
     * tasks are submitted to an internal executor, watch the provided listener
     * for the data
     */
    fun updateTrailDirectionArrows() {
        val zoom = map.cameraPosition.zoom
        // Repeated calls at the same zoom queue no new work. prevZoom only moves once a task is
        // actually submitted.
        if (zoom == prevZoom) {
            return
        }

        if (arrow != null) {

            //expand in case the arrow needs to fit into a box smaller than the arrow
            val expandedDimensionPixels = Math.max(arrow.intrinsicHeight, arrow.intrinsicWidth)
            val expandedDimensionM = convertPixelsToDp(expandedDimensionPixels.toFloat(), context)
            val t = UpdateArrowTask(this, points, bounds, map.projection, length, map.metersPerPixel, expandedDimensionM)
            // The single thread runs tasks in submission order. Each result replaces all markers,
            // so the newest zoom's arrows end up shown.
            executor.submit(t)

            prevZoom = zoom
        }

    }

    override fun arrowsUpdated(arrows: List<ArrowData>) {
        // Results can arrive after clearDirectionArrows, and this check keeps them off the map.
        if (clearCalled) {
            return
        }

        val activity = context as? Activity
        // GoogleMap must be touched on the main thread. Without an Activity the arrows are
        // discarded.
        if (activity != null) {
            activity.runOnUiThread(Runnable {
                // Shares the lock with clearDirectionArrows so both never edit markers at once.
                lock.lock()
                try {
                    // A clear that ran after this was posted keeps its arrows off the map.
                    if (clearCalled) return@Runnable
                    for (marker in markers) {
                        marker.remove()
                    }

                    markers.clear()

                    for (ad in arrows) {
                        val opts = MarkerOptions().apply {
                            position(ad.position.coordinate)
                            // Centering the anchor makes the rotation pivot on the point itself.
                            anchor(0.5f, 0.5f)
                            rotation(ad.rotation.toFloat())
                            icon(BitmapDescriptorFactory.fromResource(R.drawable.arrow))
                        }

                        val marker = map.addMarker(opts)
                        markers.add(marker)
                    }
                } finally {
                    lock.unlock()
                }
            })
        }
    }
}
