/*
 * Runs as a sync task that reports its start, waits on the shared latch, then reports completion
 * with no error.
 */
package net.daldetra.aputils.sync

import java.util.concurrent.CountDownLatch

class CompletionTask(
        doneSignal: CountDownLatch, listener: SyncTaskListener
) : SyncTask(doneSignal, listener) {
    override fun call(): SyncResult {
        return execute()
    }

    fun execute(): SyncResult {
        listener.taskStarted(this)
        // Blocks the calling thread until the latch's count reaches zero.
        doneSignal.await()
        listener.taskCompleted(this, null)
        return SyncResult(this)
    }
}
