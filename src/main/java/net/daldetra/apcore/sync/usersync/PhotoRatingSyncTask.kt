/*
 * Converts a JSON sync entry into a PhotoRating marked Synced, or returns null when the entry
 * can't be used.
 */
package net.daldetra.apcore.sync.usersync

import io.realm.Realm
import net.daldetra.apcore.models.PhotoRating
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.aputils.sync.SyncTaskListener
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

internal class PhotoRatingSyncTask(
        doneSignal: CountDownLatch,
        listener: SyncTaskListener) : UserItemSyncTask(UserItem.PhotoRating, doneSignal, listener) {

    override fun constructObject(realm: Realm, item: Any): UserSyncItem? {
        if (item is JSONObject) {
            val photoId = item.optInt("id")
            val score = item.optInt("score")
            // optInt yields 0 for a missing or non-numeric key, so an entry such as {"id":5} with
            // no score gets score 0 and is dropped as null.
            if (photoId > 0 && score > 0) {
                val rating = PhotoRating()
                rating.score = score
                rating.photoId = photoId
                rating.status = UserItemStatus.Synced
                return rating
            }
        }
        return null
    }
}
