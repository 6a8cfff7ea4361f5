/*
 * Callback that SyncTask.updateProgress invokes with each new cumulative progress value.
 */
package net.daldetra.aputils.sync

interface ProgressListener {
    fun onProgressUpdate(progress: Float)
}
