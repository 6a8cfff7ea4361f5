/*
 * Lists the trails inside a square box around a search location, lets the user pick any number of
 * them, and pushes a TrailSelectionController with the picked ids. onCreateView builds the views
 * and the adapter, and onAttach then starts an async Realm query whose results go to a
 * TrailsNearSubscriber built with the location and this controller. Selection is tracked in two
 * places: the adapter's chosenIds set drives how rows look, and the controller's selectedTrailIds
 * list drives the Next button and the ids passed on. onDetach disposes the subscription, and the
 * next attach runs a new query.
 */
package net.daldetra.android.controller.trail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.trailrunproject.android.R
import io.reactivex.disposables.Disposable
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Realm
import net.daldetra.android.APScreen
import net.daldetra.android.controller.base.BaseController
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Trail
import net.daldetra.aputils.analytics.Screen
import net.daldetra.aputils.utils.Location

/**
 * Shows a list of trails near a search location for the user to select.
 */
class TrailsNearController() : BaseController() {

    /**
     * When the controller is made through the empty constructor, searchLocation stays null and
     * onAttach runs no query.
     */
    constructor(searchLocation: Location): this(){
        this.searchLocation = searchLocation
    }

    lateinit var trailsNearBlurbTextView: TextView

    lateinit var trailsRecyclerView: RecyclerView

    lateinit var nextButton: Button

    private var dataRealm: Realm? = null
    lateinit var trailsNearAdapter: TrailsNearAdapter

    private var trailsNearbyDisposable: Disposable? = null
    /**
     * Ids in the order they were picked. Adds and removes come only from adapter callbacks, and
     * each one follows a row toggle, so a trail id is added once per selection.
     */
    private val selectedTrailIds = mutableListOf<Int>()

    private var searchLocation: Location? = null

    override val screen: Screen?
        get() = APScreen.TrailsNear

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val view = inflater.inflate(R.layout.controller_trails_near, container, false)
        trailsNearBlurbTextView = view.findViewById(R.id.trailsNearBlurbTextView)
        trailsRecyclerView = view.findViewById(R.id.trailsRecyclerView)
        nextButton = view.findViewById(R.id.nextButton)

        val activity = this.activity
        // The blurb, adapter and layout manager are set only when an activity is present. The
        // adapter is assigned nowhere else.
        if (activity != null) {
            // Falls back to "hike" when the session has no sport.
            val sportName = AppSession.Session.sport?.name ?: "hike"
            trailsNearBlurbTextView.text = activity.getString(R.string.trails_near_blurb, sportName)

            // Receives the trail id and whether its row is now selected after the click.
            trailsNearAdapter = TrailsNearAdapter(activity){ trailId, selected ->
                if (selected) {
                    selectedTrailIds.add(trailId)
                    if (!nextButton.isEnabled) {
                        nextButton.isEnabled = true
                    }
                } else {
                    selectedTrailIds.remove(trailId)
                    if (selectedTrailIds.isEmpty()) {
                        nextButton.isEnabled = false
                    }
                }

                // Recomputes the button state from the list, so it ends enabled exactly when at
                // least one id is held, whichever branch ran.
                nextButton.isEnabled = selectedTrailIds.isNotEmpty()
            }
            trailsRecyclerView.adapter = trailsNearAdapter
            trailsRecyclerView.layoutManager = LinearLayoutManager(activity)
        }

        // Runs after the adapter is set up, so the button starts disabled in both paths, with or
        // without an activity.
        nextButton.isEnabled = false
        nextButton.setOnClickListener{
            // toList passes a copy, so later picks on this screen don't change the list the next
            // controller received.
            val nextController = TrailSelectionController.create(selectedTrailIds.toList())
            router.pushController(RouterTransaction.with(nextController)
                    .pushChangeHandler(HorizontalChangeHandler())
                    .popChangeHandler(HorizontalChangeHandler()))
        }

