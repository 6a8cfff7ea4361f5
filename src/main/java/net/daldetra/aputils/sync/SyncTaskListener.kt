/*
 * Callbacks for a sync task's start, its fractional progress and its completion with an optional
 * error.
 */
package net.daldetra.aputils.sync

interface SyncTaskListener {
    fun taskStarted(task: SyncTask)

    fun onProgressUpdate(progress: Float, task: SyncTask)

    fun taskCompleted(task: SyncTask, error: Exception?)

    fun priorityWriteRequested(): Boolean
}
