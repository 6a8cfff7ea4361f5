/*
 * Pending user rating for a photo, one per photoId. stars aliases score, rating returns score as a
 * Float, and the API form is a JSON object with id and score.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONObject

open class PhotoRating : RealmObject(), UserSyncItem {
    @PrimaryKey
    open var photoId: Int = 0
    override var rawStatus: String = UserItemStatus.New.text
    open var score: Int = 0

    var stars: Int
        get() = score
        set(value) { score = value }

    val rating: Float
        get() = score.toFloat()

    override val apiRepresentation: Any
        get() = JSONObject().apply {
            put("id", photoId)
            put("score", score)
        }
}
