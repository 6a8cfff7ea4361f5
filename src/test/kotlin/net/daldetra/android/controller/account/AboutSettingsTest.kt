/*
 * Robolectric tests for the settings and about screens. Most tests attach a Conductor router to a
 * bare Activity in setUp and push one controller through show(), which idles the main looper so
 * the controller's view exists before it is searched. The session is started by hand because the
 * configured application is the plain Application. The navigation test instead switches to the
 * app's own application class and builds MainActivity. It then selects tabs by index and checks
 * the action bar title and the up indicator after each change.
 */
package net.daldetra.android.controller.account

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.google.android.material.tabs.TabLayout
import com.trailrunproject.android.R
import net.daldetra.android.activity.MainActivity
import net.daldetra.android.controller.misc.SettingsController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.aputils.App
import net.daldetra.aputils.MeasurementSystem
import net.daldetra.aputils.web.WebPageController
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
class AboutSettingsTest {
    private lateinit var router: Router

    @Before
    fun setUp() {
        // The plain Application set by @Config does not start the session, so it is started here
        // before any controller reads settings.
        AppSession.Session.start(RuntimeEnvironment.getApplication(), App.TrailRunProject)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The router gets a new FrameLayout as the content view and no saved state, so each test
        // starts with an empty backstack.
        router = Conductor.attachRouter(activity, FrameLayout(activity).also { activity.setContentView(it) }, null)
    }

    private fun show(controller: Controller): Controller {
        router.pushController(RouterTransaction.with(controller))
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    @Test
    fun settingsChangeTheUnits() {
        // The units RadioGroup is taken as the second child of the settings root view, so
        // reordering that layout breaks this lookup. The button is then matched by its label.
        val units = (show(SettingsController()).view as android.view.ViewGroup).getChildAt(1) as RadioGroup
        (0 until units.childCount).map { units.getChildAt(it) as RadioButton }.first { it.text.toString() == "Metric" }.performClick()
        assertEquals(MeasurementSystem.Metric, AppSettings.measurementSystem)
    }

    @Test
    @Config(application = net.daldetra.android.App::class)
    fun aboutTheAppShowsABackControlReadingAboutThatReturns() {
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = started.get()
        // Main tab index 3 and then account tab index 2 lead to the about button. These indexes
        // follow the tab order in the layouts.
        main.findViewById<TabLayout>(R.id.mainTabLayout).getTabAt(3)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<TabLayout>(R.id.accountTabLayout).getTabAt(2)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<View>(R.id.aboutButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("About", main.supportActionBar!!.title.toString())
        val tabs = main.findViewById<TabLayout>(R.id.mainTabLayout)
        // Tabs 0 and 2 must each show the app title with no up indicator, so the About title and
        // back arrow belong only to the tab whose stack holds About.
        for (tab in listOf(0, 2)) {
            tabs.getTabAt(tab)!!.select()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Trail Run Project", main.supportActionBar!!.title.toString())
            assertEquals(0, main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        }
        // Returning to tab 3 must bring the About title back, so that tab's stack kept the About
        // screen.
        tabs.getTabAt(3)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("About", main.supportActionBar!!.title.toString())
        // The up control is found by its content description, and single() fails unless exactly
        // one view matches.
        val up = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        up.single().performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Pressing up pops About, so the about button is visible again and the up indicator is
        // cleared.
        assertTrue(main.findViewById<View>(R.id.aboutButton).isShown)
        assertEquals(0, main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        // Takes the activity through pause, stop and destroy to tear it down at the end of the
        // test.
        started.pause().stop().destroy()
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheTerms() {
        val view = show(AboutController()).view!!
        // The version text must begin with this version and build. Anything after it is ignored.
        assertTrue(view.findViewById<TextView>(R.id.versionTextView).text.startsWith("Version 21.14.0 (Build 166)"))
        view.findViewById<TextView>(R.id.termsButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(router.backstack.last().controller() is WebPageController)
    }
}
