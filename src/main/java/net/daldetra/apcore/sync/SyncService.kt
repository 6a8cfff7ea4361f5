/*
 * Runs package or user-item sync on the IntentService worker thread, picked by a string extra
 * holding a SyncItem constant name. The companion helpers build and start that intent, also
 * passing UserItem names for user-item sync; onHandleIntent maps the names back to enums and calls
 * the matching sync manager, logging the result and each error its callback reports.
 */
package net.daldetra.apcore.sync

import android.app.IntentService
import android.content.Context
import android.content.Intent
import net.daldetra.aputils.log.Logger
import net.daldetra.apcore.sync.packagesync.PackageSyncManager
import net.daldetra.apcore.sync.usersync.UserItem
import net.daldetra.apcore.sync.usersync.UserItemSyncManager

class SyncService : IntentService("SyncService") {

    override fun onHandleIntent(intent: Intent?) {
        var syncItem: SyncItem? = null
        val syncItemName = intent?.extras?.getString(SYNC_ITEM)
        try {
            // A missing extra fails at !! and an unknown name fails in valueOf; both are caught,
            // leaving syncItem null so the intent is ignored.
            syncItem = SyncItem.valueOf(syncItemName!!)
        } catch (e: Exception) {
            syncItem = null
        }
        if (syncItem != null) {
            Logger.info("Syncing $syncItem")
            if (syncItem == SyncItem.Package) {
                PackageSyncManager.syncPackages { syncCount, errors ->
                    Logger.info("Sync completed: Synced $syncCount packages")
                    errors.forEach { Logger.error(it, "Sync error") }
                }
            } else if (syncItem == SyncItem.UserItem) {
                val intentUserItems = intent?.getStringArrayListExtra(USER_ITEMS)
                // Unlike the sync item, a missing list or unknown name throws here uncaught.
                val userItems = intentUserItems!!.map { UserItem.valueOf(it) }
                UserItemSyncManager.syncUserItems(userItems) {
                    Logger.info("User item sync completed")
                    it.forEach { Logger.error(it, "Error syncing user item") }
                }
            }
        }
    }

    companion object {
        val SYNC_ITEM = "sync_item"
        val USER_ITEMS = "user_items"

        fun syncPackages(c: Context) {
            val intent = Intent(c, SyncService::class.java)
            intent.putExtra(SYNC_ITEM, SyncItem.Package.name)
            c.startService(intent)
        }

        fun syncUserItems(items: Collection<UserItem>, c: Context) {
            val intent = Intent(c, SyncService::class.java)
            intent.putExtra(SYNC_ITEM, SyncItem.UserItem.name)
            intent.putStringArrayListExtra(USER_ITEMS, ArrayList(items.map { it.name }))
            c.startService(intent)
        }
    }
}
