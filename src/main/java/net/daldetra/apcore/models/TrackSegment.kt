/*
 * One recorded stretch between a start date and an end date, holding its points and their summed
 * distance in metres.
 */
package net.daldetra.apcore.models

import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

open class TrackSegment : RealmObject() {
    open var date: Date = Date()
    open var startDate: Date? = null
    open var endDate: Date? = null
    open var distance: Float = 0f
    open var points: RealmList<TrackPoint>? = RealmList()
}
