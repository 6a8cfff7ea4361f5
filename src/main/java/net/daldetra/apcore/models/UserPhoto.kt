/*
 * Stores a user's photo as a Realm object with map coordinates and image URIs; each new instance
 * gets a random internalId, the current date and a New status.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.Ignore
import net.daldetra.aputils.models.APPhoto
import net.daldetra.aputils.models.UserRepresentable
import net.daldetra.aputils.utils.Location
import java.util.Date
import java.util.UUID

open class UserPhoto : RealmObject(), UserSyncItem, Location, APPhoto {

    override var id = 0
    override var x: Int = 0
    override var y: Int = 0
    override var title: String? = ""
    override var uriSqareSmall: String = ""
    override var uriMedium: String = ""
    override var contributor: UserRepresentable?
        get() = null
        set(_) {}
    @Ignore
    override var attribution: String? = null
    open var date: Date = Date()
    open var internalId: String = UUID.randomUUID().toString()
    override var rawStatus: String = UserItemStatus.New.text

    /**
     * Gives the title while the photo is New and its id otherwise; a New photo with a null title
     * throws here.
     */
    override val apiRepresentation: Any
        get() = if (status == UserItemStatus.New) {
            title!!
        } else {
            id
        }
}
