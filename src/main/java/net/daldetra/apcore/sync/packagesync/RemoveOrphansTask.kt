/*
 * Deletes every Trail, Area, Gem, Photo and Symbol whose packages list is empty, plus Symbols
 * whose id starts with "-", inside one Realm transaction on the data Realm. execute wraps
 * removeOrphans and turns any exception into the SyncResult error. It then reports full progress,
 * counts down the shared latch and notifies the listener. removeOrphans steps progress from 0.5 to
 * 1 as each model type is handled, and calls checkCommit between passes.
 */
package net.daldetra.apcore.sync.packagesync

import java.util.concurrent.CountDownLatch
import net.daldetra.aputils.log.Logger as log
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Area
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.Photo
import net.daldetra.apcore.models.Symbol
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.sync.base.BaseSyncTask
import net.daldetra.aputils.sync.SyncResult
import net.daldetra.aputils.sync.SyncTaskListener

class RemoveOrphansTask(doneSignal: CountDownLatch, listener: SyncTaskListener) : BaseSyncTask(doneSignal, listener) {
    init {
        size = 100
    }

    override fun call(): SyncResult {
        return execute()
    }

    /**
     * Failures never reach the caller as exceptions: progress still reaches 1, the latch is
     * counted down before taskCompleted, and the error is copied onto both the task and the
     * result.
     */
    fun execute(): SyncResult {
        listener.taskStarted(this)
        log.info("Removing orphans")
        val result = SyncResult(this)
        try {
            removeOrphans()
        } catch (e: Exception) {
            result.error = e
        }
        listener.onProgressUpdate(1f, this)
        doneSignal.countDown()
        error = result.error
        listener.taskCompleted(this, result.error)
        return result
    }

    fun removeOrphans() {
        val realm = AppSession.Session.getDataRealm()
        try {
            var trailCount = 0
            realm.beginTransaction()
            // Looping over a List copy of the query results keeps the deletions from changing the
            // collection being iterated; the same pattern repeats for each model type.
            for (trail in realm.where(Trail::class.java).findAll().toList()) {
                if (trail.packages.size == 0) {
                    trail.deleteFromRealm()
                    trailCount++
                }
            }
            checkCommit(realm)
            updateProgress("Remove", 0.5f, 1f)

            var areaCount = 0
            for (area in realm.where(Area::class.java).findAll().toList()) {
                if (area.packages.size == 0) {
                    area.deleteFromRealm()
                    areaCount++
                }
            }
            checkCommit(realm)
            updateProgress("Remove", 0.6f, 1f)

            var gemCount = 0
            for (gem in realm.where(Gem::class.java).findAll().toList()) {
                if (gem.packages.size == 0) {
                    gem.deleteFromRealm()
                    gemCount++
                }
            }
            checkCommit(realm)
            updateProgress("Remove", 0.7f, 1f)

            var photoCount = 0
            for (photo in realm.where(Photo::class.java).findAll().toList()) {
                if (photo.packages.size == 0) {
                    photo.deleteFromRealm()
                    photoCount++
                }
            }
            checkCommit(realm)
            updateProgress("Remove", 0.8f, 1f)

            var symbolCount = 0
            for (symbol in realm.where(Symbol::class.java).findAll().toList()) {
                if (symbol.packages.size == 0) {
                    symbol.deleteFromRealm()
                    symbolCount++
                }
            }
            // These Symbols are removed whatever their packages hold and are not added to
            // symbolCount, so the logged count can be lower than the number actually deleted.
            realm.where(Symbol::class.java).beginsWith("id", "-").findAll().deleteAllFromRealm()


            checkCommit(realm)
            updateProgress("Remove", 0.9f, 1f)
            realm.commitTransaction()
            updateProgress("Remove", 1f, 1f)
            log.info("Remove ${trailCount} trails, ${areaCount} areas, ${gemCount} gems, ${photoCount} photos, " +
                    " ${symbolCount} symbols")
        } catch (e: Exception) {
            log.error(e, "Error removing orphaned objects")
            // Rethrown so that execute records it as the result error once the finally block has
            // run.
            throw e
        } finally {
            // A transaction is only still open here when an exception cut the work short;
            // cancelling discards whatever it holds, and the Realm is closed on both paths.
            if (realm.isInTransaction) realm.cancelTransaction()
            realm.close()
        }
    }
}
