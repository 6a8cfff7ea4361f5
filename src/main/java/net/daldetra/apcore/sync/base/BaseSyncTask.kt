package net.daldetra.apcore.sync.base

import io.realm.Realm
import net.daldetra.aputils.sync.SyncTask
import net.daldetra.aputils.sync.SyncTaskListener
import java.util.concurrent.CountDownLatch

abstract class BaseSyncTask(doneSignal: CountDownLatch, listener: SyncTaskListener) : SyncTask(doneSignal, listener) {

    /**
     * Commits and reopens the transaction when the listener requests a priority write, so that
     * write can run; otherwise it does nothing.
     */
    fun checkCommit(realm: Realm) {
        if (listener.priorityWriteRequested()) {
            realm.commitTransaction()
            realm.beginTransaction()
        }
    }
}
