package net.daldetra.android

import com.evernote.android.job.Job
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.apcore.sync.usersync.UserItemSyncManager
import java.util.concurrent.CountDownLatch

/**
 * The scheduled sync of every user item; the job's thread waits until the sync has finished.
 */
class UserSyncJob : Job() {
    override fun onRunJob(params: Params): Result {
        val done = CountDownLatch(1)
        var errors = emptyList<Exception>()
        UserItemSyncManager.syncUserItems(UserItem.values().toList()) {
            errors = it.toList()
            done.countDown()
        }
        done.await()
        return if (errors.isEmpty()) Result.SUCCESS else Result.FAILURE
    }

    companion object {
        fun getTag() = "UserSyncJob"
    }
}
