/*
 * Listener that discards every callback from the per-track upload tasks, whose failures are read
 * from each task's error field instead.
 */
package net.daldetra.apcore.sync.usersync

import net.daldetra.aputils.sync.SyncTask
import net.daldetra.aputils.sync.SyncTaskListener

internal class UploadNoOpListener : SyncTaskListener {
    override fun onProgressUpdate(progress: Float, task: SyncTask) {
        // no op
    }
    /**
     * Never requests a priority write.
     */
    override fun priorityWriteRequested(): Boolean {
        return false
    }

    override fun taskStarted(task: SyncTask) {

    }

    override fun taskCompleted(task: SyncTask, error: Exception?) {

    }
}
