/*
 * Holds a user's star score and optional difficulty vote for one trail, stored in Realm with one
 * row per trail and sent to the API as id, score and difficulty.
 */
package net.daldetra.apcore.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import org.json.JSONObject

open class TrailRating : RealmObject(), UserSyncItem {
    @PrimaryKey
    open var trailId: Int = 0
    override var rawStatus: String = UserItemStatus.New.text
    open var score: Int = 0
    open var rawDifficulty: String? = null

    /**
     * Stores the enum name. Reading runs valueOf on it, which throws for text that isn't an exact
     * name.
     */
    var difficulty: TrailDifficulty?
        get() = rawDifficulty?.let { TrailDifficulty.valueOf(it) }
        set(value) { rawDifficulty = value?.name }

    /**
     * Another name for score.
     */
    var stars: Int
        get() = score
        set(value) { score = value }

    override val apiRepresentation: Any
        get() = JSONObject().apply {
            put("id", trailId)
            put("score", score)
            // The difficulty key is left out when no vote is set.
            rawDifficulty?.let { put("difficulty", it) }
        }
}
