/*
 * Tests the Record tab inside MainActivity. Starting while logged out must ask to log in, and
 * logging in from that prompt must return to the tab and start the tracker service. A logged-in
 * run goes through start, pause, finish and delete. Before each test, location permission is
 * granted and the installed version and finished onboarding are saved. showRecordTab builds the
 * activity, posts ShowRecordTabEvent and finds the RecordController through the nested routers.
 * After each test the activity is destroyed and the saved user cleared, so login state does not
 * carry into the next test.
 */
package net.daldetra.android.controller.track

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.trailrunproject.android.R
import net.daldetra.android.App
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.MainTabController
import net.daldetra.android.controller.base.LoginRequiredDialogController
import net.daldetra.android.controller.trail.TrailDetailController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.TrackRecorder
import net.daldetra.apcore.TrackerService
import net.daldetra.apcore.getTrackerRealm
import net.daldetra.apcore.models.RecordingStatus
import net.daldetra.apcore.models.TrackRecord
import net.daldetra.apcore.models.status
import net.daldetra.aputils.api.User
import net.daldetra.stubserver.ApiServer
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecordControllerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var record: RecordController
    /**
     * Built once per test instance and set up only inside showRecordTab, so each test chooses what
     * happens before setup.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java)

    @Before
    fun installed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        AppSettings.saveInstalledVersion(App.sharedApp.app, 166)
        AppSettings.setOnboardingComplete()
    }

    @After
    fun logOut() {
        main.pause().stop().destroy()
        AppSettings.loggedInUser = null
    }

    private fun showRecordTab(): RecordController {
        main.setup()
        idle()
        EventBus.getDefault().post(Events.ShowRecordTabEvent())
        idle()
        // Clears services started while the activity was set up, so later checks see only services
        // started by the test's taps.
        shadowOf(app).clearStartedServices()
        // Searches every child router of the modal container for the first MainTabController, then
        // its child routers for the RecordController. first() throws if either is missing.
        val tabs = main.get().modalContainerController.childRouters.flatMap { it.backstack }.map { it.controller() }
            .filterIsInstance<MainTabController>().first()
        return tabs.childRouters.flatMap { it.backstack }.map { it.controller() }.filterIsInstance<RecordController>().first()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun tap(id: Int) {
        record.view!!.findViewById<View>(id).performClick()
        idle()
    }

    private fun shown(id: Int) = record.view!!.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Status of the first stored TrackRecord, or null when none is stored.
     */
    private fun status(): RecordingStatus? = AppSession.Session.getTrackerRealm().use { it.where(TrackRecord::class.java).findFirst()?.status }

    @Test
    fun startWhileLoggedOutAsksToLogIn() {
        record = showRecordTab()
        tap(R.id.startButton)
        // The prompt is pushed onto the record controller's own router and carries SaveTrack as
        // its pending action.
        val dialog = record.router.backstack.last().controller() as LoginRequiredDialogController
        assertEquals(TrailDetailController.PendingAction.SaveTrack, dialog.action)
        assertEquals(listOf("Log In", "Sign Up"), listOf(dialog.primaryButton.text, dialog.secondaryButton.text).map { it.toString() })
        // Null because the started-service list was cleared in showRecordTab and the tap started
        // nothing.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun startThenLogInByEmailReturnsToRecordAndStartsRecording() {
        val server = ApiServer().start()
        record = showRecordTab()
        // Redirected once the tab is shown, so the login request made later goes to the stub.
        AppSession.Session.apiClient!!.baseUrl = server.baseUrl
        tap(R.id.startButton)
        (record.router.backstack.last().controller() as LoginRequiredDialogController).primaryButton.performClick()
        idle()
        main.get().findViewById<View>(R.id.signInButon).performClick()
        idle()
        main.get().findViewById<EditText>(R.id.emailText).setText("ann@example.com")
        main.get().findViewById<EditText>(R.id.passwordText).setText("trail-run-1")
        main.get().findViewById<View>(R.id.loginButton).performClick()
        // Fixed wait of 40 rounds of idle plus 25 ms, not a condition. The server is stopped
        // before the asserts, so they only read state already reached.
        repeat(40) { idle(); Thread.sleep(25) }
        server.stop()
        assertTrue(record.view!!.isShown)
        // generateSequence drains nextStartedService until it returns null. The test only requires
        // the tracker service to be among the started services, in any position.
        assertTrue(TrackerService::class.java.name in generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList())
    }

    @Test
    fun startFinishDeleteClearsTheTrack() {
        // Sets a user directly, skipping login, and clears lastLocation so no fix from an earlier
        // test joins this track.
        AppSettings.loggedInUser = User(7, "ann@example.com", "Ann", "Sample", null, false, 0, 0, false)
        TrackRecorder.lastLocation = null
        record = showRecordTab()
        tap(R.id.startButton)
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The tap only records a start request; the test creates the service itself so it runs and
        // receives the simulated fixes.
        val service = Robolectric.buildService(TrackerService::class.java).create()
        idle()
        assertTrue(shown(R.id.pauseButton))
        // Two fixes 0.001° of latitude apart, about 111 m or 0.069 mi, which the distance label
        // rounds to 0.1mi. Before each fix the looper clock advances 20 s.
        for ((i, lat) in listOf(40.000, 40.001).withIndex()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
                it.latitude = lat; it.longitude = -105.27; it.accuracy = 5f
                // The fix time rises by 20000 ms per step to match the 20 s advance of the looper
                // clock.
                it.time = System.currentTimeMillis() + i * 20000; it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            idle()
        }
        assertEquals("0.1mi", record.view!!.findViewById<TextView>(R.id.distanceTextView).text.toString())
        tap(R.id.pauseButton)
        // Pausing stops the service, but Robolectric does not destroy it, so the test destroys it
        // next.
        assertEquals(TrackerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        idle()
        assertTrue(shown(R.id.resumeButton) && shown(R.id.finishButton) && !shown(R.id.pauseButton))
        tap(R.id.finishButton)
        // Finish keeps the record with Finished status; delete then removes every TrackRecord.
        assertEquals(RecordingStatus.Finished, status())
        tap(R.id.deleteButton)
        AppSession.Session.getTrackerRealm().use { assertEquals(0L, it.where(TrackRecord::class.java).count()) }
    }
}
