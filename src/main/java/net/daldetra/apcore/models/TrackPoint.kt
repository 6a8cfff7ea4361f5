/*
 * One recorded fix in projected x and y, with time, altitude and accuracies filled in by
 * TrackSegment.addLocation.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import net.daldetra.aputils.utils.Location
import java.util.Date

open class TrackPoint : RealmObject(), Location {
    override var x: Int = 0
    override var y: Int = 0
    open var time: Date = Date()
    open var altitude: Float = 0f
    open var accuracy: Float = 0f
    open var verticalAccuracy: Float = 0f
}
