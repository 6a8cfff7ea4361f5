/*
 * Shows one trail or one gem, chosen by the id and flag in the arguments, and routes its buttons
 * to other screens. onAttach opens a data realm that title, bindTodo and the conditions callback
 * all read. It then binds the header holder, the HTML text sections, the photo slideshow and the
 * heart icon. onDetach closes that realm and sets it to null, so callbacks that arrive later find
 * no realm and do nothing. Toggling a to-do writes in its own realm through PackageSyncManager,
 * then syncs and rebinds the icon on the UI thread. A guest's tap is held in pendingAction and
 * replayed after a login. Screens are pushed on hostRouter.
 */
package net.daldetra.android.controller.trail

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import com.trailrunproject.android.R
import io.realm.Realm
import io.realm.RealmObject
import io.realm.kotlin.where
import java.util.concurrent.CountDownLatch
import kotlin.math.abs
import net.daldetra.android.APScreen
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.base.LoginRequiredDialogController
import net.daldetra.android.controller.gem.GemCheckinController
import net.daldetra.android.controller.gem.textSections
import net.daldetra.android.controller.home.DetailController
import net.daldetra.android.controller.home.HomeController
import net.daldetra.android.controller.home.ParentController
import net.daldetra.android.controller.photo.ApPhotoGalleryController
import net.daldetra.android.controller.profile.RatingController
import net.daldetra.android.controller.profile.TrailRatingListener
import net.daldetra.android.controller.traillist.UpdateTrailConditionsErrorHandler
import net.daldetra.android.widget.BackLabelController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.TrackRecorder
import net.daldetra.apcore.TrailConditionSyncTask
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.latestCondition
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemTodo
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.apcore.ui.view.SlideShowClickListener
import net.daldetra.apcore.ui.view.SlideShowView
import net.daldetra.apcore.utils.Numbers
import net.daldetra.aputils.HtmlListTagHandler
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.models.TextSection
import net.daldetra.aputils.sync.SyncTask
import net.daldetra.aputils.sync.SyncTaskListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The detail of one trail or gem: photos, stats, the latest condition, text sections, and the
 * to-do, rate, check-in, pin and profile actions.
 */
class TrailDetailController(args: Bundle) : BaseController(args), DetailController, BackLabelController {

    enum class PendingAction(val headStringId: Int, val bodyStringId: Int) {
        Todo(R.string.login_required_todo_head, R.string.login_required_todo_body),
        PhotoRating(R.string.login_required_photo_rating_head, R.string.login_required_photo_rating_body),
        SaveTrack(R.string.login_required_save_track_head, R.string.login_required_save_track_body)
    }

    /**
     * Bundle.getInt and getBoolean return 0 and false for a missing key, so newInstance should
     * build the arguments.
     */
    val itemId = args.getInt(ID_KEY)
    val isGem = args.getBoolean(IS_GEM_KEY)
    /**
     * Set when a guest taps the heart, and cleared by runPendingAction once a user is logged in.
     */
    var pendingAction: PendingAction? = null
    /**
     * Open only between onAttach and onDetach; while null, title is null and bindTodo shows the
     * empty heart.
     */
    private var realm: Realm? = null
    private var holder: TrailDetailItemViewHolder? = null

    override val screen: Screen?
        get() = if (isGem) APScreen.GemDetail else APScreen.TrailDetail
    /**
     * Null before attach, because title reads the realm.
     */
    override val backButtonLabel: String?
        get() = title
    override var scrollableView: View? = null
    override var parentController: ParentController? = null
    override val enabled = true
    /**
     * The setter forwards each new height, so the parent's collapsing follows the header's current
     * size.
     */
    override var collapsedHeight = 0
        set(value) {
            field = value
            parentController?.collapsedHeight = value
        }

    /**
     * Queries the realm on every read rather than caching, so it follows the stored title while
     * attached.
     */
    private val title: String?
        get() = realm?.let { if (isGem) gem(it)?.title else trail(it)?.title }

