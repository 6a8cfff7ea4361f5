/*
 * The two kinds of sync: packages and user items.
 */
package net.daldetra.apcore.sync

enum class SyncItem {
    Package,
    UserItem
}
