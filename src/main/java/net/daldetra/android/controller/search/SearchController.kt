/*
 * Builds a search box above a scrolling result list. A submitted query runs an offline area
 * search, an offline trail and gem search, and then an online search, all in one coroutine on the
 * main scope. Each batch is appended as it arrives. Online hits are filtered against what is
 * already listed, so results found offline are not repeated. Tapping a row pops this controller
 * and posts a navigation event. The scope is cancelled in onDestroy.
 */
package net.daldetra.android.controller.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.trailrunproject.android.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.daldetra.android.controller.Events
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.AreaSearchItem
import net.daldetra.apcore.models.GemSearchItem
import net.daldetra.apcore.models.Scorable
import net.daldetra.apcore.models.TrailSearchItem
import net.daldetra.apcore.models.toLatLng
import net.daldetra.aputils.analytics.Screen
import org.greenrobot.eventbus.EventBus

/**
 * The Explore tab's search: areas, trails and gems found offline in the installed areas, then
 * online; choosing one goes back to the map and shows it there.
 */
class SearchController : BaseController() {

    override val screen: Screen? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var resultsLayout: LinearLayout
    lateinit var searchEditText: EditText
        private set
    val results = mutableListOf<Any>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val context = container.context
        searchEditText = EditText(context).apply {
            hint = context.getString(R.string.search_button_label)
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            isSingleLine = true
            // Returning true consumes the editor action, whichever key triggered it.
            setOnEditorActionListener { v, _, _ -> search(v.text.toString()); true }
        }
        resultsLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(searchEditText)
            addView(ScrollView(context).apply { addView(resultsLayout) })
        }
    }

    fun search(query: String) {
        // Every search starts from an empty list, and a blank query stops here with nothing shown.
        results.clear()
        resultsLayout.removeAllViews()
        if (query.isBlank()) return
        // A new service is made for each search, and it needs an attached activity.
        val service = SearchService(scope, activity!!)
        scope.launch {
            service.searchAreasOffline(query) { show(it) }
            service.searchTrailsGemsOffline(query) { show(it) }
            // Areas are deduplicated by apId alone. Trails and gems are matched by apId and exact
            // class, so a trail and a gem sharing an id both stay.
            service.searchOnline(query, { areas -> show(areas.filter { a -> results.none { it is AreaSearchItem && it.apId == a.apId } }) },
                    { found -> show(found.filter { s -> results.none { it is Scorable && it.apId == s.apId && it.javaClass == s.javaClass } }) })
        }
    }

    private fun show(items: List<Any>) {
        items.forEach { item ->
            results += item
            resultsLayout.addView(TextView(resultsLayout.context).apply {
                // Areas show their title and short location separated by two spaces. Trails and
                // gems show their title, and anything else shows its toString.
                text = when (item) {
                    is AreaSearchItem -> "${item.displayTitle}  ${item.locationShort}"
                    is Scorable -> item.title
                    else -> item.toString()
                }
                setPadding(32, 24, 32, 24)
                setOnClickListener { choose(item) }
            })
        }
    }

    fun choose(item: Any) {
        // The controller pops itself before posting. Trails carry bounds from AreaQueries, gems
        // their LatLng, and any other item must be an AreaSearchItem so its bounds can be used.
        router.popController(this)
        EventBus.getDefault().post(when (item) {
            is TrailSearchItem -> Events.GotoTrailEvent(item.apId, AreaQueries.getBounds(item))
            is GemSearchItem -> Events.GotoGemEvent(item.apId, item.toLatLng())
            else -> Events.GotoBoundsEvent(AreaQueries.getBounds(item as AreaSearchItem))
        })
    }

    override fun onDestroy() {
        // Cancelling the scope stops any search still running once the controller is destroyed.
        scope.cancel()
        super.onDestroy()
    }
}
