/*
 * status maps rawStatus to a TrailConditionStatus by value and falls back to Unknown for any
 * unmatched string, so reading status never throws.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import java.util.Date

open class TrailCondition : RealmObject() {
    open var trailId: Int = 0
    open var date: Date = Date()
    open var rawStatus: String = TrailConditionStatus.Unknown.value
    open var desc: String = ""

    val status: TrailConditionStatus
        get() = TrailConditionStatus.values().firstOrNull { it.value == rawStatus } ?: TrailConditionStatus.Unknown
}
