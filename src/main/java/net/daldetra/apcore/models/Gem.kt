/*
 * Realm-stored point of interest keyed by id. It implements Location through x and y, so it works
 * with helpers such as toLatLng and geoKey. Comments, photos and package refs are held as Realm
 * lists, and contributor is an optional ApUser link. The integer difficulty field is unrelated to
 * the TrailDifficulty enum.
 */
package net.daldetra.apcore.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import net.daldetra.aputils.utils.Location

open class Gem : RealmObject(), Location {
    @PrimaryKey
    open var id: Int = 0
    open var title: String = ""
    override var x: Int = 0
    override var y: Int = 0
    open var geoKey: String = ""
    open var sortPos: Int = 0
    open var submittedBy: String = ""
    open var description: String = ""
    open var access: String = ""
    open var difficulty: Int = 0
    open var scoreAvg: Float = 0f
    open var scoreCount: Int = 0
    open var city: String = ""
    open var state: String = ""
    open var family: Boolean = false
    open var familyNotes: String = ""
    open var hidden: Boolean = false
    open var type: String = ""
    open var comments: RealmList<Comment> = RealmList()
    open var contributor: ApUser? = null
    open var packages: RealmList<PackageRef> = RealmList()
    open var photos: RealmList<Photo> = RealmList()
}
