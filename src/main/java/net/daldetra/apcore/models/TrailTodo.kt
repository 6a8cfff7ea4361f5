/*
 * Holds a trail the user marked to do, stored in Realm under a random UUID key and sent to the API
 * as the trail's id.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.UUID

open class TrailTodo : RealmObject(), UserSyncItem {
    @PrimaryKey
    open var internalId: String = UUID.randomUUID().toString()
    open var trail: Trail? = null
    override var rawStatus: String = UserItemStatus.New.text

    /**
     * trail must be set before this is read, or the !! throws.
     */
    override val apiRepresentation: Any
        get() = trail!!.id
}
