/*
 * Uploads a single local Track, found by internalId, and swaps it for the server's copy. The
 * track's JSON is flattened into string parameters and POSTed to AppSettings.trackUploadUrl. The
 * first response entry with "added" true is turned into an object by constructObject, and in one
 * transaction that object is stored and the local track is deleted. On any error, an open
 * transaction is cancelled, the track is marked SyncError in a new transaction, and the Realm is
 * closed. The latch count-down and the listener call happen afterwards, on both paths.
 */
package net.daldetra.apcore.sync.usersync

import io.realm.RealmObject
import java.util.concurrent.CountDownLatch
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.AppSettings
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.models.Track
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.aputils.api.ApiMethod
import net.daldetra.aputils.sync.SyncResult
import net.daldetra.aputils.sync.SyncTaskListener
import net.daldetra.aputils.log.Logger
import org.json.JSONArray
import org.json.JSONObject

class UploadTrackSyncTask(val itemId: String, doneSignal: CountDownLatch, listener: SyncTaskListener): GPSTrackSyncTask(doneSignal, listener)  {
    override fun call(): SyncResult {
        return performSync()
    }

    fun performSync(): SyncResult {
        val realm = getDataRealm(AppSession.Session)
        val syncResult = SyncResult(this)

        try {
            val track = realm.where(Track::class.java).equalTo(Track::internalId.name, itemId).findFirst() ?: throw Exception("Couldn't find track with id $itemId")

            val webClient = AppSession.Session.apiClient
            val data = LinkedHashMap<String, String>()
            val postData = track.json
            val iter = postData.keys()
            // Each top-level key of the track JSON is copied as a string value. A value that
            // getString cannot return as a string throws, and the outer catch handles it.
            while (iter.hasNext()) {
                val key = iter.next()
                data[key] = postData.getString(key)
            }

            // If apiClient is null, the !! throws, and the outer catch records that like any other
            // upload failure.
            val resp = webClient!!.request(itemType.endpoint, ApiMethod.Post, params = data, overrideUrl = AppSettings.trackUploadUrl).body()

            val respString = resp?.string()
            try {
                val jsonData = JSONArray(respString)
                var found = false
                for(i in 0 until jsonData.length()) {
                    val jObj = jsonData[i] as? JSONObject
                    if(jObj?.optBoolean("added") == true) {
                        found = true
                        val obj = constructObject(realm, jObj)
                        realm.beginTransaction()
                        // Inserting the server copy and deleting the local track in the same
                        // transaction means neither change is saved without the other. The loop
                        // stops at the first added entry.
                        realm.copyToRealm(obj as RealmObject)
                        track.deleteFromRealm()
                        realm.commitTransaction()
                        break
                    }
                }
                if (!found) {
                    throw Exception("Didn't find track that was uploaded in response")
                }
            } catch (e: Exception) {
                // Any parse failure, or no "added" entry, is rethrown through parseError so
                // the outer catch records it.
                throw webClient.parseError(respString, e)
            }

        } catch (e: Exception) {
            error = e
            syncResult.error = e
            // A failure between beginTransaction and commit leaves the transaction open.
            // Cancelling it lets the finally block begin its own transaction.
            if (realm.isInTransaction) {
                realm.cancelTransaction()
            }
            Logger.error(e, "Error uploading track $itemId")
        } finally {
            if(syncResult.error != null) {
                try {
                    realm.beginTransaction()
                    // The track is looked up again here because the earlier lookup may have
                    // failed. The safe call on track tolerates its absence, and the commit still
                    // runs.
                    val track = realm.where(Track::class.java).equalTo(Track::internalId.name, itemId).findFirst()
                    track?.status = UserItemStatus.SyncError
                    realm.commitTransaction()
                } catch (e: Exception) {
                    Logger.error(e, "Error setting track status")
                }
            }
            realm.close()
        }
        // This line is reached after both success and failure, because the outer catch absorbs the
        // upload exception.
        doneSignal.countDown()
        listener.taskCompleted(this, syncResult.error)
        return syncResult
    }
}
