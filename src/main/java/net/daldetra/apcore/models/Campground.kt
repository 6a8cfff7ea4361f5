/*
 * Stores one campground as a Realm object, with its address lines, contact details, descriptions,
 * links, x/y coordinates and lists of related activities, campsites, features and package
 * references.
 */
package net.daldetra.apcore.models

import io.realm.RealmList
import io.realm.RealmObject
import net.daldetra.aputils.utils.Location

/**
 * Realm model classes in Kotlin must be open, and every field has a default so the class gets the
 * no-argument constructor Realm uses.
 */
open class Campground : RealmObject(), Location {

    open var activities: RealmList<CampgroundActivity> = RealmList()
    open var address1: String = ""
    open var address2: String = ""
    open var address3: String = ""
    open var address4: String = ""
    open var id: Int = 0
    open var campsites: RealmList<Campsite> = RealmList()
    open var city: String = ""
    open var desc: String = ""
    open var directions: String = ""
    open var email: String = ""
    open var externalUrl: String = ""
    open var feeDescription: String = ""
    open var features: RealmList<CampgroundFeature> = RealmList()
    open var landManager: String = ""
    /**
     * x and y are the integer coordinates required by Location.
     */
    override var x: Int = 0
    override var y: Int = 0
    open var name: String = ""
    open var isAdaAccessible: String = ""
    open var packages: RealmList<PackageRef> = RealmList()
    open var phone: String = ""
    open var photoUrl: String = ""
    open var reservationUrl: String = ""
    open var state: String = ""
    open var stayDescription: String = ""
}
