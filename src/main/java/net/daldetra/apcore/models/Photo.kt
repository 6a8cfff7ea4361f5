/*
 * Realm-stored photo keyed by id that serves three interfaces. Location comes through x and y, and
 * APPhoto through title, attribution and the two image URIs. RatablePhoto comes through
 * contributor, rating and ratingCount, which map to user, scoreAvg and scoreCount. title and
 * attribution are nullable but default to empty strings.
 */
package net.daldetra.apcore.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import net.daldetra.aputils.models.APPhoto
import net.daldetra.aputils.models.RatablePhoto
import net.daldetra.aputils.models.UserRepresentable
import net.daldetra.aputils.utils.Location

open class Photo : RealmObject(), Location, APPhoto, RatablePhoto {
    @PrimaryKey
    override var id: Int = 0
    override var title: String? = ""
    override var x: Int = 0
    override var y: Int = 0
    override var attribution: String? = ""
    override var uriMedium: String = ""
    override var uriSqareSmall: String = ""
    open var scoreAvg: Float = 0f
    open var scoreCount: Int = 0
    open var submittedBy: String = ""
    open var geoKey: String = ""
    open var sortPos: Int = 0
    open var width: Int = 0
    open var height: Int = 0
    open var user: ApUser? = null
    open var packages: RealmList<PackageRef> = RealmList()

    override val contributor: UserRepresentable?
        get() = user
    override val rating: Float
        get() = scoreAvg
    override val ratingCount: Int
        get() = scoreCount
}
