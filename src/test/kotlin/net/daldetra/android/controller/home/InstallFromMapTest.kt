/*
 * Drives the home map under Robolectric against a stub API server. It checks that tapping an area
 * with no installed package offers its download, that the download stores the area's trails, and
 * that a later tap on a connector opens its detail. The test first syncs the package list from the
 * stub and waits on a latch. It then hosts HomeController in a bare Activity through a Conductor
 * router. Between steps, settle pumps the main looper so posted map, popup and sync work can land,
 * and tapTheCentre taps whatever the camera was just moved over.
 */
package net.daldetra.android.controller.home

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.trailrunproject.android.R
import io.realm.Realm
import net.daldetra.android.controller.trail.ConnectorDetailController
import net.daldetra.android.map.MapView
import net.daldetra.android.widget.PopupLayout
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.dataRealm
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.aputils.App
import net.daldetra.stubserver.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp")
class InstallFromMapTest {
    /**
     * Started when the test instance is built; JUnit builds a new instance per test, so each test
     * gets its own server, which tearDown stops.
     */
    private val server = ApiServer().start()

    @After
    fun tearDown() = server.stop()

    /**
     * Idles the main looper 30 times with a 30 ms sleep in between, so work finished on background
     * threads and posted back to the main thread is picked up. A single idle would miss anything
     * posted after it returns.
     */
    private fun settle() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(30)
    }

    /**
     * Opens the data Realm only for this query and closes it through use. The ids are sorted so
     * the comparison does not depend on storage order.
     */
    private fun trailIds() = AppSession.Session.dataRealm.use { r -> r.where(Trail::class.java).equalTo("packages.id", 101).findAll().map { it.id }.sorted() }

    private fun tapTheCentre(home: HomeController) {
        // Projects the camera's centre LatLng to pixel coordinates in the map view; the fixed
        // w411dp-h891dp qualifiers keep that projection repeatable.
        val p = home.map!!.let { it.projection.toScreenLocation(it.cameraPosition.target) }
        val now = SystemClock.uptimeMillis()
        // Down and up share one down time and event time, so the pair reads as an instant tap at
        // the camera centre, not a press or drag.
        home.view!!.findViewById<MapView>(R.id.homeMapView).let { v ->
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { v.dispatchTouchEvent(MotionEvent.obtain(now, now, it, p.x.toFloat(), p.y.toFloat(), 0)) }
        }
        settle()
    }

    @Test
    fun tappingAnUninstalledAreaOffersItsDownload() {
        val context = RuntimeEnvironment.getApplication()
        Realm.init(context)
        AppSession.Session.start(context, App.TrailRunProject)
        // The API client is dereferenced with !!, so the session must be started first; from here
        // on the sync and download hit the stub.
        AppSession.Session.apiClient!!.baseUrl = server.baseUrl
        val cached = CountDownLatch(1)
        PackageSyncManager.syncPackages { _, _ -> cached.countDown() }
        // If the sync callback never fires, await returns false after 30 seconds and the test goes
        // on without cached packages.
        cached.await(30, TimeUnit.SECONDS)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val home = HomeController()
        Conductor.attachRouter(activity, container, null).setRoot(RouterTransaction.with(home))
        settle()
        // Zoom 14 over a point inside the uninstalled area, so the centre tap lands on that area.
        home.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.985, -105.285), 14f))
        settle()
        tapTheCentre(home)

        val popup = home.view!!.findViewById<PopupLayout>(R.id.dialog)
        assertNotNull(popup)
        val button = home.view!!.findViewById<Button>(R.id.actionButton)
        // substringBefore drops the area-specific tail of the label, so only the text before "
        // Boulder" is compared. If " Boulder" is absent, the whole text is compared.
        assertEquals("Download all", button.text.toString().substringBefore(" Boulder"))
        button.performClick()
        // Polls for the installed trails: up to 100 settles while the query is still empty, then
        // the loop runs on without further waiting.
        for (i in 1..100) if (trailIds().isEmpty()) settle()
        assertEquals(listOf(7001, 7002, 7003, 7004), trailIds())
        val explore = { home.view!!.findViewById<Button>(R.id.actionButton).text.toString() }
        for (i in 1..100) if (explore() != "Explore Boulder Foothills") settle()
        assertEquals("Explore Boulder Foothills", explore())
        // Zoom 15 over a second point; the tap there is expected to open a connector rather than
        // the area popup.
        home.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.9825, -105.295), 15f))
        settle()
        tapTheCentre(home)
        // The cast throws if the tap opened a different kind of detail controller.
        val connector = home.detailController as ConnectorDetailController
        assertEquals("Ranger Connector", connector.view!!.findViewById<TextView>(R.id.titleTextView).text.toString())
    }
}
