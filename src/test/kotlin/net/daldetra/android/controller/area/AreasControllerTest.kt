/*
 * A Robolectric test of the areas list against a local ApiServer. setUp starts the session, points
 * the API client at the server, waits for one package sync to finish and then shows
 * AreasController in a router on a bare Activity. rows() reads every list row by scrolling to it
 * so its view holder is bound, and click() finds a row by title the same way before pressing one
 * of its buttons. Downloads, updates and deletes finish in the background, so the test polls
 * package state and trail counts through waitFor between steps.
 */
package net.daldetra.android.controller.area

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.trailrunproject.android.R
import io.realm.Realm
import net.daldetra.android.adapter.AreaViewHolder
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.dataRealm
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.packageRealm
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.aputils.App
import net.daldetra.aputils.models.PackageState
import net.daldetra.aputils.models.state
import net.daldetra.aputils.models.status
import net.daldetra.stubserver.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w411dp-h891dp")
class AreasControllerTest {
    /**
     * Started when the test object is built. JUnit builds one object per test, so each test has
     * its own server, which tearDown stops.
     */
    private val server = ApiServer().start()
    private lateinit var list: RecyclerView

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        Realm.init(context)
        AppSession.Session.start(context, App.TrailRunProject)
        AppSession.Session.apiClient!!.baseUrl = server.baseUrl
        // The sync callback releases the latch whatever its arguments are. await gives up after 20
        // seconds without failing, so a slow sync shows up later as wrong rows.
        val done = CountDownLatch(1)
        PackageSyncManager.syncPackages { _, _ -> done.countDown() }
        done.await(20, TimeUnit.SECONDS)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router: Router = Conductor.attachRouter(activity, container, null)
        val controller = AreasController()
        router.setRoot(RouterTransaction.with(controller))
        idle()
        list = controller.view!!.findViewById(R.id.recyclerView)
    }

    @After
    fun tearDown() = server.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 400 times with 25 ms pauses, about ten seconds. It idles the main looper before
     * each check so results posted back can reach the list, and throws an AssertionError when time
     * runs out.
     */
    private fun waitFor(check: () -> Boolean) {
        for (i in 1..400) {
            idle()
            if (check()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * Opens the package realm for one read and closes it. findFirst()!! throws if no package has
     * that id.
     */
    private fun <T> pkg(id: Int, read: (Package) -> T) = AppSession.Session.packageRealm.use { read(it.where(Package::class.java).equalTo("id", id).findFirst()!!) }

    private fun trails() = AppSession.Session.dataRealm.use { it.where(Trail::class.java).count() }

    /** The titles of the rows in list order, headers in brackets. */
    private fun rows(): List<String> = (0 until list.adapter!!.itemCount).map { pos ->
        list.scrollToPosition(pos)
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so each
        // position is scrolled to and idled before its holder is read.
        idle()
        val holder = list.findViewHolderForAdapterPosition(pos)!!
        val title = holder.itemView.findViewById<TextView>(R.id.titleTextView).text.toString()
        if (holder is AreaViewHolder) title else "[$title]"
    }

    private fun click(title: String, button: Int) {
        // indexOf gives -1 for an unknown title, which makes the holder lookup below fail.
        val pos = rows().indexOf(title)
        list.scrollToPosition(pos)
        idle()
        // performClick returns true only when a click listener ran, so this also checks that the
        // button is wired.
        assertTrue(list.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<android.view.View>(button).performClick())
    }

    @Test
    fun areasAreListedDownloadedUpdatedAndDeleted() {
        // Before any download, each header is followed by its one available area.
        assertEquals(listOf("[US Areas]", "Boulder Foothills", "[International Areas]", "Chamonix Valley"), rows())

        click("Boulder Foothills", R.id.downloadAreaButton)
        // A finished download sets an install date, clears the status and grows the list from four
        // rows to six. rows()[1] staying the same area means it still sits directly under the
        // first header.
        waitFor { pkg(101) { it.getInstallDate() != null && it.status == null } && rows().size == 6 }
        assertEquals("Boulder Foothills", rows()[1])
        // The downloaded package brings four trails into the data realm.
        assertEquals(4L, trails())

        click("Boulder Foothills", R.id.updateButton)
        // An update counts as done when the install date equals the build date and the status is
        // cleared. The count staying at four means the update replaced trails rather than adding
        // more.
        waitFor { pkg(101) { it.getInstallDate() == it.getBuildDate() && it.status == null } }
        assertEquals(4L, trails())

        click("Boulder Foothills", R.id.deleteButton)
        // Deleting returns the package to Available with no install date and brings the list back
        // to four rows. Trail removal is awaited in a separate step.
        waitFor { pkg(101) { it.state == PackageState.Available && it.getInstallDate() == null } && rows().size == 4 }
        waitFor { trails() == 0L }
    }
}
