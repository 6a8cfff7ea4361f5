/*
 * Realm-stored trail keyed by id that serves as a Location through x and y and as a BoundingBox
 * through l, t, r and b. The same record therefore feeds point queries such as trailsFor and box
 * helpers such as getBounds and getCenter. The drawn path, difficulty colour and direction arrows
 * all come from fields here, through getPointsFor and trailDifficulty.
 */
package net.daldetra.apcore.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import net.daldetra.aputils.utils.BoundingBox
import net.daldetra.aputils.utils.Location
import java.util.Date

open class Trail : RealmObject(), Location, BoundingBox {
    @PrimaryKey
    open var id: Int = 0
    open var title: String = ""
    override var x: Int = 0
    override var y: Int = 0
    override var l: Int = 0
    override var t: Int = 0
    override var r: Int = 0
    override var b: Int = 0
    open var startX: Int = 0
    open var startY: Int = 0
    open var minZ: Float = 0f
    open var maxZ: Float = 0f
    open var geoKey: String = ""
    /**
     * Raw encoded path; getPointsFor turns it into the points that PolylineRenderer and
     * ArrowManager use.
     */
    open var points: ByteArray? = null
    open var segment: Boolean = false
    open var sortPos: Int = 0
    open var description: String = ""
    open var submittedBy: String = ""
    open var restrictions: String? = null
    open var location: String = ""
    open var summary: String = ""
    /**
     * Passed to ArrowManager along with the path when a single trail is highlighted.
     */
    open var length: Int = 0
    /**
     * Stored as a TrailDifficulty constant name and defaults to missing, which getAreaColor draws
     * in its own colour.
     */
    open var difficulty: String = TrailDifficulty.missing.name
    open var scoreAvg: Float = 0f
    open var scoreCount: Int = 0
    open var gradeAvg: Float = 0f
    open var gradeMax: Float = 0f
    open var ascent: Float = 0f
    open var descent: Float = 0f
    open var surface: String = ""
    open var history: String? = null
    open var overview: String? = null
    open var needToKnow: String? = null
    open var family: Boolean = false
    open var familyNotes: String? = null
    open var floraFauna: String? = null
    open var trailRunNotes: String? = null
    open var isRide: Boolean = false
    open var isTrail: Boolean = false
    open var isRace: Boolean = false
    open var featured: Boolean = false
    open var raceDate: Int = 0
    open var dogs: String = ""
    open var features: RealmList<String> = RealmList()
    open var suppressOnTrailRun: Boolean = false
    open var lastConditionUpdate: Date? = null
    open var conditions: RealmList<TrailCondition> = RealmList()
    open var comments: RealmList<Comment> = RealmList()
    open var contributor: ApUser? = null
    open var packages: RealmList<PackageRef> = RealmList()
    open var photos: RealmList<Photo> = RealmList()
}
