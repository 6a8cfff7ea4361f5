/*
 * The main screen is a tab bar over four stacked, full-size containers. Each container has a child
 * router whose root controller is built the first time that tab is shown. Selecting a tab hides
 * the other containers, so every tab keeps its own backstack. Bus events select tabs or push pages
 * over the selected tab. A pushed page records a back label that drives the action bar's up
 * control until that tab's router is back to one controller. The bus registration spans
 * onCreateView to onDestroyView.
 */
package net.daldetra.android.controller

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.google.android.material.tabs.TabLayout
import com.trailrunproject.android.BuildConfig
import com.trailrunproject.android.R
import net.daldetra.android.controller.account.AccountController
import net.daldetra.android.controller.area.AreasController
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.base.LoggedOutAcceptTermsDialogController
import net.daldetra.android.controller.home.HomeController
import net.daldetra.android.controller.onboarding.APTermsAgreeController
import net.daldetra.android.controller.track.RecordController
import net.daldetra.apcore.AppSettings
import net.daldetra.aputils.UserLoginEvent
import net.daldetra.aputils.analytics.Screen
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The main screen: the Explore, Areas, Record and Account tabs, each in its own router, created
 * when first selected.
 */
class MainTabController(args: Bundle) : BaseController(args) {

    /**
     * The flag goes into args so it survives the controller being recreated.
     */
    constructor(alertTermsAgree: Boolean) : this(Bundle().apply { putBoolean(ALERT_TERMS_AGREE_KEY, alertTermsAgree) })

    /**
     * With no screen and no report on attach, this controller sends no analytics screen of its own
     * when it attaches.
     */
    override val screen: Screen?
        get() = null

    override val reportScreenOnAttach: Boolean
        get() = false

    lateinit var tabLayout: TabLayout
    /**
     * Indexed by tab position; filled in onCreateView.
     */
    private val tabContainers = arrayOfNulls<FrameLayout>(TAB_COUNT)
    /**
     * Read once from args. onAttach clears it in both places after showing the terms dialog.
     */
    private var alertTermsAgree = args.getBoolean(ALERT_TERMS_AGREE_KEY)
    // The back label of each tab that has a page pushed over its root.
    private val backLabels = arrayOfNulls<Int>(TAB_COUNT)

