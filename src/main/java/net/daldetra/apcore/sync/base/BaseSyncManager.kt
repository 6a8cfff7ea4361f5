/*
 * Runs sync tasks on a cached thread pool and reports their combined progress to a subclass. Tasks
 * report back through onTaskStarted, onTaskProgress and onTaskCompleted, and each of these
 * recomputes the size-weighted progress of the tasks still listed.
 */
package net.daldetra.apcore.sync.base

import net.daldetra.aputils.sync.SyncTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class BaseSyncManager {
    val tasks = mutableListOf<SyncTask>()
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private var totalProgress = 0f

    abstract fun onProgressUpdate(prevProgress: Float, progress: Float)

    @Synchronized
    open fun addTask(task: SyncTask) {
        tasks.add(task)
        executor.submit(task)
    }

    fun onTaskStarted(task: SyncTask) {
        onTaskProgress(task)
    }

    @Synchronized
    fun onTaskProgress(task: SyncTask) {
        val size = tasks.sumBy { it.size }
        // Progress is weighted by size. A size-10 task at 0.5 and a size-30 task at 1.0 give (5 +
        // 30) / 40 = 0.875. With no tasks, or a total size of zero, progress is 1.
        val progress = if (size > 0) tasks.map { it.progress * it.size }.sum() / size else 1f
        val prevProgress = totalProgress
        totalProgress = progress
        onProgressUpdate(prevProgress, progress)
    }

    @Synchronized
    fun onTaskCompleted(task: SyncTask) {
        // Once the task is removed, progress is computed over the remaining tasks only.
        tasks.remove(task)
        onTaskProgress(task)
    }
}
