/*
 * Runs the package sync from the job scheduler and turns its outcome into the job's result. The
 * sync callback copies the reported errors and then releases the latch. The job thread waits on
 * that latch, so errors is read only after the callback has written it. Any reported error gives
 * FAILURE.
 */
package net.daldetra.android

import com.evernote.android.job.Job
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import java.util.concurrent.CountDownLatch

/**
 * The scheduled sync of the installed packages; the job's thread waits until the sync has finished.
 */
class PackageSyncJob : Job() {
    override fun onRunJob(params: Params): Result {
        val done = CountDownLatch(1)
        var errors = emptyList<Exception>()
        PackageSyncManager.syncPackages { _, syncErrors ->
            errors = syncErrors.toList()
            done.countDown()
        }
        done.await()
        return if (errors.isEmpty()) Result.SUCCESS else Result.FAILURE
    }

    companion object {
        fun getTag() = "PackageSyncJob"
    }
}
