/*
 * Robolectric tests that open trail and gem screens on a Conductor router inside a bare Activity,
 * press their buttons, and check the Realm rows the screens write and their status once a
 * user-item sync against the local ApiServer has run. setUp has a fixed order: Realm init, session
 * start, pointing the API client at the server, seeding trail 7001 and photo 5001, and only then
 * attaching the router. The screens only start SyncService; syncRequested takes that intent and
 * runs UserItemSyncManager for the item names it carries. After each action the tests idle the
 * main looper by hand so that posted UI work runs.
 */
package net.daldetra.android.controller.trail

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.trailrunproject.android.R
import io.realm.Realm
import io.realm.kotlin.where
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.daldetra.android.controller.profile.RatingController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.TrailConditionSyncTask
import net.daldetra.apcore.latestCondition
import net.daldetra.apcore.needsConditionUpdate
import net.daldetra.apcore.models.TrailConditionStatus
import net.daldetra.aputils.sync.SyncTask
import net.daldetra.aputils.sync.SyncTaskListener
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemCheckin
import net.daldetra.apcore.models.Photo
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailCheckin
import net.daldetra.apcore.models.TrailDifficulty
import net.daldetra.apcore.models.TrailRating
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.apcore.sync.usersync.UserItemSyncManager
import net.daldetra.aputils.App
import net.daldetra.stubserver.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import net.daldetra.android.controller.ModalContainerController
import net.daldetra.android.controller.base.LoginRequiredDialogController
import net.daldetra.android.controller.gem.GemCheckinController
import net.daldetra.android.controller.photo.ApPhotoGalleryController
import net.daldetra.apcore.models.PhotoRating
import net.daldetra.apcore.models.TrailTodo

