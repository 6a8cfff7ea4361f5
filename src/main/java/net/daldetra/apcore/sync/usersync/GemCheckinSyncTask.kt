/*
 * Syncs gem check-ins, whose server records refer to gems by id. Before items are built, the
 * pre-sync pass collects the ids of referenced gems that are missing from the local Realm and
 * hands them to cacheGems. constructObject then looks up each gem locally and throws if it is
 * still absent.
 */
package net.daldetra.apcore.sync.usersync

import io.realm.Realm
import net.daldetra.apcore.models.Gem
import net.daldetra.apcore.models.GemCheckin
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.aputils.sync.SyncTaskListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.CountDownLatch

class GemCheckinSyncTask(
    doneSignal: CountDownLatch,
    listener: SyncTaskListener
) : UserItemSyncTask(UserItem.GemCheckin, doneSignal, listener) {

    override fun getAdditionalPreSyncData(realm: Realm, response: JSONArray) {
        // Cache all associated gems so we have them on hand

        val gemIdsToLookup = mutableListOf<Int>()
        // Walks every entry of the response and skips any entry that isn't a JSON object.
        for (i in 0..response.length()-1) {
            val itemData = response.get(i)
            if (itemData is JSONObject) {
                val gemId = itemData.optInt("gemId")
                // optInt gives 0 when gemId is missing or not a number, so such entries are never
                // looked up.
                if (gemId > 0) {
                    // See if we have the associated gem locally, if not, we need to
                    // go grab it
                    val foundResult = realm.where(Gem::class.java).equalTo("id", gemId).findFirst()
                    if (foundResult == null) {
                        gemIdsToLookup.add(gemId)
                    }
                }
            }
        }

        cacheGems(realm, gemIdsToLookup)
    }

    override fun constructObject(realm: Realm, item: Any): UserSyncItem? {
        if (item is JSONObject) {
            // Unlike the pre-sync pass, getInt here throws when gemId is missing.
            val gemId = item.getInt("gemId")
            val gem = realm.where(Gem::class.java).equalTo("id", gemId).findFirst()

            // A missing gem aborts this item with an exception that names the item type and the
            // raw JSON.
            if (gem == null) {
                throw Exception("Couldn't find related item of type " +
                        this.itemType +
                        " for id " +
                        item)
            }

            // optString returns an empty string for an absent key, so missing notes and empty
            // notes both end up null.
            var notes: String? = item.optString("notes")
            if (notes != null && notes.isEmpty()) {
                // An empty string is stored as no notes
                notes = null
            }

            // The server date is in seconds and Date expects milliseconds, so 1500000000 becomes
            // 1500000000000.
            val timestamp = item.getLong("date") * 1000

            val checkin = GemCheckin()
            checkin.setGem(gem)
            checkin.setNotes(notes)
            checkin.setDate(Date(timestamp))
            checkin.status = UserItemStatus.Synced

            return checkin
        }
        return null
    }
}
