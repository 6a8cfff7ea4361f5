/*
 * Turns server rating records into local GemRating objects marked Synced, overriding only
 * constructObject.
 */
package net.daldetra.apcore.sync.usersync

import io.realm.Realm
import net.daldetra.apcore.models.GemRating
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.aputils.sync.SyncTaskListener
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

class GemRatingSyncTask(
    doneSignal: CountDownLatch,
    listener: SyncTaskListener
) : UserItemSyncTask(UserItem.GemRating, doneSignal, listener) {

    override fun constructObject(realm: Realm, item: Any): UserSyncItem? {
        if (item is JSONObject) {
            val gemId = item.optInt("id")
            val score = item.optInt("score")

            // optInt yields 0 for a missing or non-numeric field, so a record without a positive
            // id and a positive score is dropped by returning null.
            if (gemId > 0 && score > 0) {
                val rating = GemRating()
                rating.score = score
                rating.gemId = gemId
                rating.status = UserItemStatus.Synced

                return rating
            }
        }
        return null
    }
}
