/*
 * Returns a new job matching the given tag, or null when no job is registered for it.
 */
package net.daldetra.android

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class ApJobCreator : JobCreator {
  override fun create(tag: String): Job? {
    return when (tag) {
      UserSyncJob.getTag() -> UserSyncJob()
      PackageSyncJob.getTag() -> PackageSyncJob()
      else -> null
    }
  }
}
