/*
 * Drives TrackerService and TrackRecorder directly, without MainActivity, through record, pause
 * from the notification, resume, finish and save. It then picks a nearby trail from the saved
 * track's location. feed moves both the looper clock and the local time field forward 20 s and
 * injects a GPS fix through the shadow LocationManager. The saved track's numbers come only from
 * fixes fed while a service was active: the paused fix and the gap between the two segments must
 * not count. The last part hosts TrailsNearController in a bare activity and checks that it lists
 * only the near trail and moves on to TrailSelectionController.
 */
package net.daldetra.android.controller.track

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.trailrunproject.android.R
import net.daldetra.android.controller.trail.TrailSelectionController
import net.daldetra.android.controller.trail.TrailsNearController
import net.daldetra.apcore.models.Trail
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.TrackRecorder
import net.daldetra.apcore.TrackerService
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.getTrackerRealm
import net.daldetra.apcore.models.RecordingStatus
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.TrackRecord
import net.daldetra.apcore.models.status
import net.daldetra.aputils.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.json.JSONArray
import java.time.Duration
import io.realm.Realm

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RecordTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Starts at the wall clock; each feed adds 20000 ms, so fix times strictly increase.
     */
    private var time = System.currentTimeMillis()

    @Before
    fun setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Realm.init(context)
        AppSession.Session.start(context, App.TrailRunProject)
        // Cleared so a fix left over from another test cannot join this track.
        TrackRecorder.lastLocation = null
    }

    private fun startService(): ServiceController<TrackerService> {
        // buildService().create() runs only onCreate; the idle lets the work it posts run before
        // fixes arrive.
        val service = Robolectric.buildService(TrackerService::class.java).create()
        idle()
        return service
    }

    private fun feed(lat: Double, altitude: Double) {
        time += 20000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat
            it.longitude = -105.27
            it.altitude = altitude
            it.accuracy = 5f
            it.time = time
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun status(): RecordingStatus? = AppSession.Session.getTrackerRealm().use { it.where(TrackRecord::class.java).findFirst()?.status }

    @Test
    fun recordPauseResumeFinishSaveAndPickTrailsNear() {
        var service = startService()
        assertTrue(TrackerService.serviceRunning)
        feed(40.000, 1600.0)
        feed(40.001, 1620.0)
        // Sends the first action of the foreground notification. The asserts after it expect the
        // service to be stopped and the record to be Paused.
        shadowOf(service.get()).lastForegroundNotification.actions[0].actionIntent.send()
        idle()
        assertEquals(TrackerService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        // Robolectric records the stop but does not destroy the service, so the test does it.
        service.destroy()
        assertEquals(RecordingStatus.Paused, status())
        // Fed while no service is running, so this point must not appear in the saved track.
        feed(40.010, 1700.0)

        // A fresh service instance picks the paused record up again, as the Active status shows.
        service = startService()
        assertEquals(RecordingStatus.Active, status())
        feed(40.002, 1650.0)
        feed(40.003, 1670.0)
        service.destroy()
        TrackRecorder.finishTrack()
        assertEquals(RecordingStatus.Finished, status())

        // saveTrack returns the location used below. It moves the record into a Track, after which
        // no TrackRecord status remains.
        val location = TrackRecorder.saveTrack("Morning run")!!
        assertNull(status())
        AppSession.Session.getDataRealm().use {
            val track = it.where(Track::class.java).findFirst()!!
            assertEquals("Morning run", track.title)
            assertNotEquals(0, track.id)
            // Two active segments of 0.001° latitude each, about 111.2 m apiece, give about 222 m.
            // The 0.001° step between segments is not counted.
            assertEquals(222.0, track.length.toDouble(), 2.0)
            // Ascent is 20 from 1600 to 1620 plus 20 from 1650 to 1670. The 30 m rise from 1620 to
            // 1650 across the pause is excluded.
            assertEquals(40f, track.ascent)
            // Four stored points: two from each active segment, none from the paused fix.
            assertEquals(4, JSONArray(String(track.pointsData!!)).length())
            it.beginTransaction()
            // Trail 7 lies 100 Mercator units from the saved location and trail 8 lies 9000, so
            // the near list is expected to hold only trail 7.
            it.copyToRealm(Trail().also { t -> t.id = 7; t.title = "Mesa Trail"; t.x = location.x + 100; t.y = location.y })
            it.copyToRealm(Trail().also { t -> t.id = 8; t.title = "Far Trail"; t.x = location.x + 9000; t.y = location.y })
            it.commitTransaction()
        }

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val router = Conductor.attachRouter(activity, FrameLayout(activity).also { activity.setContentView(it) }, null)
        router.setRoot(RouterTransaction.with(TrailsNearController(location)))
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.trailsRecyclerView)
        // Measured and laid out by hand; without a layout the RecyclerView creates no view holders
        // and the lookup below returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Binds a fresh holder at position 0 to read the selection state from the adapter after
        // the click, instead of relying on the clicked holder being bound again.
        val rebound = (list.adapter as TrailsNearController.TrailsNearAdapter).let { a -> a.createViewHolder(list, 0).also { a.bindViewHolder(it, 0) } }
        assertEquals(View.VISIBLE, rebound.selectedImageView.visibility)
        // Next pushes TrailSelectionController, whose trails text must name the picked trail.
        activity.findViewById<View>(R.id.nextButton).performClick()
        idle()
        assertTrue(router.backstack.last().controller() is TrailSelectionController)
        assertEquals("Mesa Trail", activity.findViewById<TextView>(R.id.trailsTextView).text)
    }
}
