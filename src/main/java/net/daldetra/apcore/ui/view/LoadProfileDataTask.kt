/*
 * Opens a data Realm for the current session and looks up the Trail whose id is trailId. It passes
 * the trail's profile points, wrapped as ProfilePointEntry, to the listener along with its center,
 * length, maxZ, ascent and descent. If no trail matches, the listener is not called. The Realm is
 * closed in finally, after the listener returns.
 */
package net.daldetra.apcore.ui.view

import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.AreaQueries
import net.daldetra.apcore.models.Trail

class LoadProfileDataTask(private val trailId: Int, private val listener: LoadProfileDataTaskListener) : Runnable {
    override fun run() {
        val realm = getDataRealm(AppSession.Session)
        try {
            realm.where(Trail::class.java).equalTo("id", trailId).findFirst()?.let { trail ->
                with(trail) {
                    val list = profilePoints.map { item ->
                        ProfilePointEntry(item)
                    }
                    val center = AreaQueries.getCenter(trail)
                    listener.onComplete(list, center, length, maxZ, ascent, descent)
                }
            }
        } finally {
            realm.close()
        }
    }
}
