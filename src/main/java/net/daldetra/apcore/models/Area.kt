/*
 * Persists a map area as a Realm object, holding its point coordinates, bounding box edges, a link
 * to its parent area, package references, top photos and byte blobs for climate, webcam and text
 * section data.
 */
package net.daldetra.apcore.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import net.daldetra.aputils.models.TextSectionModel
import net.daldetra.aputils.utils.BoundingBox
import net.daldetra.aputils.utils.Location

open class Area() : RealmObject(), Location, BoundingBox, TextSectionModel {
    @PrimaryKey
    open var id: Int = 0
    open var parent: Area? = null
    override var b: Int = 0
    open var title: String? = ""
    open var detailsUrl: String? = ""
    /**
     * Stored as the alignment's string value so Realm can persist it; it defaults to the middle
     * alignment.
     */
    open var rawFeaturedPhotoAlignment: String = FeaturedPhotoAlignment.middle.value
    open var packages = RealmList<PackageRef>()
    open var topPhotos = RealmList<Photo>()
    /**
     * Realm does not persist this field; only parent is stored as the link to the enclosing area.
     */
    @Ignore
    var parentId: Int? = null
    override var x: Int = 0
    override var y: Int = 0
    open var numTrails: Int = 0
    override var l: Int = 0
    open var level: Int = 0
    override var t: Int = 0
    override var r: Int = 0
    open var visitors: Int = 0
    open var featuredImgId: Int = 0
    open var complete: Boolean = false
    open var climateData: ByteArray? = null
    open var webcamData: ByteArray? = null
    override var textSectionData: ByteArray? = null
    open var phone: String? = null
    open var state: String? = null
    open var sponsorImg: String? = null
    open var sponsorName: String? = null
    open var sponsorUrl: String? = null
}
