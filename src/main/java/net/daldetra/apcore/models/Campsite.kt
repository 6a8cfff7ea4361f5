/*
 * Realm record of one campsite, keyed by id. x and y are integer coordinates, but unlike Gem or
 * Photo the class does not implement Location. campgroundId refers to its campground by number,
 * not by a Realm link. No checks apply here; fields default to zero, false or empty.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Campsite : RealmObject() {
    @PrimaryKey
    open var id: Int = 0
    open var x: Int = 0
    open var y: Int = 0
    open var createdAt: Int = 0
    open var updatedAt: Int = 0
    open var name: String = ""
    open var location: String = ""
    open var siteWidth: Int = 0
    open var siteLength: Int = 0
    open var siteHeight: Int = 0
    open var drivewayLength: Int = 0
    open var maxVehicleLength: Int = 0
    open var maxVehicles: Int = 0
    open var tentPadWidth: Int = 0
    open var tentPadLength: Int = 0
    open var hikeInDistance: Int = 0
    open var maxPeople: Int = 0
    open var maxHorses: Int = 0
    open var isAccessible: Boolean = false
    open var feeDescription: String = ""
    open var checkinTime: String = ""
    open var checkoutTime: String = ""
    open var campgroundId: Int = 0
}
