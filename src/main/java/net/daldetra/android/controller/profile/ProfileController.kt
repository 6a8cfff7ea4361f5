package net.daldetra.android.controller.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.trailrunproject.android.R
import io.realm.RealmChangeListener
import io.realm.RealmResults
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.models.GemCheckin
import net.daldetra.apcore.models.GemTodo
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.TrailCheckin
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.aputils.analytics.Screen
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_profile, container, false)
        val nameTextView = view.findViewById<TextView>(R.id.profileNameTextView)
        val checkinsTextView = view.findViewById<TextView>(R.id.checkinsTextView)
        val tracksTextView = view.findViewById<TextView>(R.id.tracksTextView)
        val logoutButton = view.findViewById<Button>(R.id.logoutButton)
        logoutButton.setOnClickListener { AppSettings.loggedInUser = null }

        val todoAdapter = TodoAdapter(view.context)
        adapter = todoAdapter
        view.findViewById<RecyclerView>(R.id.todoRecyclerView).apply {
            layoutManager = LinearLayoutManager(view.context)
            adapter = todoAdapter
        }

        val realm = todoAdapter.realm
        val notDeleted = UserItemStatus.PendingDelete.text
        val trailTodos = realm.where(TrailTodo::class.java).notEqualTo("rawStatus", notDeleted).findAll()
        val gemTodos = realm.where(GemTodo::class.java).notEqualTo("rawStatus", notDeleted).findAll()
        val trailCheckins = realm.where(TrailCheckin::class.java).notEqualTo("rawStatus", notDeleted).findAll()
        val gemCheckins = realm.where(GemCheckin::class.java).notEqualTo("rawStatus", notDeleted).findAll()
        val tracks = realm.where(Track::class.java).notEqualTo("rawStatus", notDeleted).findAll()
        val resources = view.resources
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)

        val refresh = RealmChangeListener<RealmResults<Any>> {
            val user = AppSettings.loggedInUser
            nameTextView.text = user?.let { "${it.firstName} ${it.lastName}" } ?: ""
            logoutButton.visibility = if (user != null) View.VISIBLE else View.GONE
            todoAdapter.setItems(resources.getString(R.string.profile_trail_todos), trailTodos.filter { it.trail != null },
                resources.getString(R.string.profile_gem_todos), gemTodos.filter { it.gem != null })
            checkinsTextView.text = (trailCheckins.map { "${it.trail?.title}, ${dateFormat.format(it.date)}" } +
                gemCheckins.map { "${it.getGem()?.title}, ${dateFormat.format(it.getDate())}" }).joinToString("\n")
            tracksTextView.text = tracks.joinToString("\n") { "${it.title ?: ""}, ${dateFormat.format(it.date)}" }
        }
        results.addAll(listOf(trailTodos, gemTodos, trailCheckins, gemCheckins, tracks).map { it as RealmResults<Any> })
        results.forEach { it.addChangeListener(refresh) }
        this.refresh = refresh
        refresh.onChange(results[0])
        return view
    }

    override fun onDestroyView(view: View) {
        refresh?.let { listener -> results.forEach { it.removeChangeListener(listener) } }
        results.clear()
        adapter?.realm?.close()
        adapter = null
        super.onDestroyView(view)
    }
}
