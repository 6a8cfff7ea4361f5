/*
 * Syncs GPS tracks: it uploads locally new tracks, builds synced tracks from server JSON, and
 * after sync fetches data for every stored track. The upload phase and the post-sync phase both
 * fan their work out to a shared thread pool. Each phase then blocks the calling thread on a
 * CountDownLatch that is handed to every task.
 */
package net.daldetra.apcore.sync.usersync

import io.realm.Realm
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.aputils.sync.SyncTaskListener
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

open class GPSTrackSyncTask(
    doneSignal: CountDownLatch,
    listener: SyncTaskListener
) : UserItemSyncTask(UserItem.GPSTrack, doneSignal, listener) {

    override fun doItemUploads(realm: Realm) {
        val localItems = this.getItems(realm, UserItemStatus.New.text)

        if (localItems.size > 0) {
            // The latch holds one count per track, and every upload task receives it, so the await
            // below returns only once the count reaches zero.
            val doneSignal = CountDownLatch(localItems.size)
            val tasks = ArrayList<UploadTrackSyncTask>()
            for (item in localItems) {
                val task = UploadTrackSyncTask(
                    (item as Track).internalId,
                    doneSignal,
                    UploadNoOpListener()
                )
                executor.submit(task)
                tasks.add(task)
            }

            doneSignal.await()

            // If any resulted in an error, dump
            for (task in tasks) {
                // Errors are checked only after all tasks are done, and the first failed task in
                // submission order is rethrown, which ends the upload phase.
                if (task.error != null) {
                    throw task.error!!
                }
            }
        }
    }

    /**
     * A JSON object becomes a track already marked Synced, and any other input yields null.
     */
    override fun constructObject(realm: Realm, item: Any): UserSyncItem? {
        if (item is JSONObject) {
            val track = Track(item)
            track.status = UserItemStatus.Synced
            return track
        }
        return null
    }

    override fun getAdditionalPostSyncData(realm: Realm) {
        val tracks = realm.where(Track::class.java).findAll()
        if (tracks.size > 0) {
            // The latch is sized to every stored track, not just the new ones, so the download
            // phase waits for all of them.
            val doneSignal = CountDownLatch(tracks.size)

            val tasks = tracks.map { track ->
                DownloadTrackDataTask(track.internalId, doneSignal, PostSyncNoOpListener())
            }

            for (task in tasks) {
                executor.submit(task)
            }

            // Wait for all tasks to complete
            doneSignal.await()
        }
    }

    companion object {
        /**
         * A single pool of five threads is created on first use and shared by every instance
         * through the companion, so at most five track uploads or downloads run at once.
         */
        val executor: ExecutorService by lazy {
            Executors.newFixedThreadPool(5)
        }
    }
}
