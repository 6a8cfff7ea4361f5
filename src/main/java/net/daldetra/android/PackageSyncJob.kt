package net.daldetra.android

import com.evernote.android.job.Job
import net.daldetra.apcore.sync.SyncService

class PackageSyncJob : Job() {
  override fun onRunJob(params: Params): Result {
    SyncService.syncPackages(context)
    return Result.SUCCESS
  }

  companion object {
    fun getTag() = "PackageSyncJob"
  }
}
