/*
 * Robolectric tests that drive the app's start path: the splash activity is built, its background
 * executor is drained and the main looper is idled, so the next activity it started can be read
 * from the shadow application. Each test starts either from a fresh install or calls installed()
 * first, and that choice decides whether onboarding or MainActivity comes next. The MainActivity
 * tests find the MainTabController inside the modal container's child routers through mainTabs(),
 * then post EventBus events and check which tab is selected. The last test follows the user sync
 * job through pause, resume and logout.
 */
package net.daldetra.android

import android.os.Looper
import android.view.View
import com.evernote.android.job.JobManager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.trailrunproject.android.R
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.activity.OnboardingActivity
import net.daldetra.android.activity.SplashActivity
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.MainTabController
import net.daldetra.android.controller.ModalContainerController
import net.daldetra.android.controller.base.LoggedOutAcceptTermsDialogController
import net.daldetra.android.controller.home.HomeController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.getPackageRealmName
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.packageRealm
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.aputils.api.User
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartPathTest {
    /**
     * A getter, so each use asks Robolectric again for the current test's application instead of
     * holding one captured when the test object was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Shutdown lets queued tasks finish but accepts no new ones, and awaitTermination waits up to
     * ten seconds for them. Idling the main looper afterwards runs whatever they posted, so the
     * started activity is recorded before the caller reads it.
     */
    private fun startSplash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.executor.shutdown()
        splash.executor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        return splash
    }

    /**
     * Records build 166 and a completed onboarding, so the splash treats the start as an ordinary
     * one rather than a first install or an upgrade.
     */
    private fun installed() {
        AppSettings.saveInstalledVersion(App.sharedApp.app, 166)
        AppSettings.setOnboardingComplete()
    }

    @Test
    fun firstStartInstallsTheBundledDataAndShowsOnboarding() {
        startSplash()
        // On a first start the bundled package realm is copied into the files directory under the
        // session's realm name, and the current build number is stored.
        assertTrue(File(app.filesDir, getPackageRealmName(AppSession.Session)).exists())
        assertEquals(166, AppSettings.getInstalledBuildNum(app))
        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Only packages with a positive id are counted. The titles are sorted before the
        // comparison, so the order the query returns does not matter.
        val areas = AppSession.Session.packageRealm.use { r -> r.where(Package::class.java).greaterThan("id", 0).findAll().map { it.getTitle() } }
        assertEquals(listOf("Boulder Foothills", "Chamonix Valley"), areas.sorted())
    }

    @Test
    fun anUpgradeIsCommittedSoItRunsOnce() {
        // Storing build 165 makes this start an upgrade. The stored build moving to 166 afterwards
        // is what stops the upgrade from running again on the next start.
        AppSettings.saveInstalledVersion(App.sharedApp.app, 165)
        AppSettings.setOnboardingComplete()
        startSplash()
        assertEquals(166, AppSettings.getInstalledBuildNum(app))
    }

    @Test
    fun aVersionOnePackageRealmGetsTheStepsOfEveryLaterVersion() {
        val file = File(app.filesDir, getPackageRealmName(AppSession.Session))
        // Rewrites the package realm file as the bundled JSON with its version forced to 1 and the
        // Package photoUrl field removed, which looks like a store made before the later schema
        // steps.
        val old = JSONObject(app.assets.open(file.name).reader().readText()).put("version", 1)
        old.getJSONObject("schema").getJSONObject("Package").getJSONObject("fields").remove("photoUrl")
        file.writeText(old.toString())
        // Reading packageRealm opens the file and closing it leaves the migrated schema on disk.
        // The reread below must then show every later step: title indexed and photoUrl present
        // again.
        AppSession.Session.packageRealm.close()
        val fields = JSONObject(file.readText()).getJSONObject("schema").getJSONObject("Package").getJSONObject("fields")
        assertTrue(fields.getJSONObject("title").getBoolean("indexed") && fields.has("photoUrl"))
    }

    @Test
    fun startAfterOnboardingOpensTheExploreTab() {
        installed()
        startSplash()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // The intent the splash started is passed on, so MainActivity receives the same extras it
        // would in the app.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val tabs = mainTabs(main)
        assertEquals(MainTabController.EXPLORE_TAB, tabs.selectedTab)
        // The tab controller's first child router must hold HomeController as its root.
        assertTrue(tabs.childRouters.first().controllerWithTagOrRoot() is HomeController)
    }

    @Test
    fun signedInUserWithoutTermsIsSignedOutAndAskedToAgree() {
        installed()
        // A stored user is set before the splash runs. Afterwards it must be cleared, and the
        // started intent must carry ALERT_TERMS_AGREE_EXTRA.
        AppSettings.loggedInUser = User(7, "ann@example.com", "Ann", "Sample", null, false, 0, 0, false)
        startSplash()
        assertNull(AppSettings.loggedInUser)
        val intent = shadowOf(app).nextStartedActivity
        assertTrue(intent.getBooleanExtra("ALERT_TERMS_AGREE_EXTRA", false))
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Idling after setup runs the queued main-thread work, so the modal router's backstack is
        // complete before its last controller is read.
        shadowOf(Looper.getMainLooper()).idle()
        val modal = main.modalContainerController.getModalRouter().backstack.last().controller()
        assertTrue(modal is LoggedOutAcceptTermsDialogController)
    }

    @Test
    fun tabEventsSelectTheirTabs() {
        installed()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = mainTabs(main)
        // No looper idle follows any of these posts, so each tab switch must happen during the
        // post call itself.
        EventBus.getDefault().post(Events.ShowAreasTabEvent())
        assertEquals(MainTabController.AREAS_TAB, tabs.selectedTab)
        EventBus.getDefault().post(Events.ShowRecordTabEvent())
        assertEquals(MainTabController.RECORD_TAB, tabs.selectedTab)
        EventBus.getDefault().post(Events.GoToLoginEvent())
        assertEquals(MainTabController.ACCOUNT_TAB, tabs.selectedTab)
        EventBus.getDefault().post(Events.ShowExploreTabEvent())
        assertEquals(MainTabController.EXPLORE_TAB, tabs.selectedTab)
    }

    @Test
    fun gotoEventsShowTheExploreTab() {
        installed()
        val tabs = mainTabs(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val bounds = LatLngBounds(LatLng(39.9, -105.3), LatLng(40.0, -105.2))
        // Before each goto event the Areas tab is selected, so every event must move the selection
        // back to Explore on its own.
        listOf(Events.GotoPackageEvent(101), Events.GotoTrailEvent(7001, bounds), Events.GotoGemEvent(9001, bounds.northeast),
                Events.GotoTrackEvent(1), Events.GotoBoundsEvent(bounds)).forEach {
            EventBus.getDefault().post(Events.ShowAreasTabEvent())
            EventBus.getDefault().post(it)
            assertEquals(MainTabController.EXPLORE_TAB, tabs.selectedTab)
        }
    }

    @Test
    fun pauseSchedulesTheUserSyncAndLogOutClearsTheItemsAndCancelsIt() {
        installed()
        AppSettings.loggedInUser = User(7, "ann@example.com", "Ann", "Sample", null, false, 0, 0, false)
        // A TrailTodo is written before MainActivity starts, so logout has user data to clear.
        val realm = AppSession.Session.getDataRealm()
        realm.beginTransaction()
        realm.copyToRealm(TrailTodo())
        realm.commitTransaction()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A lambda, so the job requests are read again at each check instead of once.
        val jobs = { JobManager.instance().getAllJobRequestsForTag(UserSyncJob.getTag()) }
        activity.pause()
        assertEquals(1, jobs().size)
        activity.resume()
        // GoToLoginEvent selects the account tab, and idling lays it out so the logout button can
        // be found.
        EventBus.getDefault().post(Events.GoToLoginEvent())
        shadowOf(Looper.getMainLooper()).idle()
        activity.get().findViewById<View>(R.id.logoutButton).performClick()
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, while priority write tasks
        // remain, so the delete has finished before the items are counted.
        for (i in 0 until 1000) if (PackageSyncManager.priorityWriteTasks.isNotEmpty()) Thread.sleep(10)
        assertEquals(0L, realm.where(TrailTodo::class.java).count())
        assertTrue(jobs().isEmpty())
        realm.close()
    }

    /**
     * Idles first so the controllers pushed during setup exist. It then searches every child
     * router backstack of the modal container, and first() throws if no MainTabController is
     * found.
     */
    private fun mainTabs(main: MainActivity): MainTabController {
        shadowOf(Looper.getMainLooper()).idle()
        val container = main.modalContainerController
        return container.childRouters.flatMap { it.backstack }.map { it.controller() }.filterIsInstance<MainTabController>().first()
    }

    /**
     * The root controller of the router's backstack, or null when the backstack is empty.
     */
    private fun com.bluelinelabs.conductor.Router.controllerWithTagOrRoot() = backstack.firstOrNull()?.controller()
}