    /**
     * findFirst returns null when no row has this id, which makes onAttach stop early.
     */
    private fun trail(realm: Realm) = realm.where<Trail>().equalTo("id", itemId).findFirst()
    private fun gem(realm: Realm) = realm.where<Gem>().equalTo("id", itemId).findFirst()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_trail_detail, container, false)
        scrollableView = view.findViewById(R.id.contentScrollView)
        // Runs after every layout pass of the header; for example, top 0 and bottom 240 set
        // collapsedHeight to 240.
        view.findViewById<View>(R.id.headerLayout).addOnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
            collapsedHeight = abs(bottom - top)
        }
        view.findViewById<ImageButton>(R.id.favoriteButton).setOnClickListener { toggleTodo() }
        view.findViewById<View>(R.id.rateButton).setOnClickListener { rate() }
        view.findViewById<View>(R.id.checkinButton).setOnClickListener { checkIn() }
        view.findViewById<View>(R.id.pinButton).setOnClickListener { TrackRecorder.pinTrail(itemId) }
        // Pushes a VerticalProfileController only when the safe call yields null, as it does when
        // the parent is not a HomeController.
        view.findViewById<View>(R.id.profileButton).setOnClickListener {
            (parentController as? HomeController)?.showProfile(itemId) ?: push(VerticalProfileController(Bundle().apply { putInt(VerticalProfileController.TRAIL_ID_KEY, itemId) }))
        }
        // The pin, profile, conditions and featured views apply only to trails, so gems hide them.
        listOf(R.id.pinButton, R.id.profileButton, R.id.conditionsDetailLayout, R.id.featuredTextView).forEach {
            view.findViewById<View>(it).visibility = if (isGem) View.GONE else View.VISIBLE
        }
        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // Paired with the unregister in onDetach, so onLoggedIn is delivered only while the view
        // is attached.
        EventBus.getDefault().register(this)
        val realm = getDataRealm(AppSession.Session)
        this.realm = realm
        val itemHolder = TrailDetailItemViewHolder(view, Numbers.lengthFormatter, Numbers.elevationFormatter)
        holder = itemHolder
        val photos: List<net.daldetra.apcore.models.Photo>
        val sections: List<TextSection>
        if (isGem) {
            // A missing row returns before the sections, the slideshow and the heart are bound;
            // onDetach still closes the realm.
            val gem = gem(realm) ?: return
            itemHolder.titleTextView.text = gem.title
            // Joins only the non-empty parts; a city with an empty state shows the city alone,
            // with no comma.
            itemHolder.lengthTextView.text = listOf(gem.city, gem.state).filter { it.isNotEmpty() }.joinToString(", ")
            itemHolder.bindGem(gem, realm)
            photos = gem.photos
            sections = gem.textSections
        } else {
            val trail = trail(realm) ?: return
            itemHolder.bindItem(trail, null, realm)
            photos = trail.photos
            sections = trail.textSections
            // Only trails fetch conditions; gems have none.
            updateConditions()
        }
        bindSections(view.findViewById(R.id.textSectionsLayout), sections)
        view.findViewById<SlideShowView>(R.id.slideShowView).apply {
            clickListener = object : SlideShowClickListener {
                override fun onPhotoClick(position: Int) {
                    // The gallery gets every photo id plus the tapped index, so it opens on that
                    // photo; a null title becomes "".
                    push(ApPhotoGalleryController.newInstance(photos.map { it.id }, position, title ?: ""))
                }
            }
            setSlideShowPhotos(photos)
            startAnimation()
        }
        // Runs last, after this.realm has been set, because bindTodo reads it.
        bindTodo()
    }

    override fun onDetach(view: View) {
        EventBus.getDefault().unregister(this)
        super.onDetach(view)
        // Stops the slideshow and cleans up the holder before the realm is closed and set to null.
        // After that, the conditions callback and bindTodo find no realm and skip their work.
        view.findViewById<SlideShowView>(R.id.slideShowView).run { stopAnimation(); cleanup() }
        holder?.cleanup()
        realm?.close()
        realm = null
    }

    override fun inTransitionWithOffset(offset: Float) {}

    private fun bindSections(layout: LinearLayout, sections: List<TextSection>) {
        // Clears sections from an earlier attach so that they are not added a second time.
        layout.removeAllViews()
        val inflater = LayoutInflater.from(layout.context)
        sections.forEach { section ->
            val sectionView = inflater.inflate(R.layout.item_text_section, layout, false)
            sectionView.findViewById<TextView>(R.id.titleTextView).text = section.title
            sectionView.findViewById<TextView>(R.id.descTextView).text =
                    Html.fromHtml(section.text, null, HtmlListTagHandler(layout.context))
            layout.addView(sectionView)
        }
    }

    /**
     * Fetches the trail's conditions when they are more than a day old, then shows the latest.
     */
    fun updateConditions() {
        // Only taskCompleted does any work; the progress callbacks are left empty.
        val listener = object : SyncTaskListener {
            override fun taskStarted(task: SyncTask) {}
            override fun onProgressUpdate(progress: Float, task: SyncTask) {}
            override fun priorityWriteRequested() = false
            override fun taskCompleted(task: SyncTask, error: Exception?) {
                // The error goes to UpdateTrailConditionsErrorHandler, but the stored latest
                // condition is still shown below.
                error?.let { UpdateTrailConditionsErrorHandler(it) }
                // taskCompleted runs on the sync thread, so it hops to the UI thread, where
                // this.realm was opened. Realm objects cannot cross threads, which is why the
                // trail is queried again there.
                activity?.runOnUiThread {
                    realm?.let { realm -> trail(realm)?.let { holder?.updateCondition(it.latestCondition()) } }
                }
            }
        }
        // Each call starts a new thread, so the sync's network and write work stays off the main
        // thread.
        Thread(TrailConditionSyncTask(listOf(itemId), CountDownLatch(1), listener)::call).start()
    }

    /**
     * Finds the to-do through its linked item's id; it returns null when the item is not on the
     * list.
     */
    private fun todo(realm: Realm): UserSyncItem? =
            if (isGem) realm.where<GemTodo>().equalTo("gem.id", itemId).findFirst()
            else realm.where<TrailTodo>().equalTo("trail.id", itemId).findFirst()

    private fun bindTodo() {
        // The heart is filled when a to-do row exists and is not PendingDelete; having no realm or
        // no row counts as off.
        val onList = realm?.let { todo(it) }?.let { it.status != UserItemStatus.PendingDelete } ?: false
        view?.findViewById<ImageButton>(R.id.favoriteButton)?.setImageResource(if (onList) R.drawable.heart_selected else R.drawable.heart)
    }

    /**
     * Adds the item to the user's to-dos, or takes it off, then syncs the to-dos of its type.
     */
    fun toggleTodo() {
        if (AppSettings.loggedInUser == null) {
            pendingAction = PendingAction.Todo
            showLoginRequired(PendingAction.Todo)
            return
        }
        // The application context is taken now, because the completion may run after this
        // controller has detached.
        val context = activity?.applicationContext ?: return
        // The write opens and closes its own realm instead of using this.realm, which onDetach may
        // close at any time.
        PackageSyncManager.executePriorityWrite({
            val realm = getDataRealm(AppSession.Session)
            try {
                realm.beginTransaction()
                val todo = todo(realm)
                // No row creates one. PendingDelete goes back to New, undoing a removal. A New row
                // is deleted outright. Any other status becomes PendingDelete, so syncUserItems
                // can handle the removal.
                when {
                    todo == null -> realm.copyToRealm(if (isGem) GemTodo().apply { gem = gem(realm) }
                                                      else TrailTodo().apply { trail = trail(realm) })
                    todo.status == UserItemStatus.PendingDelete -> todo.status = UserItemStatus.New
                    todo.status == UserItemStatus.New -> (todo as RealmObject).deleteFromRealm()
                    else -> todo.status = UserItemStatus.PendingDelete
                }
                realm.commitTransaction()
            } finally {
                // Reached with an open transaction only when something above threw before the
                // commit; cancelling lets the realm close.
                if (realm.isInTransaction) realm.cancelTransaction()
                realm.close()
            }
        }, { error ->
            error?.let { timber.log.Timber.e(it, "Error saving to-do") }
            SyncService.syncUserItems(listOf(if (isGem) UserItem.GemTodo else UserItem.TrailTodo), context)
            activity?.runOnUiThread { bindTodo() }
        })
    }

    /**
     * Repeats the action that asked for a login, once the user has logged in.
     */
    fun runPendingAction() {
        // Nothing pending, or still logged out, keeps the action so that a later login can replay
        // it.
        val action = pendingAction ?: return
        if (AppSettings.loggedInUser == null) return
        // Clearing it before replaying makes only the first of the two callers act. Both the
        // dialog callback and onLoggedIn call this method.
        pendingAction = null
        if (action == PendingAction.Todo) toggleTodo()
    }

    // A login asked for by this detail brings Explore back and adds the to-do.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoggedIn(event: Events.LoggedInEvent) {
        // Checked before runPendingAction clears the field, so Explore is shown only for a login
        // that this screen asked for.
        if (pendingAction != null) EventBus.getDefault().post(Events.ShowExploreTabEvent())
        runPendingAction()
    }

    private fun showLoginRequired(action: PendingAction) {
        // The dialog's callback replays the action as well; the cleared field stops a second
        // toggle.
        val dialog = LoginRequiredDialogController(action, isGem) { runPendingAction() }
        (parentController as? HomeController)?.showDialog(dialog) ?: push(dialog)
    }

    fun rate() {
        val mode = if (isGem) RatingController.Mode.Gem else RatingController.Mode.Trail
        push(RatingController.newInstance(itemId, mode, title ?: "", object : TrailRatingListener {
            override fun saveTrailRatingCompleted() {
                // Pops whatever is on top of hostRouter, which is the rating screen that was just
                // pushed.
                hostRouter.popCurrentController()
            }
        }))
    }

    fun checkIn() {
        if (isGem) {
            push(GemCheckinController.newInstance(itemId, title ?: ""))
        } else {
            push(TrailCheckinController.newInstance(itemId, title ?: "", object : TrailCheckinListener {
                override fun saveCheckinCompleted() {
                    // Pops the trail check-in screen from the same router that pushed it.
                    hostRouter.popCurrentController()
                }
            }))
        }
    }

    /**
     * Inside a HomeController, screens go on its dialog router; otherwise they go on this
     * controller's own router.
     */
    private val hostRouter
        get() = (parentController as? HomeController)?.dialogRouter ?: router

    private fun push(controller: Controller) {
        hostRouter.pushController(RouterTransaction.with(controller))
    }

    companion object {
        const val ID_KEY = "TrailDetailController.ID"
        const val IS_GEM_KEY = "TrailDetailController.IS_GEM"

        /**
         * Writes the only two keys the constructor reads; isGem defaults to a trail.
         */
        fun newInstance(id: Int, isGem: Boolean = false) =
                TrailDetailController(Bundle().apply { putInt(ID_KEY, id); putBoolean(IS_GEM_KEY, isGem) })
    }
}
