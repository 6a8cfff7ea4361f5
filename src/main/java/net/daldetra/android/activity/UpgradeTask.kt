/*
 * Performs an app upgrade as a Runnable: after a delay it deletes the old search realm file,
 * copies packages collected during schema migration into the package realm, then calls
 * prepareSearch, syncs packages and all UserItem values, and calls commitInstall. The first
 * exception stops the remaining steps and is logged and passed to listener.onError; otherwise
 * listener.onComplete is called.
 */
package net.daldetra.android.activity

import android.content.Context
import timber.log.Timber
import java.io.File
import net.daldetra.apcore.AppSession
import net.daldetra.apcore.getDataRealm
import net.daldetra.apcore.getPackageRealm
import net.daldetra.apcore.getSearchRealmName
import net.daldetra.apcore.models.migrations.ApMigration
import net.daldetra.apcore.sync.SyncService
import net.daldetra.apcore.sync.usersync.UserItem

class UpgradeTask(context: Context, listener: InitTaskListener) : InitTask(context, listener), Runnable {
    override fun run() {
        try {
            performUpgrade()
            prepareSearch()
            SyncService.syncPackages(context)
            SyncService.syncUserItems(UserItem.values().toList(), context)
            commitInstall()
            listener.onComplete()
        } catch (ex: Exception) {
            Timber.e(ex, "Error performing app upgrade")
            listener.onError(ex)
        }
    }

    fun performUpgrade() {
        // sleepSeconds() is scaled to milliseconds, so 3 gives a 3000 ms pause.
        Thread.sleep(sleepSeconds() * 1000.toLong())
        removeSearchRealmFile()
        val globalRealm = AppSession.Session.getDataRealm()
        val packageRealm = AppSession.Session.getPackageRealm()
        try {
            // Copy the packages collected during schema migration into the package realm
            if (ApMigration.schemaVersion9MigratedPackages.size > 0) {
                packageRealm.beginTransaction()
                for (pkg in ApMigration.schemaVersion9MigratedPackages) {
                    packageRealm.copyToRealm(pkg)
                }
                // Clearing the shared list keeps a later run from copying the same packages again.
                ApMigration.schemaVersion9MigratedPackages.clear()
                packageRealm.commitTransaction()
            }
        } finally {
            // The finally block closes both realms even when the copy throws.
            globalRealm.close()
            packageRealm.close()
        }
    }

    private fun removeSearchRealmFile() {
        val fileName = getSearchRealmName(AppSession.Session)
        val searchRealmFile = File(context.filesDir, fileName)
        try {
            if (searchRealmFile.exists()) {
                searchRealmFile.delete()
            }
        } catch (ex: Exception) {
            Timber.d(ex, "Failed to delete old search realm $fileName")
        }

    }

}