    /**
     * Valid only after onCreateView; before that tabLayout is uninitialized and reading it throws.
     */
    val selectedTab: Int
        get() = tabLayout.selectedTabPosition

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_main_tab, container, false)
        val content = view.findViewById<FrameLayout>(R.id.tabContentContainer)
        tabLayout = view.findViewById(R.id.mainTabLayout)
        // Each child router is tied to its container, so every tab needs its own container with a
        // distinct id.
        for (i in 0 until TAB_COUNT) {
            tabContainers[i] = FrameLayout(view.context).also {
                it.id = View.generateViewId()
                content.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            }
            // Tabs are added unselected, so no tab is chosen before the listener exists.
            tabLayout.addTab(tabLayout.newTab().setText(TAB_TITLES[i]), false)
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The select comes after the listener is added, so showTab runs for Explore and builds its
        // root.
        tabLayout.getTabAt(EXPLORE_TAB)?.select()
        EventBus.getDefault().register(this)
        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        if (alertTermsAgree) {
            // Cleared in both the field and args, so the dialog shows once even if the view is
            // attached again or the controller is restored.
            alertTermsAgree = false
            args.putBoolean(ALERT_TERMS_AGREE_KEY, false)
            showModal(LoggedOutAcceptTermsDialogController())
        }
    }

    override fun onDestroyView(view: View) {
        EventBus.getDefault().unregister(this)
        super.onDestroyView(view)
    }

    /**
     * Makes only the chosen container visible, builds its root on first use, and restores that
     * tab's back label. A label of null hides the up control.
     */
    private fun showTab(position: Int) {
        tabContainers.forEachIndexed { i, tabContainer ->
            tabContainer?.visibility = if (i == position) View.VISIBLE else View.GONE
        }
        val router = tabRouter(position)
        if (!router.hasRootController()) {
            router.setRoot(RouterTransaction.with(createTab(position)))
        }
        showBackButton(backLabels[position])
    }

    /**
     * Throws if called before onCreateView has filled the containers.
     */
    private fun tabRouter(position: Int): Router = getChildRouter(tabContainers[position]!!)

    /**
     * Positions other than the first three, including ACCOUNT_TAB, get the account screen.
     */
    private fun createTab(position: Int): Controller = when (position) {
        EXPLORE_TAB -> HomeController()
        AREAS_TAB -> AreasController()
        RECORD_TAB -> RecordController()
        else -> AccountController()
    }

    fun selectTab(position: Int) {
        // Selecting the tab that is already selected counts as a reselect, which is ignored.
        tabLayout.getTabAt(position)?.select()
    }

    private fun showModal(controller: Controller) {
        (parentController as? ModalContainerController)?.showModal(controller)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowExploreTab(event: Events.ShowExploreTabEvent) = selectTab(EXPLORE_TAB)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGotoPackage(event: Events.GotoPackageEvent) = selectTab(EXPLORE_TAB)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGotoTrail(event: Events.GotoTrailEvent) = selectTab(EXPLORE_TAB)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGotoGem(event: Events.GotoGemEvent) = selectTab(EXPLORE_TAB)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGotoTrack(event: Events.GotoTrackEvent) = selectTab(EXPLORE_TAB)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGotoBounds(event: Events.GotoBoundsEvent) = selectTab(EXPLORE_TAB)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowAreasTab(event: Events.ShowAreasTabEvent) = selectTab(AREAS_TAB)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowRecordTab(event: Events.ShowRecordTabEvent) = selectTab(RECORD_TAB)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoToLogin(event: Events.GoToLoginEvent) = selectTab(ACCOUNT_TAB)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGoToRateApp(event: Events.GoToRateAppEvent) = selectTab(ACCOUNT_TAB)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPushMainTabModal(event: Events.PushMainTabModalEvent) {
        // The page slides in over the selected tab and slides out again on pop.
        tabRouter(selectedTab).pushController(RouterTransaction.with(event.controller)
            .pushChangeHandler(HorizontalChangeHandler())
            .popChangeHandler(HorizontalChangeHandler()))
        // The listener clears the label once this tab's router pops back to its root.
        tabRouter(selectedTab).addChangeListener(backButtonHider)
        // Stored per tab so that showTab can restore the label when the user comes back to this
        // tab.
        backLabels[selectedTab] = event.backButtonLabel
        showBackButton(event.backButtonLabel)
    }

    /**
     * A page pushed over a tab shows the action bar's up control titled with its back label while
     * that tab is selected, until the tab is back at its root.
     */
    private fun showBackButton(label: Int?) {
        (activity as? AppCompatActivity)?.supportActionBar?.apply {
            // The up control shows only while a label is set. Without one, the title falls back to
            // the activity's title.
            setDisplayHomeAsUpEnabled(label != null)
            title = if (label != null) resources?.getString(label) else activity?.title
        }
    }

    /**
     * Watches the tab routers after a push and clears a tab's back label once a pop leaves it with
     * one controller.
     */
    private val backButtonHider = object : ControllerChangeHandler.ControllerChangeListener {
        override fun onChangeStarted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {}

        override fun onChangeCompleted(to: Controller?, from: Controller?, isPush: Boolean, container: ViewGroup, handler: ControllerChangeHandler) {
            // Example: push A then B and the stack holds 3. Popping B leaves 2 and keeps the
            // label; popping A leaves 1 and clears it.
            if (isPush || to?.router?.backstackSize != 1) return
            // Finds the tab by the container the change ran in.
            backLabels[tabContainers.indexOfFirst { it == container }] = null
            // The action bar is touched only when that tab is the one on screen.
            if (container == tabContainers[selectedTab]) showBackButton(null)
        }
    }

    /**
     * Back goes to the selected tab's router. A false result at the root lets the parent or
     * activity handle it.
     */
    override fun handleBack(): Boolean = tabRouter(selectedTab).handleBack()

    /**
     * A user who logs in without having agreed to the current terms is asked to agree.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogin(event: UserLoginEvent) {
        // A null or empty agreed version means the user never agreed. The dialog's callback
        // records the current app version.
        if (AppSettings.termsAgreedInVersion.isNullOrEmpty()) {
            showModal(APTermsAgreeController(resources?.getString(R.string.app_name) ?: "", {
                AppSettings.termsAgreedInVersion = BuildConfig.VERSION_NAME
            }))
        }
    }

    companion object {
        const val ALERT_TERMS_AGREE_KEY = "MainTabController.ALERT_TERMS_AGREE"
        /**
         * These indices must match the order of TAB_TITLES and createTab.
         */
        const val EXPLORE_TAB = 0
        const val AREAS_TAB = 1
        const val RECORD_TAB = 2
        const val ACCOUNT_TAB = 3
        /**
         * Sizes tabContainers and backLabels.
         */
        private const val TAB_COUNT = 4
        private val TAB_TITLES = intArrayOf(R.string.tab_explore, R.string.tab_areas, R.string.tab_record, R.string.tab_account)
    }
}
