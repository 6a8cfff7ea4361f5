package net.daldetra.apcore.sync.base

import io.realm.Realm
import net.daldetra.aputils.sync.SyncTask
import net.daldetra.aputils.sync.SyncTaskListener
import java.util.concurrent.CountDownLatch

abstract class BaseSyncTask(doneSignal: CountDownLatch, listener: SyncTaskListener) : SyncTask(doneSignal, listener) {

    /**
     * Changes realm only when the listener allows a commit; otherwise it does nothing.
     */
    fun checkCommit(realm: Realm) {
        if (listener.priorityWriteRequested()) {
            realm.commitTransaction()
            realm.beginTransaction()
        }
    }
}
