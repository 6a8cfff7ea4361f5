/*
 * Asks SyncService to sync every UserItem value with the job's context. It returns SUCCESS as soon
 * as that call returns, whatever the sync's outcome.
 */
package net.daldetra.android

import com.evernote.android.job.Job
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.usersync.UserItem

class UserSyncJob : Job() {
  override fun onRunJob(params: Params): Result {
    SyncService.syncUserItems(UserItem.values().toList(), context)
    return Result.SUCCESS
  }

  companion object {
    fun getTag() = "UserSyncJob"
  }
}
