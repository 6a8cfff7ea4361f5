/*
 * Inflates the profile layout and runs five live Realm queries: trail and gem to-dos, trail and
 * gem check-ins, and tracks. All of them leave out items whose status is pending delete. One
 * shared change listener rebuilds every section whenever any query changes. The name and the
 * logout button are also refreshed by EventBus login and logout events. All queries use the
 * adapter's Realm, so onDestroyView unregisters from the bus, removes the listeners and only then
 * closes that Realm.
 */
package net.daldetra.android.controller.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.trailrunproject.android.R
import io.realm.RealmChangeListener
import io.realm.RealmResults
import net.daldetra.android.APScreen
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.base.BaseController
import net.daldetra.android.controller.base.RenameTrackDialogController
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.models.GemCheckin
import net.daldetra.apcore.models.GemTodo
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.TrailCheckin
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.aputils.UserLoginEvent
import net.daldetra.aputils.UserLogoutEvent
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.api.User
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.DateFormat

/**
 * The Account tab's page of the logged-in user: to-dos, check-ins and tracks, and log out.
 */
class ProfileController : BaseController() {

    override val screen: Screen
        get() = APScreen.Profile

    override val reportScreenOnAttach: Boolean
        get() = false

    private var adapter: TodoAdapter? = null
    private val results = mutableListOf<RealmResults<Any>>()
    private var refresh: RealmChangeListener<RealmResults<Any>>? = null
    /**
     * This is reassigned in onCreateView to write into that view's widgets. The empty default
     * makes a call harmless before any view exists.
     */
    private var showUser: (User?) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_profile, container, false)
        val nameTextView = view.findViewById<TextView>(R.id.profileNameTextView)
        val checkinsTextView = view.findViewById<TextView>(R.id.checkinsTextView)
        val tracksLayout = view.findViewById<LinearLayout>(R.id.tracksLayout)
        val logoutButton = view.findViewById<Button>(R.id.logoutButton)
        // Logging out only clears the stored user. The name and button update when a logout event
        // or a Realm change arrives.
        logoutButton.setOnClickListener { AppSettings.loggedInUser = null }

        val todoAdapter = TodoAdapter(view.context)
        adapter = todoAdapter
        view.findViewById<RecyclerView>(R.id.todoRecyclerView).apply {
            layoutManager = LinearLayoutManager(view.context)
            adapter = todoAdapter
        }

        val realm = todoAdapter.realm
        // Any row whose rawStatus equals this text is left out of every query, so items marked for
        // deletion disappear from the page at once.
        val notDeleted = UserItemStatus.PendingDelete.text
        val trailTodos = realm.where(TrailTodo::class.java).notEqualTo("rawStatus", notDeleted).findAll()
        val gemTodos = realm.where(GemTodo::class.java).notEqualTo("rawStatus", notDeleted).findAll()
        val trailCheckins = realm.where(TrailCheckin::class.java).notEqualTo("rawStatus", notDeleted).findAll()
        val gemCheckins = realm.where(GemCheckin::class.java).notEqualTo("rawStatus", notDeleted).findAll()
        val tracks = realm.where(Track::class.java).notEqualTo("rawStatus", notDeleted).findAll()
        val resources = view.resources
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

        showUser = { user ->
            nameTextView.text = user?.let { "${it.firstName} ${it.lastName}" } ?: ""
            logoutButton.visibility = if (user != null) View.VISIBLE else View.GONE
        }
        // One listener serves all five queries and redraws the whole page, so a change in any
        // single query refreshes every section.
        val refresh = RealmChangeListener<RealmResults<Any>> {
            showUser(AppSettings.loggedInUser)
            // To-dos whose trail or gem link is null are left out of the list given to the
            // adapter.
            todoAdapter.setItems(resources.getString(R.string.profile_trail_todos), trailTodos.filter { it.trail != null },
                resources.getString(R.string.profile_gem_todos), gemTodos.filter { it.gem != null })
            // Each check-in becomes one line, the title and a medium-style date. Trail check-ins
            // come first, then gem check-ins, joined with newlines.
            checkinsTextView.text = (trailCheckins.map { "${it.trail?.title}, ${dateFormat.format(it.date)}" } +
                gemCheckins.map { "${it.getGem()?.title}, ${dateFormat.format(it.getDate())}" }).joinToString("\n")
            // Track rows are rebuilt from scratch on every refresh, so old rows and their
            // listeners never pile up.
            tracksLayout.removeAllViews()
            tracks.forEach { track ->
                tracksLayout.addView(TextView(view.context).apply {
                    text = "${track.title ?: ""}, ${dateFormat.format(track.date)}"
                    setOnClickListener { EventBus.getDefault().post(Events.GotoTrackEvent(track.id)) }
                    setOnLongClickListener {
                        // The rename commits a Realm transaction on the same Realm, and the tracks
                        // query's change listener then redraws the list with the new title.
                        pushController(RenameTrackDialogController(track.title ?: "", { name ->
                            realm.beginTransaction()
                            track.title = name
                            realm.commitTransaction()
                        }))
                        true
                    }
                })
            }
        }
        // Each query is cast to RealmResults<Any> so one listener type fits all five, and they are
        // kept so their listeners can be removed in onDestroyView.
        results.addAll(listOf(trailTodos, gemTodos, trailCheckins, gemCheckins, tracks).map { it as RealmResults<Any> })
        results.forEach { it.addChangeListener(refresh) }
        this.refresh = refresh
        // The listener is run once by hand to fill the page at once; it ignores its argument, so
        // any of the results will do.
        refresh.onChange(results[0])
        // Registration comes only after showUser points at this view's widgets, so bus events
        // update the current view.
        EventBus.getDefault().register(this)
        return view
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogin(e: UserLoginEvent) = showUser(e.user)

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserLogout(e: UserLogoutEvent) = showUser(null)

    override fun onDestroyView(view: View) {
        EventBus.getDefault().unregister(this)
        // The listeners are removed before the Realm is closed, because results from a closed
        // Realm can no longer be used.
        refresh?.let { listener -> results.forEach { it.removeChangeListener(listener) } }
        results.clear()
        adapter?.realm?.close()
        adapter = null
        super.onDestroyView(view)
    }
}
