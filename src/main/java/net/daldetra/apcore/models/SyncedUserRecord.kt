/*
 * Keyed by typeName, so each type name has exactly one record listing its synced item ids.
 */
package net.daldetra.apcore.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SyncedUserRecord : RealmObject() {
    @PrimaryKey
    open var typeName: String = ""
    open var entries: RealmList<SyncedUserEntry> = RealmList()
}
