/*
 * A sync task for trail condition reports that does no pre-sync work and returns null from
 * constructObject for every entry, so no local record is built from the response.
 */
package net.daldetra.apcore.sync.usersync

import io.realm.Realm
import net.daldetra.apcore.models.UserSyncItem
import net.daldetra.aputils.sync.SyncTaskListener
import org.json.JSONArray
import java.util.concurrent.CountDownLatch

internal class TrailConditionReportSyncTask(
        doneSignal: CountDownLatch,
        listener: SyncTaskListener) : UserItemSyncTask(UserItem.TrailConditionReport, doneSignal, listener) {

    override fun getAdditionalPreSyncData(realm: Realm, response: JSONArray) {
        // nothing to do
    }

    override fun constructObject(realm: Realm, item: Any): UserSyncItem? = null
}
