/*
 * Hosts the account tab as a three-page ViewPager with tabs, where each page is a child controller
 * kept in its own router by a RouterPagerAdapter: onboarding at 0, profile at 1 and about at 2.
 * Screen reporting goes to whichever child is current, both on page change and when
 * reportScreenView is called on this controller. If that call arrives before the view exists, a
 * flag defers it to onCreateView. Login, logout, go-to-login and rate-app events from the default
 * EventBus move the pager, and bus registration lasts from onCreateView to onDestroyView.
 */
package net.daldetra.android.controller.account

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.support.RouterPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.trailrunproject.android.R
import net.daldetra.android.APScreen
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.onboarding.OnboardingMainController
import net.daldetra.android.controller.profile.ProfileController
import net.daldetra.aputils.UserLoginEvent
import net.daldetra.aputils.UserLogoutEvent
import net.daldetra.aputils.analytics.Screen
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountController : BaseController() {

    /**
     * Set by reportScreenView when no view exists yet, then read and cleared once onCreateView has
     * built the pager.
     */
    private var reportChildScreenOnAttach = false

    override val screen: Screen
        get() = APScreen.AccountTab

    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager

    /**
     * Child controllers are created once with this controller and are reused by index. Their
     * positions must match pageTitles and the indices used by showProfile, showAbout and
     * onLoggedIn.
     */
    private val controllers = arrayOf<Controller>(OnboardingMainController(), ProfileController(), AboutController())
    private val pageTitles = arrayOf(R.string.account_profile, R.string.account_checkins, R.string.account_about)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val controllerView = inflater.inflate(R.layout.controller_account_tab, container, false)

        tabLayout = controllerView.findViewById(R.id.accountTabLayout)
        viewPager = controllerView.findViewById(R.id.accountViewPager)
        viewPager.adapter = pageAdapter
        viewPager.offscreenPageLimit = 9 // Make sure all the pages stay alive
        // Tabs are built from the adapter's count and page titles, so the adapter must be set
        // before this call.
        tabLayout.setupWithViewPager(viewPager)

        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Each page change reports the newly selected child's screen. For example, moving to
            // position 2 reports the About page.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                (controllers[position] as BaseController).reportScreenView(activity)
            }
        })

        // Registered here and unregistered in onDestroyView, so the event handlers below touch
        // viewPager only after it has been assigned.
        EventBus.getDefault().register(this)

        // The deferred report goes to whichever page the pager shows at this point.
        if (reportChildScreenOnAttach) {
            val childController = controllers[viewPager.currentItem]
            (childController as BaseController).reportScreenView(activity)
            reportChildScreenOnAttach = false
        }

        return controllerView
    }

    override fun onDestroyView(view: View) {
        EventBus.getDefault().unregister(this)
        super.onDestroyView(view)
    }

    override val reportScreenOnAttach: Boolean
        get() = false

    /**
     * Instead of reporting itself, this reports the visible child. Before onCreateView the
     * lateinit pager is unset, so the report waits on the flag.
     */
    override fun reportScreenView(activity: Activity?) {
        if (::viewPager.isInitialized) {
            val childController = controllers[viewPager.currentItem]
            (childController as BaseController).reportScreenView(activity)
        } else {
            // Report the current child's screen once the view has been created
            reportChildScreenOnAttach = true
        }
    }

    /*
     * Paging logic
     */

    fun showProfile() {
        viewPager.setCurrentItem(0, true)
    }

    fun showAbout() {
        viewPager.setCurrentItem(2, true)
    }

    private val pageAdapter = object : RouterPagerAdapter(this) {
        override fun configureRouter(router: Router, position: Int) {
            // A router keeps its root across configureRouter calls, so rebinding a page does not
            // replace its existing stack.
            if (!router.hasRootController()) {
                router.setRoot(RouterTransaction.with(controllers[position]))
            }
        }

        override fun getCount(): Int {
            return controllers.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Falls back to an empty title when resources is null, as when the controller has no
            // activity.
            return resources?.getString(pageTitles[position]) ?: ""
        }
    }

    /*
     * Event handling
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogin(e: UserLoginEvent) {
        showProfile()
    }

    /**
     * Queued behind the login's UserLoginEvent, so the profile shows after onUserLogin has paged
     * to the first page; that page goes back to its login choices.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onLoggedIn(e: Events.LoggedInEvent) {
        // Clears anything pushed on the onboarding page's router so it returns to its root, then
        // jumps to the profile page without animation.
        controllers[0].router.popToRoot()
        viewPager.setCurrentItem(1, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogout(e: UserLogoutEvent) {
        showProfile()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToLogin(event: Events.GoToLoginEvent) {
        showProfile()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun goToRateApp(event: Events.GoToRateAppEvent) {
        showAbout()
    }
}
