/*
 * Realm row that holds one integer item id inside a SyncedUserRecord list.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject

open class SyncedUserEntry : RealmObject() {
    open var itemId: Int = 0
}
