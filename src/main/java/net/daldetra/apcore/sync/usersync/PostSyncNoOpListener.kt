/*
 * Listener that ignores all callbacks, given to each track download that starts after sync.
 */
package net.daldetra.apcore.sync.usersync

import net.daldetra.aputils.sync.SyncTask
import net.daldetra.aputils.sync.SyncTaskListener

internal class PostSyncNoOpListener : SyncTaskListener {
    override fun onProgressUpdate(progress: Float, task: SyncTask) {
        // no op
    }

    override fun taskCompleted(task: SyncTask, error: Exception?) {

    }

    override fun taskStarted(task: SyncTask) {

    }

    /**
     * Always declines priority writes.
     */
    override fun priorityWriteRequested(): Boolean {
        return false
    }
}
