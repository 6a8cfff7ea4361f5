/*
 * Shows the results of a trail query in a RecyclerView, one row per Trail, using the
 * item_selected_trail layout and the shared length and elevation formatters. setData only swaps
 * the RealmResults reference and issues no notify call itself. Whenever exactly one trail is
 * listed, that row is bound expanded and its holder is remembered, so updateLocation can forward
 * the user's position to its elevation profile. Row clicks report the trail id and whether it was
 * the only trail. A realm opened when the adapter is built is used for binding and closed once the
 * adapter leaves its RecyclerView.
 */
package net.daldetra.android.controller.traillist

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.trailrunproject.android.R

import io.realm.Realm
import io.realm.RealmResults

import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.ui.view.ProfileScrubListener
import net.daldetra.apcore.utils.Numbers
import net.daldetra.aputils.MeasurementFormatter

open class SelectedTrailListAdapter(private val context: Context,
                               private val scrubListener: ProfileScrubListener,
                               val trailSelectedHandler: (trailId: Int, isOnlyTrail: Boolean) -> Unit) : RecyclerView.Adapter<SelectedTrailItemViewHolder>() {

    private var trails: RealmResults<Trail>? = null
    var trailSelectionListener: TrailListSelectionListener? = null
    private var singleViewHolder: SelectedTrailItemViewHolder? = null
    private val realm: Realm = getDataRealm(AppSession.Session)
    private val lengthFormatter: MeasurementFormatter = Numbers.lengthFormatter
    private val elevationFormatter: MeasurementFormatter = Numbers.elevationFormatter

    fun setData(data: TrailResult) {
        trails = data.trails
    }

    override fun getItemCount(): Int {
        // No data set yet counts as an empty list.
        return if (trails == null) 0 else trails!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectedTrailItemViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_selected_trail, parent, false)
        val viewHolder = SelectedTrailItemViewHolder(view, lengthFormatter, elevationFormatter, scrubListener)

        // if there's only one trail, keep this view holder so we can update its contents
        // when the user's position changes
        val singleTrail = itemCount == 1
        singleViewHolder = if (singleTrail) viewHolder else null

        return viewHolder
    }

    override fun onBindViewHolder(holder: SelectedTrailItemViewHolder, position: Int) {
        val singleTrail = itemCount == 1
        // A recycled holder that now shows the lone trail takes the location updates too.
        singleViewHolder = if (singleTrail) holder else null
        trails?.let {
            val trail = it.get(position)
            trail?.let {
                // The lone-trail flag doubles as the expanded flag: with one trail its photo and
                // profile show, with two or more every row is collapsed.
                holder.bindItem(trail, singleTrail, realm)
                // The id is copied out now so the click handler reports the trail bound here, not
                // whatever the holder shows later.
                val trailId = trail.id

                holder.view.setOnClickListener {
                    trailSelectedHandler(trailId, singleTrail)
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: SelectedTrailItemViewHolder) {
        // Runs each time a row scrolls off screen or is removed, not only when the holder is
        // discarded.
        holder.cleanup()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Closes the realm opened at construction; rows bound after this would be handed a closed
        // realm.
        realm.close()
    }

    fun updateLocation(location: Location?) {
        // Does nothing unless exactly one trail is shown; a null location is forwarded as is.
        singleViewHolder?.profileView?.setCurrentLocation(location)
    }
}
