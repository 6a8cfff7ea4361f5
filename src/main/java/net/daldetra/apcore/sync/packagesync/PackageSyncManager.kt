/*
 * Caches the package list when the settings allow it, then syncs the packages in the package realm
 * that are installed or need installing or updating. For each such package it queues a
 * PackageSyncTask, followed by a CompletionTask. All of these share one latch, and the
 * CompletionTask reports the results and may queue orphan removal. Every listener forwards
 * progress, start and completion to the base manager hooks. Listeners also report a priority write
 * as requested while priorityWriteTasks is non-empty, which is how pending executePriorityWrite
 * calls reach running tasks. syncPackages does all its work inside the cachePackages callback, so
 * caching always comes first.
 */
package net.daldetra.apcore.sync.packagesync

import net.daldetra.aputils.log.Logger
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getPackageRealm
import net.daldetra.apcore.models.Package
import net.daldetra.apcore.sync.base.BaseSyncManager
import net.daldetra.aputils.models.PackageStatusUtils
import net.daldetra.aputils.models.needsInstall
import net.daldetra.aputils.packagesync.PackageCacheCalculator
import net.daldetra.aputils.sync.CompletionTask
import net.daldetra.aputils.sync.SyncProgressEvent
import net.daldetra.aputils.sync.SyncTask
import net.daldetra.aputils.sync.SyncTaskListener
import org.greenrobot.eventbus.EventBus
import java.util.Collections
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PackageSyncManager : BaseSyncManager() {
    /**
     * Synchronized because PriorityWriteTask completions remove entries on the executor thread
     * while task listeners read the size from other threads.
     */
    val priorityWriteTasks: MutableList<PriorityWriteTask> = Collections.synchronizedList(mutableListOf())
    /**
     * Null means packages are always cached; init sets it to AppSettings.
     */
    private var cacheCalculator: PackageCacheCalculator? = null
    /**
     * Single thread, so priority writes run one at a time in submission order.
     */
    private val priorityExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // runs the write on a dedicated single-thread executor; while it is pending,
    // sync task listeners report a priority write as requested
    @Synchronized
    fun executePriorityWrite(write: () -> Unit, completion: (java.lang.Exception?) -> Unit) {
        // The task is removed from the list before the caller's completion runs, so listeners stop
        // reporting a pending write once none remain.
        val task = PriorityWriteTask(write) { priorityTask, error ->
            priorityWriteTasks.remove(priorityTask)
            completion(error)
        }

        // Added before submit so the request is already visible when the write starts and later
        // removes itself.
        priorityWriteTasks.add(task)
        priorityExecutor.submit(task)
    }

    init {
        cacheCalculator = AppSettings
    }

    override fun onProgressUpdate(prevProgress: Float, progress: Float) {
        // Only the new progress is posted; prevProgress is unused.
        EventBus.getDefault().post(SyncProgressEvent(progress))
    }

    fun cachePackages(callback: (Exception?) -> Unit) {
        val cache = cacheCalculator

        // without a calculator, packages are always cached
        if (cache?.shouldCachePackages() ?: true) {
            Logger.log("Caching packages, last cache date = ${AppSettings.lastPackageCacheDate}")
            val task = PackageCacheTask(CountDownLatch(1), object: SyncTaskListener {
                override fun onProgressUpdate(progress: Float, task: SyncTask) {
                    onTaskProgress(task)
                }

                override fun taskStarted(task: SyncTask) {
                    onTaskStarted(task)
                }

                override fun taskCompleted(task: SyncTask, error: Exception?) {
                    if (error == null) {
                        // Only a successful cache moves lastPackageCacheDate; after an error the
                        // previous date stays.
                        AppSettings.lastPackageCacheDate = Date()
                    }
                    onTaskCompleted(task)
                    callback(error)
                }

                override fun priorityWriteRequested(): Boolean {
                    return priorityWriteTasks.size > 0
                }
            })
            PackageSyncManager.addTask(task)
        } else {
            Logger.log("Not caching packages, last cache date = ${AppSettings.lastPackageCacheDate}")
            // When caching is skipped, the callback runs at once on the calling thread.
            callback(null)
        }
    }

    fun syncPackages(callback: (Int, List<Exception>) -> Unit) {
        // The cache error is not checked, so the sync proceeds even if caching failed.
        cachePackages {
            val realm = getPackageRealm(AppSession.Session)
            val recordsToUpdate = mutableListOf<Package>()
            var containsDownloadedOrInstalled = false

            realm.where(Package::class.java).findAll().forEach {
                // For example, a package that only needs install is synced but leaves
                // containsDownloadedOrInstalled false; an installed or update-due package sets it
                // to true.
                if (PackageStatusUtils.isInstalled(it) || it.needsInstall || it.getNeedsUpdate()) {
                    recordsToUpdate.add(it)
                    containsDownloadedOrInstalled = containsDownloadedOrInstalled || (PackageStatusUtils.isInstalled(it) || it.getNeedsUpdate())
                }
            }

            val numberToUpdate = recordsToUpdate.size

            val errors = Collections.synchronizedList(mutableListOf<Exception>())
            if (numberToUpdate > 0) {
                // One count per package task, shared with the CompletionTask that waits on it.
                val latch = CountDownLatch(recordsToUpdate.size)
                val taskList = recordsToUpdate.map {
                    // Tasks take only the package id, so they do not hold Package objects from
                    // this realm, which is closed at the end of this block.
                    PackageSyncTask(it.getId(), latch, object : SyncTaskListener {
                        override fun onProgressUpdate(progress: Float, task: SyncTask) {
                            onTaskProgress(task)
                        }

                        override fun taskStarted(task: SyncTask) {
                            onTaskStarted(task)
                        }

                        override fun taskCompleted(task: SyncTask, error: Exception?) {
                            if (error != null) {
                                errors.add(error)
                            }
                            onTaskCompleted(task)
                        }

                        override fun priorityWriteRequested(): Boolean {
                            return priorityWriteTasks.size > 0
                        }
                    })
                }

                // monitor the latch, call the completion block when all tasks are complete
                val completionTask = CompletionTask(latch, object: SyncTaskListener {
                    override fun onProgressUpdate(progress: Float, task: SyncTask) {
                        onTaskProgress(task)
                    }

                    override fun taskStarted(task: SyncTask) {
                        onTaskStarted(task)
                    }

                    override fun taskCompleted(task: SyncTask, error: Exception?) {
                        onTaskCompleted(task)

                        // orphan removal only runs when a downloaded or update-due package was synced
                        if (containsDownloadedOrInstalled) {
                            addRemoveOrphanTask()
                        }

                        // The count is every queued package, whether or not it failed; errors come
                        // from each task's own error property.
                        callback(numberToUpdate, taskList.mapNotNull { it.error })
                        EventBus.getDefault().post(PackageSyncCompleteEvent())
                    }

                    override fun priorityWriteRequested(): Boolean {
                        // The completion task never yields to priority writes.
                        return false
                    }
                })

                // Package tasks are queued before the completion task that waits for them.
                taskList.forEach {
                    PackageSyncManager.addTask(it)
                }

                PackageSyncManager.addTask(completionTask)

                realm.close()
            } else {
                realm.close()
                // With nothing to sync, the callback gets zero and an empty list; no orphan
                // removal is queued and no PackageSyncCompleteEvent is posted.
                callback(0, errors)
            }
        }
    }

    @Synchronized
    fun getSyncTask(id: Int): PackageSyncTask? {
        // Scans the base manager's tasks and returns the first PackageSyncTask with this id, or
        // null if none matches.
        tasks.forEach { task ->
            if (task is PackageSyncTask) {
                if (task.id == id) {
                    return task
                }
            }
        }

        return null
    }

    // queues a RemoveOrphansTask
    private fun addRemoveOrphanTask() {
        // A latch of one, separate from the package sync latch.
        val task = RemoveOrphansTask(CountDownLatch(1), object: SyncTaskListener {
            override fun onProgressUpdate(progress: Float, task: SyncTask) {
                onTaskProgress(task)
            }

            override fun taskStarted(task: SyncTask) {
                onTaskStarted(task)
            }

            override fun taskCompleted(task: SyncTask, error: Exception?) {
                onTaskCompleted(task)
            }

            override fun priorityWriteRequested(): Boolean {
                return priorityWriteTasks.size > 0
            }
        })

        addTask(task)
    }
}
