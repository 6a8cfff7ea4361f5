/*
 * Sync states of a user item; rawStatus stores their text.
 */
package net.daldetra.apcore.models

enum class UserItemStatus(val text: String) {
    New("New"),
    Synced("Synced"),
    PendingDelete("PendingDelete"),
    SyncError("SyncError")
}
