/*
 * Loads the profile points for a trail on a shared background thread and draws them as an
 * elevation line scaled to the view. Setting trailId starts the load, and onComplete swaps in the
 * points on the UI thread and redraws. setCurrentLocation marks the point nearest by ground
 * distance. A touch marks the point closest in x and passes it to scrubListener until the finger
 * lifts.
 */
package net.daldetra.apcore.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.Location
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import java.util.concurrent.Executors

/**
 * A trail's vertical profile: elevation over distance, each step coloured by its grade. Touching
 * it scrubs along the trail; the device's location marks the nearest point.
 */
class ProfileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs),
        LoadProfileDataTaskListener {

    var scrubListener: ProfileScrubListener? = null
    var entries: List<ProfilePointEntry> = emptyList()
        private set
    /**
     * Set only by setCurrentLocation, against the entries present at that moment.
     */
    private var nearest: Pair<Float, ProfilePointEntry>? = null
    private var scrubbed: ProfilePointEntry? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4f }

    var trailId: Int? = null
        set(value) {
            // Starts a load only for a new non-null id; setting null or the same id keeps the
            // current entries.
            if (field != value && value != null) loader.execute(LoadProfileDataTask(value, this))
            field = value
        }

    override fun onComplete(profilePoints: List<ProfilePointEntry>, center: Location, length: Int, zMax: Float, ascent: Float, descent: Float) {
        // post runs the update on the view's UI thread. The centre, length, maximum, ascent and
        // descent are not kept.
        post {
            entries = profilePoints
            invalidate()
        }
    }

    // The profile point nearest to the location, with its distance in metres; null without one.
    fun getNearestPoint(): Pair<Float, ProfilePointEntry>? = nearest

    fun setCurrentLocation(location: Location?) {
        // A null location clears the marker, and with no entries minByOrNull also gives null.
        nearest = location?.let { loc ->
            entries.map { e ->
                val p = Location("").apply { latitude = e.profilePoint.latitude; longitude = e.profilePoint.longitude }
                Pair(loc.distanceTo(p), e)
            }.minByOrNull { it.first }
        }
        invalidate()
    }

    /**
     * x is the distance as a share of the last entry's distance, times the width. For example, 500
     * of 2000 m at width 800 gives x 200. A last distance of 0 divides by 1 instead.
     */
    private fun xOf(e: ProfilePointEntry) = e.profilePoint.distance / (entries.last().profilePoint.distance.takeIf { it > 0 } ?: 1f) * width

    /**
     * The lowest elevation sits on the bottom edge and the highest at 90% of the height. For
     * example, height 100, range 200 to 300 and elevation 250 give 100 - 0.5 × 90 = 55. A flat
     * profile uses a range of 1.
     */
    private fun yOf(e: ProfilePointEntry): Float {
        // The minimum and maximum are recomputed on every call, once for each line end drawn.
        val min = entries.minOf { it.profilePoint.elevation }
        val range = (entries.maxOf { it.profilePoint.elevation } - min).takeIf { it > 0 } ?: 1f
        return height - (e.profilePoint.elevation - min) / range * height * 0.9f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Each segment takes the colour of its end point's grade.
        for (i in 1 until entries.size) {
            paint.color = entries[i].profilePoint.gradeColor
            canvas.drawLine(xOf(entries[i - 1]), yOf(entries[i - 1]), xOf(entries[i]), yOf(entries[i]), paint)
        }
        // A black vertical line marks the nearest point and the scrubbed point, where each is set.
        listOfNotNull(nearest?.second, scrubbed).forEach {
            paint.color = Color.BLACK
            canvas.drawLine(xOf(it), 0f, xOf(it), height.toFloat(), paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With nothing drawn, the touch is not consumed.
        if (entries.isEmpty()) return false
        // Lifting or cancelling clears the scrub and tells the listener.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            scrubbed = null
            scrubListener?.nothingSelected()
        } else {
            // entries is non-empty here, so minByOrNull finds the entry whose x is closest to the
            // touch.
            val entry = entries.minByOrNull { Math.abs(xOf(it) - event.x) }!!
            scrubbed = entry
            scrubListener?.pointSelected(entry.profilePoint)
        }
        invalidate()
        return true
    }

    companion object {
        /**
         * One thread shared by all ProfileViews runs the loads one at a time. As a daemon thread,
         * it doesn't keep the process alive.
         */
        private val loader = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
    }
}
