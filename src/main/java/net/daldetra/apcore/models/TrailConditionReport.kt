/*
 * Queued user report on a trail's condition, keyed by a random UUID. Its API form holds the trail
 * id, the status value, details only when present, and the date in whole seconds, so 1500 ms
 * becomes 1. Building it throws when trail is null.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONObject
import java.util.Date
import java.util.UUID

open class TrailConditionReport : RealmObject(), UserSyncItem {
    @PrimaryKey
    open var internalId: String = UUID.randomUUID().toString()
    open var trail: Trail? = null
    open var date: Date = Date()
    open var rawTrailStatus: String = TrailConditionStatus.Unknown.value
    open var details: String? = null
    override var rawStatus: String = UserItemStatus.New.text

    override val apiRepresentation: Any
        get() = JSONObject().apply {
            put("id", trail!!.id)
            put("status", rawTrailStatus)
            details?.let { put("details", it) }
            put("date", date.time / 1000)
        }
}
