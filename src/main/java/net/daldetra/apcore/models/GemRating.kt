/*
 * Pending user rating for a gem, one per gemId because that is the key. stars aliases score,
 * rawStatus starts as New, and the API form is a JSON object with id and score.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONObject

open class GemRating : RealmObject(), UserSyncItem {
    @PrimaryKey
    open var gemId: Int = 0
    override var rawStatus: String = UserItemStatus.New.text
    open var score: Int = 0

    var stars: Int
        get() = score
        set(value) { score = value }

    override val apiRepresentation: Any
        get() = JSONObject().apply {
            put("id", gemId)
            put("score", score)
        }
}
