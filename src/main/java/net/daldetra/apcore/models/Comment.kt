/*
 * Realm-stored comment keyed by id; date defaults to the object's creation time, and the author is
 * an optional ApUser link.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class Comment : RealmObject() {
    @PrimaryKey
    open var id: Int = 0
    open var comment: String = ""
    open var date: Date = Date()
    open var userRating: Float = 0f
    open var user: ApUser? = null
}
