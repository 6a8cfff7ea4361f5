/*
 * Exercises the onboarding and login flows against a stub API server, mostly inside
 * OnboardingActivity and, for some tests, inside MainActivity with the app's own application
 * class. setUp starts the session and points the API client at the stub before building the
 * activity, so every request the screens make reaches the stub. The helpers read the newest
 * controller on the activity's router, click its views and pump the main looper. waitUntil polls
 * for asynchronous results such as server replies, dialogs and pushed controllers. Tests that
 * build MainActivity look views up on the activity itself, because those screens are not on
 * activity.router.
 */
package net.daldetra.android.controller.onboarding

import android.Manifest
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.tabs.TabLayout
import com.trailrunproject.android.R
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.activity.OnboardingActivity
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.MainTabController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.aputils.App
import net.daldetra.aputils.utils.MapUtils
import net.daldetra.stubserver.ApiServer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class OnboardingTest {
    /**
     * Created per test instance and stopped in tearDown.
     */
    private val server = ApiServer().start()
    private lateinit var activity: OnboardingActivity

    @Before
    fun setUp() {
        // Must run before the baseUrl line, which dereferences apiClient with !!. It must also run
        // before the activity is built, so the screens talk to the stub.
        AppSession.Session.start(RuntimeEnvironment.getApplication(), App.TrailRunProject)
        AppSession.Session.apiClient!!.baseUrl = server.baseUrl
        activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Always the most recently pushed controller; last() throws on an empty backstack.
     */
    private val top: Controller
        get() = activity.router.backstack.last().controller()

    private fun <T : View> find(id: Int): T = top.view!!.findViewById(id)

    /**
     * Idles after the click so posted transitions finish before the next lookup.
     */
    private fun click(id: Int) {
        find<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Checks right after each idle, so a condition met by posted work is seen at once. It sleeps
     * 25 ms between rounds, so background threads get time: about 5 seconds of sleep across 200
     * rounds before it fails.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    /**
     * Pushes and then idles, so the controller's view exists before the test reads it.
     */
    private fun show(controller: Controller) {
        activity.router.pushController(RouterTransaction.with(controller))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun emailLoginShowsTheServersMessageOrSavesTheUserAndAsksForTheTerms() {
        click(R.id.signInButon)
        val email = find<EditText>(R.id.emailText)
        val password = find<EditText>(R.id.passwordText)
        email.setText("ann@example.com")
        // With an email but an empty password, the login button stays disabled.
        assertFalse(find<View>(R.id.loginButton).isEnabled)
        // A wrong password makes the stub reject the login. The dialog then shows the server's
        // message and no user is saved.
        password.setText("wrong")
        click(R.id.loginButton)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("Invalid email or password", (ShadowDialog.getLatestDialog() as MaterialDialog).contentView!!.text.toString())
        assertEquals(null, AppSettings.loggedInUser)

        // The same form retried with the accepted password: the user is saved and the terms screen
        // is pushed.
        password.setText("trail-run-1")
        click(R.id.loginButton)
        waitUntil { top is APTermsAgreeController }
        assertEquals("ann@example.com", AppSettings.loggedInUser!!.email)
        // Compares points and termsAccepted in one pair, so a mismatch in either reports both
        // values.
        assertEquals(120 to true, AppSettings.loggedInUser!!.let { it.points to it.termsAccepted })
        // click idles the looper, so the agreed version is stored and the location step pushed
        // before the asserts read them.
        click(R.id.agreeButton)
        assertEquals("21.14.0", AppSettings.termsAgreedInVersion)
        assertTrue(top is OnboardingLocationController)
    }

    @Test
    fun facebookLoginSavesTheUserAndPostsLoggedIn() {
        // EventBus delivers to @Subscribe methods of the registered object. The anonymous
        // subscriber collects LoggedInEvents and is unregistered afterwards, so it does not
        // outlive the test.
        val events = mutableListOf<Events.LoggedInEvent>()
        val subscriber = object {
            @Subscribe
            fun onLoggedIn(e: Events.LoggedInEvent) { events += e }
        }
        EventBus.getDefault().register(subscriber)
        click(R.id.facebookButton)
        // Waits for the event itself rather than a screen change, because the event is what this
        // test asserts was posted.
        waitUntil { events.isNotEmpty() }
        EventBus.getDefault().unregister(subscriber)
        assertEquals("dana.whitfield@example.com", AppSettings.loggedInUser!!.email)
        assertTrue(top is APTermsAgreeController)
    }

    @Test
    @org.robolectric.annotation.Config(application = net.daldetra.android.App::class)
    fun emailLoginOnTheAccountTabShowsTheProfile() {
        // This test uses the app's own application class instead of a plain Application, so
        // MainActivity can be set up fully.
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = started.get()
        EventBus.getDefault().post(Events.GoToLoginEvent())
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.signInButon).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<EditText>(R.id.emailText).setText("ben@example.com")
        main.findViewById<EditText>(R.id.passwordText).setText("trail-run-2")
        main.findViewById<View>(R.id.loginButton).performClick()
        // Waits for both conditions: the logout button is actually on screen and the password
        // field has left the view tree. Either one alone could hold mid-transition.
        waitUntil { main.findViewById<View>(R.id.logoutButton).getGlobalVisibleRect(Rect()) && main.findViewById<View>(R.id.passwordText) == null }
        assertEquals("Ben Example", main.findViewById<TextView>(R.id.profileNameTextView).text.toString())
        main.findViewById<View>(R.id.logoutButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(main.findViewById<View>(R.id.signInButon).isShown)
        // Runs the activity through pause, stop and destroy before the test ends.
        started.pause().stop().destroy()
    }

    // Boulder's Mesa Trail, stored on the device.
    private fun storeMesa(): Trail {
        // Converts the coordinates to Mercator x and y, the units the trail's position, bounds and
        // points use.
        val x = MapUtils.lonToMercatorX(-105.28); val y = MapUtils.latToMercatorY(39.99)
        // l, r, b and t enclose both points, the start at (x, y) and the end 900 units further on
        // each axis. insertOrUpdate then replaces any trail already stored with id 7001.
        val trail = Trail().apply { id = 7001; title = "Mesa Trail"; this.x = x; this.y = y; l = x; r = x + 900; b = y; t = y + 900
            points = "[[$x,$y,1750],[${x + 900},${y + 900},1800]]".toByteArray() }
        getDataRealm(AppSession.Session).use { it.beginTransaction(); it.insertOrUpdate(trail); it.commitTransaction() }
        return trail
    }

    @Test
    @org.robolectric.annotation.Config(application = net.daldetra.android.App::class)
    fun backOnTheExploreTabClosesItsPanelNotTheAccountTabsForm() {
        val trail = storeMesa()
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = started.get()
        val tabs = main.findViewById<TabLayout>(R.id.mainTabLayout)
        // Opens the sign-in form on the Account tab first. The trail event then switches to tab 0,
        // so the back press is made with both screens holding state.
        tabs.getTabAt(MainTabController.ACCOUNT_TAB)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.signInButon).performClick()
        EventBus.getDefault().post(Events.GotoTrailEvent(7001, AreaQueries.getBounds(trail)))
        waitUntil { main.findViewById<ViewGroup>(R.id.homeDetailContainer).childCount > 0 && tabs.selectedTabPosition == 0 }
        // Back must close only the explore detail panel; the asserts after it check the panel is
        // empty and the account form still exists.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, (main.findViewById<ViewGroup>(R.id.homeDetailContainer)).childCount)
        // Height is read only after the pending layout pass, otherwise it would still be the
        // height from before the panel closed.
        waitUntil { !main.findViewById<View>(R.id.homeDetailContainer).isLayoutRequested }
        assertEquals(0, main.findViewById<View>(R.id.homeDetailContainer).height)
        assertTrue(main.findViewById<View>(R.id.emailText) != null)
        started.pause().stop().destroy()
    }

    @Test
    @org.robolectric.annotation.Config(application = net.daldetra.android.App::class)
    fun heartThenLogInByEmailAddsTheTodoOnce() {
        val trail = storeMesa()
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = started.get()
        EventBus.getDefault().post(Events.GotoTrailEvent(7001, AreaQueries.getBounds(trail)))
        waitUntil { main.findViewById<View>(R.id.favoriteButton) != null }
        main.findViewById<View>(R.id.favoriteButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Collects views whose text contains "Log In" inside the dialog container. single() fails
        // if there is not exactly one Button among them.
        val logIn = ArrayList<View>().also { main.findViewById<View>(R.id.homeDialogContainer).findViewsWithText(it, "Log In", View.FIND_VIEWS_WITH_TEXT) }
        logIn.filterIsInstance<android.widget.Button>().single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.signInButon).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<EditText>(R.id.emailText).setText("ann@example.com")
        main.findViewById<EditText>(R.id.passwordText).setText("trail-run-1")
        main.findViewById<View>(R.id.loginButton).performClick()
        val tabs = main.findViewById<TabLayout>(R.id.mainTabLayout)
        waitUntil { tabs.selectedTabPosition == 0 && getDataRealm(AppSession.Session).use { it.where(TrailTodo::class.java).count() } == 1L }
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertEquals(1L, getDataRealm(AppSession.Session).use { it.where(TrailTodo::class.java).equalTo("trail.id", 7001).count() })
        started.pause().stop().destroy()
    }

    @Test
    fun signUpOpensTheBrowser() {
        click(R.id.signupButton)
        // Robolectric records started intents instead of launching them; only the action and the
        // path of the URI are checked.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("/auth/login", intent.data!!.path)
    }

    @Test
    fun skipThenLocationLeadsToMain() {
        // Location permission is granted before the flow starts. The test expects the location
        // button to end onboarding and start MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(R.id.skipButton)
        assertTrue(top is OnboardingLocationController)
        click(R.id.locationButton)
        assertFalse(AppSettings.shouldShowOnboarding())
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
