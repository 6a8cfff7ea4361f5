/*
 * Syncs user-owned records and deletes their local Realm copies. syncUserItems turns each UserItem
 * into a sync task, and all of those tasks share one CountDownLatch. It queues them through
 * addTask, then queues a CompletionTask built on the same latch, which hands the collected errors
 * to the caller. addTask drops a task whose item type is already queued and counts its latch down
 * in its place. clearUserItems runs its deletes as a priority write through PackageSyncManager.
 */
package net.daldetra.apcore.sync.usersync

import java.util.Collections
import java.util.concurrent.CountDownLatch
import net.daldetra.aputils.log.Logger
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.TrailCheckin
import net.daldetra.apcore.models.TrailRating
import net.daldetra.apcore.models.TrailTodo
import net.daldetra.apcore.models.GemCheckin
import net.daldetra.apcore.models.GemRating
import net.daldetra.apcore.models.GemTodo
import net.daldetra.apcore.models.SyncedUserRecord
import net.daldetra.apcore.models.SyncedUserEntry
import net.daldetra.apcore.models.PhotoRating
import net.daldetra.apcore.models.UserPhoto
import net.daldetra.apcore.sync.base.BaseSyncManager
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.aputils.sync.CompletionTask
import net.daldetra.aputils.sync.SyncTask
import net.daldetra.aputils.sync.SyncTaskListener

object UserItemSyncManager : BaseSyncManager() {

    /**
     * Deletes all the local realm copies of user items
     */
    fun clearUserItems() {
        // The delete block goes to executePriorityWrite with a second lambda that only logs an
        // error the call reports; this is separate from the catch inside the block.
        PackageSyncManager.executePriorityWrite({
            val realm = AppSession.Session.getDataRealm()
            try {
                // All eleven deletes share one transaction, committed only if every delete succeeds.
                realm.beginTransaction()
                realm.where(TrailTodo::class.java).findAll().deleteAllFromRealm()
                realm.where(GemTodo::class.java).findAll().deleteAllFromRealm()
                realm.where(TrailCheckin::class.java).findAll().deleteAllFromRealm()
                realm.where(GemCheckin::class.java).findAll().deleteAllFromRealm()
                realm.where(UserPhoto::class.java).findAll().deleteAllFromRealm()
                realm.where(Track::class.java).findAll().deleteAllFromRealm()
                realm.where(SyncedUserRecord::class.java).findAll().deleteAllFromRealm()
                realm.where(SyncedUserEntry::class.java).findAll().deleteAllFromRealm()
                realm.where(GemRating::class.java).findAll().deleteAllFromRealm()
                realm.where(PhotoRating::class.java).findAll().deleteAllFromRealm()
                realm.where(TrailRating::class.java).findAll().deleteAllFromRealm()
                realm.commitTransaction()
            } catch (ex: Exception) {
                Logger.error(ex, "Error clearing sync items")
            } finally {
                // The realm is closed on every path, so each run opens and releases its own
                // instance.
                realm.close()
            }
        }, { error: Exception? ->
            if (error != null) Logger.error(error, "Error clearing sync items")
        })
    }

    /**
     * Executes a sync of the [items]. The [callback] will be invoked when all syncs complete and
     * will contain a list of all exceptions if there were any
     */
    fun syncUserItems(items: List<UserItem>, callback: (List<Exception>) -> Unit) {
        // With no logged-in user, callback runs before this method returns and no task is queued.
        if (AppSettings.loggedInUser == null) {
            // Not logged in. Just complete immediately
            callback(emptyList())
            Logger.info("Not syncing because user not logged in")
        } else if (items.size > 0) {
            // The count equals the number of items, so three items give a count of 3. Every item's
            // task receives this latch, and addTask counts it down for a dropped duplicate.
            val recordLatch = CountDownLatch(items.size)
            // Synchronized so that taskCompleted calls from different tasks can add errors to it
            // without sharing a lock.
            val exceptions = Collections.synchronizedList(mutableListOf<Exception>())

            val recordTasks: ArrayList<UserItemSyncTask> = ArrayList(items.size)
            for (recordType in items) {
                val syncTask = recordType.createSyncTask(recordLatch, object : SyncTaskListener {
                    override fun priorityWriteRequested(): Boolean {
                        // Item tasks report a priority write as requested whenever
                        // PackageSyncManager has one queued; the completion task's listener always
                        // answers false.
                        return PackageSyncManager.priorityWriteTasks.size > 0
                    }

                    override fun taskStarted(task: SyncTask) {
                        this@UserItemSyncManager.onTaskStarted(task)
                    }

                    override fun onProgressUpdate(progress: Float, task: SyncTask) {
                        this@UserItemSyncManager.onTaskProgress(task)
                    }

                    override fun taskCompleted(task: SyncTask, error: Exception?) {
                        // Only non-null errors are kept, so callback gets an empty list when every
                        // task succeeds.
                        if (error != null) exceptions.add(error)
                        this@UserItemSyncManager.onTaskCompleted(task)
                    }
                })
                recordTasks.add(syncTask)
            }

            val callbackTask = CompletionTask(recordLatch, object : SyncTaskListener {
                override fun priorityWriteRequested(): Boolean {
                    return false
                }

                override fun taskStarted(task: SyncTask) {
                    this@UserItemSyncManager.onTaskStarted(task)
                }

                override fun onProgressUpdate(progress: Float, task: SyncTask) {
                    this@UserItemSyncManager.onTaskProgress(task)
                }

                override fun taskCompleted(task: SyncTask, error: Exception?) {
                    this@UserItemSyncManager.onTaskCompleted(task)
                    // The shared synchronized list itself is passed, not a copy.
                    callback(exceptions)
                }

            })

            // Add task and execute
            recordTasks.forEach { addTask(it) }
            // Queued after every item task.
            addTask(callbackTask)
        }
    }

    /**
     * Overall progress changes are ignored; per-task progress is forwarded through onTaskProgress
     * instead.
     */
    override fun onProgressUpdate(prevProgress: Float, progress: Float) {
    }

    /**
     * Synchronized so the duplicate check over tasks and the add that follows happen as one step
     * with respect to other addTask calls.
     */
    @Synchronized
    override fun addTask(task: SyncTask) {
        // Only UserItemSyncTask instances are checked for duplicates, so the CompletionTask goes
        // straight to super.addTask.
        if (task is UserItemSyncTask) {
            this.tasks.forEach {
                // A duplicate is any queued task with the same itemType. If two syncUserItems
                // calls both include one type while the first task is still in tasks, the second
                // task is dropped, and its latch still reaches zero.
                if (it is UserItemSyncTask && it.itemType == task.itemType) {
                    // Already added this type. Its count is released so the waiting completion
                    // task still runs.
                    task.doneSignal.countDown()
                    return
                }
            }
        }
        super.addTask(task)
    }


}
