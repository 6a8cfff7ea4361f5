/*
 * MainActivity hosts a Conductor router whose root, tagged ModalContainerController, wraps a
 * MainTabController. Activity results go first to the router and then to a one-shot
 * CallbackManager. Map lifecycle is relayed to whichever MapView is attached. While resumed, the
 * activity listens on the EventBus: login starts a sync of every UserItem, and logout clears the
 * items and unschedules sync. Resuming in the foreground also syncs, and pausing while logged in
 * schedules a sync.
 */
package net.daldetra.android.activity

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import com.facebook.CallbackManager
import com.trailrunproject.android.R
import net.daldetra.android.App
import net.daldetra.android.activity.base.BaseActivity
import net.daldetra.android.controller.MainTabController
import net.daldetra.android.controller.ModalContainerController
import net.daldetra.android.map.MapView
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.apcore.sync.usersync.UserItemSyncManager
import net.daldetra.aputils.UserLoginEvent
import net.daldetra.aputils.UserLogoutEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class MainActivity : BaseActivity(), MapViewActivity {
    /**
     * Kept so that onMapAttach can hand the bundle to a map that attaches after onCreate. It is
     * null on a fresh launch.
     */
    var savedInstanceState: Bundle? = null
    lateinit var router: Router
    lateinit var modalContainerController: ModalContainerController
    /**
     * Assigned from outside this class and consumed by at most one onActivityResult call.
     */
    var callbackManager: CallbackManager? = null
    var mapView: MapView? = null
    private var mainTabController: MainTabController? = null

    companion object {
        var REQUEST_CHECK_SETTINGS = 1034
            private set
        var MODAL_CONTAINER_CONTROLLER_TAG = "ModalContainerController"
            private set

        /**
         * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task and clears the
         * activities above it. The source activity is always finished afterwards.
         */
        fun launchMainActivity(sourceActivity: Activity, intent: Intent? = null) {
            val i = Intent(sourceActivity, MainActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            i.data = intent?.data
            // The terms flag is copied only when the incoming intent carries true, so a missing
            // extra and false both leave it absent.
            if (intent != null && intent.getBooleanExtra("ALERT_TERMS_AGREE_EXTRA", false)) {
                i.putExtra("ALERT_TERMS_AGREE_EXTRA", true)
            }
            sourceActivity.startActivity(i)
            sourceActivity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val container: ViewGroup = findViewById(R.id.controller_container)
        router = Conductor.attachRouter(this, container, savedInstanceState)

        // Controllers are built only when router.hasRootController() is false, so after a restore
        // mainTabController stays null.
        if (!router.hasRootController()) {
            // The terms flag is read from whichever intent started this activity.
            val mainTabController = MainTabController(intent.getBooleanExtra("ALERT_TERMS_AGREE_EXTRA", false))
            val modalContainerController = ModalContainerController(mainTabController)
            router.setRoot(RouterTransaction.with(modalContainerController).tag(MODAL_CONTAINER_CONTROLLER_TAG))

            this.mainTabController = mainTabController
        }

        // The tag lookup works both on a fresh start and after a restore. The cast throws if no
        // controller carries the tag.
        modalContainerController = router.getControllerWithTag(MODAL_CONTAINER_CONTROLLER_TAG) as ModalContainerController

        this.savedInstanceState = savedInstanceState
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The router receives every result before the callback manager does.
        router.onActivityResult(requestCode, resultCode, data)
        callbackManager?.let {
            it.onActivityResult(requestCode, resultCode, data)
            // the callback manager handles a single result, then it is dropped
            callbackManager = null
        }
    }

    override fun onMapAttach(mapView: MapView) {
        mapView.onCreate(savedInstanceState)
        this.mapView = mapView
    }

    override fun onMapCreated() {
        mapView?.onResume()
    }

    override fun onMapDetach() {
        mapView?.onPause()
    }

    override fun onMapDestroy() {
        mapView?.onDestroy()
        // Clearing the reference makes the later onResume, onPause and onLowMemory calls skip the
        // destroyed map.
        mapView = null
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onBackPressed() {
        // Default back handling, which can finish the activity, runs only when router.handleBack() returns
        // false.
        if (!router.handleBack())
            super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation reuses back handling, so the router gets the first chance to pop a
        // controller.
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        // subscribe to the event bus for login and logout events
        EventBus.getDefault().register(this)
        // user items are only synced while the app process is in the foreground
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val processInfos = am.runningAppProcesses
        // Only the first entry of runningAppProcesses is inspected. A null list leads to the log
        // branch below.
        val mainAppProcess = processInfos?.get(0)
        if (mainAppProcess != null) {
            if (mainAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // Every UserItem value is passed, so all kinds of user item are synced.
                SyncService.syncUserItems(UserItem.values().toList(), this)
            }
        } else {
            Timber.d("MainActivity.onResume failed to get running process importance to start syncUserItems")
        }
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        // leave the event bus while paused
        EventBus.getDefault().unregister(this)
        // A periodic user sync is scheduled only while someone is logged in.
        if (AppSettings.loggedInUser != null) {
            App.sharedApp.scheduleUserSync()
        }
        mapView?.onPause()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogin(e: UserLoginEvent) {
        SyncService.syncUserItems(UserItem.values().toList(), this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogout(e: UserLogoutEvent) {
        // Local user items are cleared and the scheduled sync is cancelled, undoing what login and
        // onPause set up.
        UserItemSyncManager.clearUserItems()
        App.sharedApp.unscheduleUserSync()
    }
}
