/*
 * Realm-stored map symbol keyed by a string id and placed through Location x and y; type defaults
 * to "unknown" and description may be null.
 */
package net.daldetra.apcore.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import net.daldetra.aputils.utils.Location

open class Symbol : RealmObject(), Location {
    @PrimaryKey
    open var id: String = ""
    open var title: String = ""
    override var x: Int = 0
    override var y: Int = 0
    open var type: String = "unknown"
    open var description: String? = null
    open var supportsDrivingDirections: Boolean = false
    open var packages: RealmList<PackageRef> = RealmList()
}
