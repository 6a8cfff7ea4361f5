/*
 * Realm object that holds one feature name as a plain string.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject

open class CampgroundFeature : RealmObject() {
    open var feature: String = ""
}