        return view
    }

    override fun onAttach(view: View) {
        super.onAttach(view)

        val location = searchLocation
        if (location != null) {
            val realm = AppSession.Session.getDataRealm()
            // findAllAsync loads the results off the calling thread. asFlowable emits them once
            // loaded and again whenever they change, until the subscription is disposed.
            trailsNearbyDisposable = trailsNearby(realm, location)
                    ?.findAllAsync()
                    ?.asFlowable()
                    ?.subscribe(TrailsNearSubscriber(location, this))

            dataRealm = realm
        }
    }

    override fun onDetach(view: View) {
        // Disposing stops results from reaching the subscriber while the view is detached.
        trailsNearbyDisposable?.dispose()

        super.onDetach(view)
    }

    class TrailsNearAdapter(val context: Context, val choiceHandler: (id: Int, chosen: Boolean) -> Unit) :
            RecyclerView.Adapter<TrailNearViewHolder>() {

        /**
         * Null until the first setTrailsNearData call. getItemCount reports 0 while it is null or
         * no longer valid, for example after its Realm is closed.
         */
        private var data: RealmResults<Trail>? = null
        // The chosen trails, so a recycled row shows the selection of the trail it is bound to.
        private val chosenIds = mutableSetOf<Int>()

        val inflater: LayoutInflater = LayoutInflater.from(context)
        val selectedTextColor = ContextCompat.getColor(context, R.color.ap_very_light_gray_backgrounds_and_text)
        val unselectedTextColor = ContextCompat.getColor(context, R.color.ap_dark_gray_text)

        fun setTrailsNearData(results: RealmResults<Trail>?) {
            data = results
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            val results = data
            if (results != null && results.isValid) {
                return results.size
            }
            return 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrailNearViewHolder {
            val view = inflater.inflate(R.layout.trail_near_item, parent, false)
            return TrailNearViewHolder(view, selectedTextColor, unselectedTextColor)
        }

        override fun onBindViewHolder(holder: TrailNearViewHolder, position: Int) {
            val trail = data?.get(position) ?: return
            // Rows are recycled, so the view may still show another trail's state. If a row
            // showing the selected icon is bound to a trail not in chosenIds, visible is true and
            // membership is false, so one toggle hides the icon.
            if ((holder.selectedImageView.visibility == View.VISIBLE) != (trail.id in chosenIds)) {
                holder.toggleSelection()
            }
            // Shows "(unnamed)" for a trail with a null title.
            holder.bindTrail(trail.title ?: "(unnamed)") {
                val chosen = holder.toggleSelection()
                // Updates chosenIds before telling the controller, so a row rebound later keeps
                // the state the user just set.
                if (chosen) chosenIds.add(trail.id) else chosenIds.remove(trail.id)
                choiceHandler(trail.id, chosen)
            }
        }
    }

    class TrailNearViewHolder(val view: View, val selectedTextColor: Int, val unselectedTextColor: Int) :
            RecyclerView.ViewHolder(view) {

        val titleTextView: TextView = view.findViewById(R.id.titleTextView)
        val selectedImageView: ImageView = view.findViewById(R.id.selectedImageView)

        init {
            // Rows start unselected, so the visibility check in onBindViewHolder and in
            // toggleSelection reads a known state on the first bind.
            selectedImageView.visibility = View.GONE
        }

        fun bindTrail(title: String, clickHandler: (view: View) -> Unit) {
            titleTextView.text = title
            view.setOnClickListener(clickHandler)
        }

        /**
         * Flips the row between selected and unselected and returns whether it is now selected.
         */
        fun toggleSelection(): Boolean {
            if (selectedImageView.visibility == View.VISIBLE) {
                selectedImageView.visibility = View.GONE
                view.setBackgroundResource(R.drawable.list_item_separator_bg)
                titleTextView.setTextColor(unselectedTextColor)
                return false
            }
            selectedImageView.visibility = View.VISIBLE
            view.setBackgroundResource(R.drawable.list_item_selected_separator_bg)
            titleTextView.setTextColor(selectedTextColor)
            return true
        }
    }

    companion object {
        /**
         * Strict bounds on x and y give a square, not a circle. For a location with x = 10000 and
         * y = 500, trails match when 6000 < x < 14000 and -3500 < y < 4500. Trails lying exactly
         * on an edge are left out.
         */
        fun trailsNearby(realm: Realm, searchLocation: Location): RealmQuery<Trail>? =
            realm.where(Trail::class.java).greaterThan("x", searchLocation.x - 4000).lessThan("x", searchLocation.x + 4000)
                    .greaterThan("y", searchLocation.y - 4000).lessThan("y", searchLocation.y +4000)

    }

}
