/*
 * Tests UserItemSyncManager against the local ApiServer with a user logged in before each test.
 * The first test sends items both ways for every UserItem type. Other tests cover a repeated type,
 * a failed track upload being retried, clearing items on logout, the scheduled job reaching
 * SyncService, and the profile screen. onServer changes or reads the server's lists the way
 * another device would. sync waits for the completion callback and for the manager's task list to
 * empty, so the next call starts from nothing pending.
 */
package net.daldetra.apcore.sync.usersync

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.trailrunproject.android.R
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.base.RenameTrackDialogController
import net.daldetra.android.controller.home.HomeController
import net.daldetra.android.controller.profile.ProfileController
import android.os.Bundle
import com.evernote.android.job.Job
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import io.realm.Realm
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.daldetra.android.ApJobCreator
import net.daldetra.android.UserSyncJob
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemCheckin
import net.daldetra.apcore.models.GemRating
import net.daldetra.apcore.models.GemTodo
import net.daldetra.apcore.models.PhotoRating
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailCheckin
import net.daldetra.apcore.models.TrailConditionReport
import net.daldetra.apcore.models.TrailRating
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.aputils.App
import net.daldetra.aputils.UserLogoutEvent
import net.daldetra.aputils.api.ApiMethod
import net.daldetra.stubserver.ApiServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONArray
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

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserItemSyncTest {
    /**
     * Started when the test instance is built, so each test gets its own server, and tearDown
     * stops it.
     */
    private val server = ApiServer().start()
    /**
     * A getter, so every use reads the session's current client.
     */
    private val api get() = AppSession.Session.apiClient!!
    /**
     * Opened in setUp, used by every query and write in the test, and closed in tearDown.
     */
    private lateinit var realm: Realm

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        Realm.init(context)
        AppSession.Session.start(context, App.TrailRunProject)
        api.baseUrl = server.baseUrl
        // Every test runs as a logged-in user, because syncs and onServer requests need an owner.
        AppSettings.loggedInUser = api.login("ann@example.com", "trail-run-1")
        realm = AppSession.Session.getDataRealm()
    }

    @After
    fun tearDown() {
        realm.close()
        server.stop()
    }

    /**
     * Collects the errors from the callback and fails if it does not arrive within 20 s. It then
     * waits up to 1000 × 10 ms for UserItemSyncManager.tasks to empty.
     */
    private fun sync(vararg items: UserItem): List<Exception> {
        val done = CountDownLatch(1)
        var errors = listOf<Exception>()
        UserItemSyncManager.syncUserItems(items.toList()) { errors = it.toList(); done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        for (i in 0 until 1000) if (UserItemSyncManager.tasks.isNotEmpty()) Thread.sleep(10)
        return errors
    }

    /** What another device of the same user sends: the server's list after the change. */
    private fun onServer(item: UserItem, new: String = "[]") =
        JSONArray(api.request(item.path, ApiMethod.Post, mapOf("new" to new, "deleted" to "[]"), AppSettings.loggedInUser).body()!!.string())

    /**
     * block has Realm as its receiver, so its calls need no realm prefix.
     */
    private fun write(block: Realm.() -> Unit) {
        realm.beginTransaction()
        realm.block()
        realm.commitTransaction()
    }

    @Test
    fun itemsFromTheServerComeBackAndLocalChangesReachIt() {
        onServer(UserItem.TrailTodo, "[7001]")
        onServer(UserItem.GemTodo, "[9001]")
        onServer(UserItem.TrailCheckIn, """[{"id":7002,"notes":"muddy","date":1600000000}]""")
        onServer(UserItem.GemCheckin, """[{"id":9002,"date":1600000000}]""")
        onServer(UserItem.TrailRating, """[{"id":7003,"score":4,"difficulty":"blue"}]""")
        onServer(UserItem.GemRating, """[{"id":9001,"score":3}]""")
        onServer(UserItem.PhotoRating, """[{"id":5001,"score":5}]""")
        // values() syncs every UserItem type in one call.
        assertEquals(emptyList<Exception>(), sync(*UserItem.values()))

        assertEquals(7001, realm.where(TrailTodo::class.java).findFirst()!!.trail!!.id)
        assertEquals(9001, realm.where(GemTodo::class.java).findFirst()!!.gem!!.id)
        assertEquals("muddy", realm.where(TrailCheckin::class.java).findFirst()!!.notes)
        assertEquals(9002, realm.where(GemCheckin::class.java).findFirst()!!.getGem()!!.id)
        assertEquals(4, realm.where(TrailRating::class.java).equalTo("trailId", 7003).findFirst()!!.score)
        assertEquals(3, realm.where(GemRating::class.java).equalTo("gemId", 9001).findFirst()!!.score)
        assertEquals(UserItemStatus.Synced, realm.where(PhotoRating::class.java).equalTo("photoId", 5001).findFirst()!!.status)

        // Objects that exist locally after the first sync are used as links in the new rows.
        val trail = realm.where(Trail::class.java).equalTo("id", 7001).findFirst()!!
        val gem = realm.where(Gem::class.java).equalTo("id", 9001).findFirst()!!
        write {
            where(TrailTodo::class.java).findFirst()!!.status = UserItemStatus.PendingDelete
            copyToRealm(GemTodo().apply { this.gem = where(Gem::class.java).equalTo("id", 9002).findFirst() })
            copyToRealm(TrailCheckin().apply { this.trail = trail; notes = "dry"; date = Date(1700000000000) })
            copyToRealm(GemCheckin().apply { setGem(gem); setDate(Date(1700000000000)) })
            copyToRealm(TrailRating().apply { trailId = 7001; score = 2 })
            copyToRealm(GemRating().apply { gemId = 9002; score = 5 })
            copyToRealm(PhotoRating().apply { photoId = 5002; score = 1 })
            copyToRealm(TrailConditionReport().apply { this.trail = trail; details = "snow" })
        }
        assertEquals(emptyList<Exception>(), sync(*UserItem.values()))

        assertEquals("[]", onServer(UserItem.TrailTodo).toString())
        assertEquals("[9001,9002]", onServer(UserItem.GemTodo).toString())
        assertEquals(2, onServer(UserItem.TrailCheckIn).length())
        assertEquals(2, onServer(UserItem.GemCheckin).length())
        assertEquals(2, onServer(UserItem.TrailRating).length())
        assertEquals(2, onServer(UserItem.GemRating).length())
        assertEquals(2, onServer(UserItem.PhotoRating).length())
        assertEquals(0, realm.where(TrailTodo::class.java).count())
        assertEquals(2, realm.where(GemTodo::class.java).count())
        assertEquals(2, realm.where(TrailCheckin::class.java).count())
        // The condition report is read back through trailConditions, not through onServer.
        val conditions = JSONArray(api.requestString("trailConditions", ApiMethod.Get, mapOf("ids" to "7001")))
        assertTrue(conditions.toString().contains("snow"))
    }

    @Test
    fun aRepeatedItemTypeStillCompletesTheSync() {
        onServer(UserItem.TrailTodo, "[7001]")
        assertEquals(emptyList<Exception>(), sync(UserItem.TrailTodo, UserItem.TrailTodo))
        assertEquals(7001, realm.where(TrailTodo::class.java).findFirst()!!.trail!!.id)
    }

    @Test
    fun aFailedTrackUploadIsMarkedSyncErrorAndRetriedAndKeepsItsPoints() {
        write { copyToRealm(Track().apply { title = "Evening run"; duration = 600000 }) }
        sync(UserItem.GPSTrack)
        val track = realm.where(Track::class.java).findFirst()!!
        assertEquals(UserItemStatus.SyncError, track.status)

        write { track.pointsData = "[[-11725282,4865797],[-11725000,4865000]]".toByteArray() }
        assertEquals(emptyList<Exception>(), sync(UserItem.GPSTrack))
        assertEquals("Evening run", onServer(UserItem.GPSTrack).getJSONObject(0).getString("title"))
        val synced = realm.where(Track::class.java).findFirst()!!
        assertEquals(UserItemStatus.Synced, synced.status)
        assertEquals("[[-11725282,4865797],[-11725000,4865000]]", String(realm.where(Track::class.java).findFirst()!!.pointsData!!))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val home = HomeController()
        Conductor.attachRouter(activity, activity.findViewById(android.R.id.content), null).setRoot(RouterTransaction.with(home))
        // Twenty idles with short sleeps give HomeController time to attach and build its map
        // before the event is posted.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        EventBus.getDefault().post(Events.GotoTrackEvent(synced.id))
        shadowOf(Looper.getMainLooper()).idle()
        // The drawn line has one point for each of the two stored pairs.
        assertEquals(2, home.map!!.polylines.last().points.size)
        assertEquals("0.4 mi", home.detailController!!.view!!.findViewById<TextView>(R.id.lengthTextView).text.toString())
    }

    /**
     * Set by onLogout; it is true only if loggedInUser was already null when UserLogoutEvent
     * arrived.
     */
    private var loggedOut = false

    @Subscribe
    fun onLogout(e: UserLogoutEvent) {
        loggedOut = AppSettings.loggedInUser == null
    }

    @Test
    fun logoutClearsTheUserItems() {
        onServer(UserItem.TrailTodo, "[7001]")
        onServer(UserItem.TrailRating, """[{"id":7003,"score":4,"difficulty":"blue"}]""")
        sync(UserItem.TrailTodo, UserItem.TrailRating)
        // The test subscribes only around the logout. EventBus delivers on the posting thread by
        // default, so onLogout has run by the time unregister is called.
        EventBus.getDefault().register(this)
        AppSettings.loggedInUser = null
        EventBus.getDefault().unregister(this)
        assertTrue(loggedOut)
        // The test waits up to 1000 × 10 ms for PackageSyncManager.priorityWriteTasks to empty
        // before counting rows.
        UserItemSyncManager.clearUserItems()
        for (i in 0 until 1000) if (PackageSyncManager.priorityWriteTasks.isNotEmpty()) Thread.sleep(10)
        assertEquals(0, realm.where(TrailTodo::class.java).count())
        assertEquals(0, realm.where(TrailRating::class.java).count())
    }

    @Test
    fun theScheduledJobRunsASync() {
        onServer(UserItem.GemTodo, "[9001]")
        // JobManager must exist before ApJobCreator creates a job.
        JobManager.create(RuntimeEnvironment.getApplication())
        val job = ApJobCreator().create(UserSyncJob.getTag())!!
        // Weekly period: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
        val request = JobRequest.Builder(UserSyncJob.getTag()).setPeriodic(7 * 24 * 60 * 60 * 1000L).build()
        // setRequest, setContext and runJob are not public on Job, so they are made accessible and
        // called through reflection.
        Job::class.java.getDeclaredMethod("setRequest", JobRequest::class.java, Bundle::class.java)
            .apply { isAccessible = true }.invoke(job, request, Bundle())
        Job::class.java.getDeclaredMethod("setContext", Context::class.java)
            .apply { isAccessible = true }.invoke(job, RuntimeEnvironment.getApplication())
        assertEquals(Job.Result.SUCCESS, Job::class.java.getDeclaredMethod("runJob").apply { isAccessible = true }.invoke(job))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // handleIntent runs the service's onHandleIntent with the intent the job started.
        Robolectric.buildIntentService(SyncService::class.java, intent).create().handleIntent()
        for (i in 0 until 1000) if (realm.where(GemTodo::class.java).count() == 0L) Thread.sleep(10)
        assertEquals(9001, realm.where(GemTodo::class.java).findFirst()!!.gem!!.id)
    }

    /**
     * Id from the last GotoTrackEvent onGotoTrack received.
     */
    private var trackOpened: Int? = null

    @Subscribe
    fun onGotoTrack(e: Events.GotoTrackEvent) {
        trackOpened = e.trackId
    }

    @Test
    fun theProfileListsTheToDosAndTracksAndLogsOut() {
        onServer(UserItem.TrailTodo, "[7001]")
        onServer(UserItem.GemTodo, "[9001]")
        sync(UserItem.TrailTodo, UserItem.GemTodo)
        write { copyToRealm(Track().apply { id = 42; title = "Evening run" }) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val router = Conductor.attachRouter(activity, activity.findViewById(android.R.id.content), null)
        router.setRoot(RouterTransaction.with(ProfileController()))
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.todoRecyclerView)
        // Measuring and laying out by hand makes the RecyclerView bind its rows. The 1000 × 4000
        // bounds leave room for all four.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        // mapNotNull skips any row without a titleTextView.
        val titles = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.titleTextView)?.text?.toString() }
        assertEquals(listOf("Trail To-Dos", "Mesa Trail", "Gem To-Dos", "Royal Arch"), titles)
        // A lambda, so the row is looked up again after the rename redraws the list.
        val trackRow = { activity.findViewById<LinearLayout>(R.id.tracksLayout).getChildAt(0) as TextView }
        EventBus.getDefault().register(this)
        trackRow().performClick()
        EventBus.getDefault().unregister(this)
        assertEquals(42, trackOpened)
        trackRow().performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        val rename = router.backstack.last().controller() as RenameTrackDialogController
        rename.renameEditText.setText("Morning run")
        rename.primaryButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The row text begins with the new title, followed by a comma and further text.
        assertTrue(trackRow().text.startsWith("Morning run, "))
        val logout = activity.findViewById<Button>(R.id.logoutButton)
        logout.performClick()
        assertEquals(null, AppSettings.loggedInUser)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, logout.visibility)
    }
}
