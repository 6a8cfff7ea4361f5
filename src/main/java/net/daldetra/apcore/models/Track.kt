/*
 * Stores a track in Realm and maps it to and from server JSON: the JSON constructor reads a server
 * object, json writes one back, and apiRepresentation chooses between json and the bare id by sync
 * status.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import net.daldetra.aputils.utils.Location
import org.json.JSONObject
import java.util.Date
import java.util.UUID

open class Track : RealmObject, UserSyncItem, Location {

    var id: Int = 0

    @Required
    var date: Date = Date()

    override var x: Int = 0

    override var y: Int = 0

    var length: Int = 0

    var duration: Long = 0L

    var ascent: Float = 0F
    var descent: Float = 0F

    var uri: String? = null
    var title: String? = null

    var city: String? = null
    var state: String? = null

    var pointsData: ByteArray? = null

    /**
     * Local key, a fresh UUID for each object and separate from the server id, which stays 0 until
     * a JSON object supplies it.
     */
    @PrimaryKey
    var internalId: String = UUID.randomUUID().toString()

    @Required
    override var rawStatus: String = UserItemStatus.New.text

    // New tracks are uploaded in full, known ones are referenced by id
    override val apiRepresentation: Any
        get() = if (status == UserItemStatus.New) json else id

    val json: JSONObject get() {
        val json = JSONObject()
        title?.let { json.put("title", it) }
        // Seconds since the epoch, sent as a string, while duration goes out as a number; a stored
        // duration of 90000 gives 90.
        json.put("time", (date.time / 1000).toInt().toString())
        json.put("duration", duration / 1000)

        json.put("ascent", ascent)
        json.put("descent", descent)

        pointsData?.let { json.put("pts", String(it, Charsets.UTF_8)) }

        return json
    }

    constructor() { }

    constructor(json: JSONObject) : this() {

        id = json.optInt("id")

        x = json.optInt("x")
        y = json.optInt("y")

        length = json.optInt("length")
        duration = json.optLong("duration") * 1000

        ascent = json.optDouble("ascent", 0.0).toFloat()
        descent = json.optDouble("descent", 0.0).toFloat()

        // Empty strings are treated as absent, so these fields stay null rather than holding an
        // empty string.
        json.optString("city", null)?.let { if (it.isNotEmpty()) city = it }
        json.optString("state", null)?.let { if (it.isNotEmpty()) state = it }

        json.optString("uri", null)?.let { if (it.isNotEmpty()) uri = it }
        json.optString("title", null)?.let { if (it.isNotEmpty()) title = it }

        // createDate wins; time is read only when createDate is missing or 0, and if both are
        // missing the date becomes the epoch.
        var timeVal = json.optLong("createDate")
        if (timeVal == 0L) timeVal = json.optLong("time")
        date = Date(timeVal * 1000)

        json.optString("pts", null)?.let { pointsData = it.toByteArray(Charsets.UTF_8) }
    }
}