/**
 * The trail detail's user items, each saved through its screen and then synced with the API
 * server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrailUserItemsTest {
    /**
     * Started when the test instance is built, so each test method gets its own running server,
     * and tearDown stops it.
     */
    private val server = ApiServer().start()
    /**
     * Also passed to shadowOf in syncRequested to read the services the screens started.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Set in setUp; show pushes every screen onto it.
     */
    private lateinit var router: Router

    @Before
    fun setUp() {
        // Must run before the first getDataRealm in the seeding block below.
        Realm.init(context)
        AppSession.Session.start(context, App.TrailRunProject)
        // Every API call from the session, including login and sync, goes to the local server.
        AppSession.Session.apiClient!!.baseUrl = server.baseUrl
        // copyToRealmOrUpdate overwrites a row whose id already exists instead of adding a second
        // one.
        inRealm {
            it.beginTransaction()
            it.copyToRealmOrUpdate(Trail().apply { id = 7001; title = "Mesa Trail"; length = 10 })
            it.copyToRealmOrUpdate(Photo().apply { id = 5001; title = "Flatirons at dawn" })
            it.commitTransaction()
        }
        // setup() takes the Activity through create, start and resume so the router can attach to
        // a live view.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Set before any controller inflates its layout, so the views resolve against the app
        // theme.
        activity.setTheme(R.style.AppTheme)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        router = Conductor.attachRouter(activity, container, null)
    }

    @After
    fun tearDown() {
        // Each test starts logged out; the to-do and photo-rating tests depend on this to reach
        // their login prompts.
        AppSettings.loggedInUser = null
        server.stop()
    }

    private fun logIn() {
        // Makes a synchronous login request to the server and stores the returned user. Tests that
        // save user items call this first.
        AppSettings.loggedInUser = AppSession.Session.apiClient!!.login("ann@example.com", "trail-run-1")
    }

    /**
     * use closes the Realm after block, even when it throws, so block should return plain values,
     * not live Realm objects.
     */
    private fun <T> inRealm(block: (Realm) -> T): T = getDataRealm(AppSession.Session).use(block)

    /**
     * Pushing and then idling lets the controller attach and inflate. view!! fails the test if no
     * view was created.
     */
    private fun show(controller: Controller): View {
        router.pushController(RouterTransaction.with(controller))
        shadowOf(Looper.getMainLooper()).idle()
        return controller.view!!
    }

    /**
     * Polls for up to 200 × 25 ms, about 5 s, and returns quietly on timeout, so callers assert
     * the condition again afterwards.
     */
    private fun waitFor(check: () -> Boolean) {
        for (i in 1..200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
    }

    /** Waits for the screen's write, then syncs the item types it asked SyncService for. */
    private fun syncRequested(): List<String> {
        // Gives the screen up to 200 × 25 ms, about 5 s, to start SyncService after its save.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedService removes the intent it returns, so each save needs its own call to
            // this method.
            val intent = shadowOf(context).nextStartedService
            if (intent != null) {
                val items = intent.getStringArrayListExtra(SyncService.USER_ITEMS)!!
                val done = CountDownLatch(1)
                // UserItem.valueOf throws if a name in the intent is not a UserItem constant. The
                // completion callback releases the latch.
                UserItemSyncManager.syncUserItems(items.map { UserItem.valueOf(it) }) { done.countDown() }
                assertTrue(done.await(20, TimeUnit.SECONDS))
                // Runs main-thread callbacks posted by the sync before the caller reads the
                // results.
                shadowOf(Looper.getMainLooper()).idle()
                return items
            }
            Thread.sleep(25)
        }
        throw AssertionError("no sync was requested")
    }

    private fun checkIn(miles: String, time: String, notes: String) {
        // Opens the check-in screen for trail 7001 with a listener that does nothing, then fills
        // its three fields and saves.
        val view = show(TrailCheckinController.newInstance(7001, "Mesa Trail", object : TrailCheckinListener {
            override fun saveCheckinCompleted() {}
        }))
        view.findViewById<EditText>(R.id.milesEditText).setText(miles)
        view.findViewById<EditText>(R.id.timeEditText).setText(time)
        view.findViewById<EditText>(R.id.notesEditText).setText(notes)
        view.findViewById<View>(R.id.saveButton).performClick()
    }

    @Test
    fun staleConditionsAreFetchedOnceADay() {
        // A listener that ignores progress and returns false from priorityWriteRequested.
        val listener = object : SyncTaskListener {
            override fun taskStarted(task: SyncTask) {}
            override fun onProgressUpdate(progress: Float, task: SyncTask) {}
            override fun taskCompleted(task: SyncTask, error: Exception?) {}
            override fun priorityWriteRequested() = false
        }
        // A null error means the fetch succeeded.
        assertNull(TrailConditionSyncTask(listOf(7001), CountDownLatch(1), listener).call().error)
        inRealm {
            val trail = it.where<Trail>().equalTo("id", 7001).findFirst()!!
            assertEquals(TrailConditionStatus.Green, trail.latestCondition()!!.status)
            assertEquals("Dry and fast.", trail.latestCondition()!!.desc)
            assertTrue(!trail.needsConditionUpdate())
        }
        TrailConditionSyncTask(listOf(7001), CountDownLatch(1), listener).call()
        inRealm { assertEquals(1, it.where<Trail>().equalTo("id", 7001).findFirst()!!.conditions.size) }
    }

    @Test
    fun checkInIsSavedWithItsFieldsAndSynced() {
        logIn()
        checkIn("3.5", "1:15", "Muddy at the top")
        // The screen asks only for the TrailCheckIn type to be synced.
        assertEquals(listOf("TrailCheckIn"), syncRequested())
        checkIn("2", "an hour", "")
        syncRequested()
        inRealm { realm ->
            val checkins = realm.where<TrailCheckin>().findAll()
            assertEquals(2, checkins.size)
            // The rows are matched by their notes rather than by their order in findAll.
            val first = checkins.first { it.notes == "Muddy at the top" }
            assertEquals(7001, first.trail?.id)
            assertEquals("3.5", first.miles)
            assertEquals("1:15", first.duration)
            assertEquals(UserItemStatus.Synced, first.status)
            assertNull(checkins.first { it.notes != "Muddy at the top" }.duration)
        }
    }

    @Test
    fun gemCheckInIsSavedSyncedAndTheScreenCloses() {
        logIn()
        inRealm {
            it.beginTransaction()
            it.copyToRealmOrUpdate(Gem().apply { id = 8001; title = "Royal Arch" })
            it.commitTransaction()
        }
        show(TrailDetailController.newInstance(8001, true)).findViewById<View>(R.id.checkinButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val view = (router.backstack.last().controller() as GemCheckinController).view!!
        view.findViewById<EditText>(R.id.notesEditText).setText("Windy arch")
        view.findViewById<View>(R.id.saveButton).performClick()
        assertEquals(listOf("GemCheckin"), syncRequested())
        inRealm { realm ->
            val checkin = realm.where<GemCheckin>().findAll().single()
            assertEquals(8001, checkin.getGem()?.id)
            assertEquals("Windy arch", checkin.getNotes())
            assertEquals(UserItemStatus.Synced, checkin.status)
        }
        // Only the detail screen is left on the backstack, so the check-in screen removed itself
        // after saving.
        assertEquals(1, router.backstackSize)
    }

    @Test
    fun ratingIsSavedThenClearedAndPendsDeleteOnceSynced() {
        logIn()
        val view = show(RatingController.newInstance(7001, RatingController.Mode.Trail, "Mesa Trail", object : net.daldetra.android.controller.profile.TrailRatingListener {
            override fun saveTrailRatingCompleted() {}
        }))
        view.findViewById<RatingBar>(R.id.rateBar).rating = 4f
        view.findViewById<View>(R.id.blueRadioButton).performClick()
        view.findViewById<View>(R.id.saveButton).performClick()
        assertEquals(listOf("TrailRating"), syncRequested())
        inRealm { realm ->
            val rating = realm.where<TrailRating>().equalTo("trailId", 7001).findFirst()!!
            assertEquals(4, rating.stars)
            assertEquals(TrailDifficulty.blue, rating.difficulty)
            assertEquals(UserItemStatus.Synced, rating.status)
        }
        view.findViewById<View>(R.id.clearRatingsButton).performClick()
        view.findViewById<View>(R.id.saveButton).performClick()
        // The clear is not seen as soon as the click returns, so the test polls until the status
        // changes.
        waitFor { inRealm { it.where<TrailRating>().findFirst()?.status } == UserItemStatus.PendingDelete }
        assertEquals(UserItemStatus.PendingDelete, inRealm { it.where<TrailRating>().findFirst()?.status })
        // Syncing the PendingDelete rating removes the local row, leaving a count of 0.
        syncRequested()
        assertEquals(0L, inRealm { it.where<TrailRating>().count() })
    }


    @Test
    fun todoIsAddedFromTheDetailThenRemoved() {
        val detail = TrailDetailController.newInstance(7001)
        val view = show(detail)
        view.findViewById<TextView>(R.id.titleTextView).text.let { assertEquals("Mesa Trail", it.toString()) }
        view.findViewById<View>(R.id.favoriteButton).performClick()
        assertEquals(TrailDetailController.PendingAction.Todo, detail.pendingAction)
        logIn()
        detail.runPendingAction()
        assertEquals(listOf("TrailTodo"), syncRequested())
        inRealm { assertEquals(UserItemStatus.Synced, it.where<TrailTodo>().equalTo("trail.id", 7001).findFirst()!!.status) }
        view.findViewById<View>(R.id.favoriteButton).performClick()
        syncRequested()
        assertEquals(0L, inRealm { it.where<TrailTodo>().count() })
    }

    @Test
    fun detailFetchesStaleConditionsAndShowsTheLatest() {
        val view = show(TrailDetailController.newInstance(7001))
        val condition = view.findViewById<TextView>(R.id.conditionTextView)
        waitFor { condition.text.toString() == "Conditions: Green" }
        assertEquals("Conditions: Green", condition.text.toString())
        assertEquals("Dry and fast.", view.findViewById<TextView>(R.id.conditionDetailTextView).text.toString())
        inRealm { assertTrue(it.where<Trail>().equalTo("id", 7001).findFirst()!!.lastConditionUpdate != null) }
    }

    @Test
    fun ratingAPhotoNeedsALogin() {
        val gallery = ApPhotoGalleryController.newInstance(listOf(5001), 0, "Mesa Trail")
        val host = ModalContainerController(gallery)
        show(host)
        gallery.view!!.findViewById<View>(R.id.rate_photo_button).performClick()
        val dialog = host.getModalRouter().backstack.last().controller() as LoginRequiredDialogController
        assertEquals(TrailDetailController.PendingAction.PhotoRating, dialog.action)
        logIn()
        gallery.updateUserRating(3f, true)
        assertEquals(listOf("PhotoRating"), syncRequested())
        inRealm { assertEquals(3, it.where<PhotoRating>().equalTo("photoId", 5001).findFirst()!!.score) }
    }
}
