/*
 * Stores a trail check-in in Realm and builds the JSON object sent to the server, which names the
 * trail by its id.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.UUID

open class TrailCheckin : RealmObject, UserSyncItem {
    var trail: Trail? = null

    @Required
    var date: Date = Date()

    var miles: String? = null

    var duration: String? = null

    var notes: String? = null

    @PrimaryKey
    var internalId: String = UUID.randomUUID().toString()

    @Required
    override var rawStatus: String = UserItemStatus.New.text

    override val apiRepresentation: JSONObject
        @Throws(JSONException::class)
        get() {
            val json = JSONObject()
            // trail must be set before this getter runs, or the !! throws.
            json.put("id", trail!!.id)
            notes?.let { json.put("notes", it) }
            miles?.let { json.put("miles", it) }
            duration?.let { json.put("duration", it) }
            // Whole seconds since the epoch, e.g. a time of 1500999 ms gives 1500.
            json.put("date", date.time / 1000)
            return json
        }

    constructor()
}
