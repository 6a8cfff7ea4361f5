/*
 * Builds TrailCheckin records from JSON sync entries, each tied to a locally stored Trail.
 * getAdditionalPreSyncData collects positive trailId values that have no stored Trail and passes
 * them to cacheTrails. constructObject then requires the trail to exist and throws otherwise, so
 * it relies on that step having stored the missing trails.
 */
package net.daldetra.apcore.sync.usersync

import io.realm.Realm
import net.daldetra.apcore.models.Trail
import net.daldetra.apcore.models.TrailCheckin
import net.daldetra.apcore.models.UserItemStatus
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.aputils.sync.SyncTaskListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.CountDownLatch

internal class TrailCheckinSyncTask(
        doneSignal: CountDownLatch,
        listener: SyncTaskListener) : UserItemSyncTask(UserItem.TrailCheckIn, doneSignal, listener) {

    override fun getAdditionalPreSyncData(realm: Realm, response: JSONArray) {
        val missingIds = mutableListOf<Int>()
        for (i in 0 until response.length()) {
            val item = response.get(i)
            if (item is JSONObject) {
                val trailId = item.optInt("trailId")
                // optInt gives 0 for an absent or non-numeric trailId, and this check skips it;
                // the same id can be added more than once if several entries share it.
                if (trailId > 0) {
                    val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
                    if (trail == null) {
                        missingIds.add(trailId)
                    }
                }
            }
        }
        cacheTrails(realm, missingIds)
    }

    override fun constructObject(realm: Realm, item: Any): UserSyncItem? {
        if (item is JSONObject) {
            // Unlike the pre-sync scan, getInt throws when trailId is absent.
            val trailId = item.getInt("trailId")
            val trail = realm.where(Trail::class.java).equalTo("id", trailId).findFirst()
            if (trail == null) {
                throw Exception("Couldn't find related item of type $itemType for id $trailId")
            }
            val duration = item.optString("duration").let { if (it.isEmpty()) null else it }
            val miles = item.optString("miles").let { if (it.isEmpty()) null else it }
            val notes = item.optString("notes").let { if (it.isEmpty()) null else it }
            val date = item.getLong("date")
            val checkin = TrailCheckin()
            checkin.trail = trail
            checkin.duration = duration
            checkin.miles = miles
            checkin.notes = notes
            // The date field is read as seconds and scaled to milliseconds, so 1500000000 becomes
            // 1500000000000.
            checkin.date = Date(date * 1000)
            checkin.status = UserItemStatus.Synced
            return checkin
        }
        return null
    }
}
