/*
 * Realm object that holds one activity name as a plain string.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject

open class CampgroundActivity : RealmObject() {
    open var activity: String = ""
}
