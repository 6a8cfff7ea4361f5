/*
 * Callback taking a flag that tells whether a sync is running.
 */
package net.daldetra.aputils.sync

interface SyncListener {
    fun onSyncUpdate(isSyncing: Boolean)
}
