package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PackageRef : RealmObject() {
    @PrimaryKey
    open var id: Int = 0
    open var installable: Boolean = false
    open var intl: Boolean = false
}
