/*
 * Realm-stored user keyed by id; it exposes name as displayName and avatar as profileImageUrl for
 * UserRepresentable callers.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import net.daldetra.aputils.models.UserRepresentable

open class ApUser : RealmObject(), UserRepresentable {
    @PrimaryKey
    open var id: Int = 0
    open var name: String = ""
    open var avatar: String? = null

    override val displayName: String?
        get() = name
    override val profileImageUrl: String?
        get() = avatar
}
