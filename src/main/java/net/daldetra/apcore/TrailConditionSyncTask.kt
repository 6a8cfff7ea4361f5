/*
 * Downloads trail conditions for the given trail ids and stores them in the data Realm, then
 * always reports completion. Only trails whose needsConditionUpdate returns true are requested.
 * The results are added inside one transaction. Any exception becomes the result's error instead
 * of escaping, so the latch and listener are reached either way.
 */
package net.daldetra.apcore

import net.daldetra.apcore.models.Trail
import net.daldetra.aputils.api.fetchTrailConditions
import net.daldetra.aputils.sync.SyncResult
import net.daldetra.aputils.sync.SyncTask
import net.daldetra.aputils.sync.SyncTaskListener
import java.util.Date
import java.util.concurrent.CountDownLatch

class TrailConditionSyncTask(val ids: List<Int>, doneSignal: CountDownLatch, listener: SyncTaskListener) : SyncTask(doneSignal, listener) {

    override fun call(): SyncResult {
        return runSync()
    }

    fun runSync(): SyncResult {
        val result = SyncResult(this)

        try {

            // An empty id list skips the Realm and the network, and the task completes with no
            // error.
            if (ids.isNotEmpty()) {
                getDataRealm(AppSession.Session).use { realm ->

                    val trailsThatNeedConditions = ArrayList<Int>()
                    val query = realm.where(Trail::class.java)
                    val trails = query.`in`("id", ids.toTypedArray()).findAll()
                    for (trail in trails) {
                        if (trail.needsConditionUpdate()) {
                            trailsThatNeedConditions.add(trail.id)
                        }
                    }

                    // A null apiClient throws here, and the outer catch records it as the result's
                    // error.
                    val apiClient = AppSession.Session.apiClient!!
                    val conditions = apiClient.fetchTrailConditions(trailsThatNeedConditions)

                    try {
                        realm.beginTransaction()

                        for (condition in conditions) {

                            val trail = realm.where(Trail::class.java).equalTo("id", condition.trailId).findFirst()

                            // Conditions for ids not found in the realm are skipped.
                            if (trail != null) {
                                trail.conditions.add(condition)
                                // Each stored condition stamps its trail with the current time.
                                trail.lastConditionUpdate = Date()
                            }
                        }

                        realm.commitTransaction()
                    } catch (ex: Exception) {
                        throw ex
                    } finally {
                        // Reached only when the commit did not happen. The partial changes are
                        // rolled back before the exception goes on to the outer catch.
                        if (realm.isInTransaction) {
                            realm.cancelTransaction()
                        }
                    }
                }
            }

        } catch (ex: Exception) {
            result.error = ex
        }

        // Copies the outcome onto the task itself, where it is visible after the latch is
        // released.
        error = result.error

        // Counting down after every outcome keeps a waiting coordinator from blocking forever.
        doneSignal.countDown()

        listener.taskCompleted(this, result.error)

        return result
    }
}
