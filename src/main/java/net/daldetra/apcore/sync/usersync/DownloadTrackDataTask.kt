/*
 * Fetches the bytes at a Track's uri over HTTP and stores them as that track's pointsData, finding
 * the track by internalId. Any failure is logged and recorded on both the task and the result. It
 * also sets the track's status to SyncError in a separate transaction. A missing track or a null
 * uri finishes with no error and no change. The latch is counted down and the listener is notified
 * only after the Realm is closed.
 */
package net.daldetra.apcore.sync.usersync

import java.util.concurrent.CountDownLatch
import net.daldetra.aputils.log.Logger as log
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.aputils.sync.SyncResult
import net.daldetra.aputils.sync.SyncTaskListener
import okhttp3.Request

class DownloadTrackDataTask(val itemId: String, doneSignal: CountDownLatch, listener: SyncTaskListener) : GPSTrackSyncTask(doneSignal, listener) {
    override fun call(): SyncResult {
        return performSync()
    }

    fun performSync(): SyncResult {
        val realm = AppSession.Session.getDataRealm()
        val result = SyncResult(this)
        try {
            val track = realm.where(Track::class.java).equalTo("internalId", itemId).findFirst()
            if (track != null) {
                val uri = track.uri
                if (uri != null) {
                    val request = Request.Builder().url(uri).build()
                    // A missing apiClient or client throws here, before any request is sent, and
                    // is handled the same way as a failed download.
                    val call = AppSession.Session.apiClient?.client?.newCall(request) ?: throw Exception("AppConfig not initialized")
                    val response = call.execute()
                    if (response.isSuccessful) {
                        realm.beginTransaction()
                        // A null response body stores null in pointsData.
                        track.pointsData = response.body()?.bytes()
                        realm.commitTransaction()
                    } else
                        throw Exception("Error downloading data ${response.code()}").also { response.close() }
                }
            }
        } catch (e: Exception) {
            error = e
            result.error = e
            if (realm.isInTransaction) realm.cancelTransaction()
            log.error(e, "Error downloading track $itemId")
        } finally {
            // This runs in its own transaction after any failed one has been cancelled; an error
            // here is only logged, so the original error stays in the result.
            if (result.error != null) {
                try {
                    realm.beginTransaction()
                    val track = realm.where(Track::class.java).equalTo("internalId", itemId).findFirst()
                    if (track != null) {
                        track.status = UserItemStatus.SyncError
                    }
                    realm.commitTransaction()
                } catch (e: Exception) {
                    log.error(e, "Error setting track status")
                }
            }
            realm.close()
        }

        doneSignal.countDown()
        listener.taskCompleted(this, result.error)
        return result
    }
}
