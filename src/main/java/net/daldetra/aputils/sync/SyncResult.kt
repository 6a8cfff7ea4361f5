/*
 * Pairs a sync task with the exception it ended with, if any.
 */
package net.daldetra.aputils.sync

class SyncResult(val task: SyncTask) {
    var error: Exception? = null
}
