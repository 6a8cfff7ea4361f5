/*
 * A recorded track made of segments. statusName stores a RecordingStatus code, and distance is the
 * sum of segment distances that addLocation maintains.
 */
package net.daldetra.apcore.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class TrackRecord : RealmObject() {
    @PrimaryKey
    open var id: Int = 0
    open var date: Date = Date()
    open var title: String? = null
    open var statusName: String = RecordingStatus.Active.code
    open var distance: Float = 0f
    open var segments: RealmList<TrackSegment>? = RealmList()
}
