/*
 * Realm-stored package reference keyed by id. The Package extension builds an unmanaged ref and
 * leaves installable at its default, false.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PackageRef : RealmObject() {
    @PrimaryKey
    open var id: Int = 0
    open var installable: Boolean = false
    open var intl: Boolean = false
}

val Package.packageRef: PackageRef
    get() {
        // Each access builds a new ref that copies only the id and the intl flag.
        val ref = PackageRef()
        ref.id = this.getId()
        ref.intl = this.getIntl()
        return ref
    }
