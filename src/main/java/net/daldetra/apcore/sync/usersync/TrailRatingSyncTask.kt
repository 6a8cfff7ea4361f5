/*
 * Converts JSON sync entries into TrailRating records marked Synced, where a rating may carry a
 * score, a difficulty, or both.
 */
package net.daldetra.apcore.sync.usersync

import io.realm.Realm
import net.daldetra.apcore.models.TrailDifficulty
import net.daldetra.apcore.models.TrailRating
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.aputils.sync.SyncTaskListener
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

internal class TrailRatingSyncTask(
        doneSignal: CountDownLatch,
        listener: SyncTaskListener) : UserItemSyncTask(UserItem.TrailRating, doneSignal, listener) {
    override fun constructObject(realm: Realm, item: Any): UserSyncItem? {
        if (item is JSONObject) {
            val trailId = item.optInt("id")
            val ratingInt = item.optInt("score")
            val rawDifficulty = item.optString("difficulty")
            var difficulty: TrailDifficulty? = null
            try {
                // An absent or unrecognised difficulty name makes valueOf throw; the catch leaves
                // difficulty null instead of failing the entry.
                difficulty = TrailDifficulty.valueOf(rawDifficulty)
            } catch (e: Exception) {
            }
            // The entry is kept when the id is positive and at least one value is usable. For
            // example, {"id":7,"score":3} keeps score 3 with no difficulty, while {"id":7} has
            // neither and gives null.
            if (trailId > 0 && (ratingInt > 0 || difficulty != null)) {
                val rating = TrailRating()
                rating.trailId = trailId
                if (ratingInt > 0) {
                    rating.score = ratingInt
                }
                if (difficulty != null) {
                    rating.difficulty = difficulty
                }
                rating.status = UserItemStatus.Synced
                return rating
            }
        }
        return null
    }
}
