/*
 * A Consumer that passes each RealmResults of trails it receives to the controller's
 * trailsNearAdapter, replacing the list the adapter shows.
 */
package net.daldetra.android.controller.trail

import io.reactivex.functions.Consumer
import io.realm.RealmResults
import net.daldetra.apcore.models.Trail
import net.daldetra.aputils.utils.Location

/**
 * Hands each loaded result of trails near location to the controller's list.
 */
class TrailsNearSubscriber(val location: Location, val controller: TrailsNearController) : Consumer<RealmResults<Trail>> {
    override fun accept(results: RealmResults<Trail>) {
        controller.trailsNearAdapter.setTrailsNearData(results)
    }
}
