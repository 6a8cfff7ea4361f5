/*
 * Immutable account model built from the API's user JSON. The id, email and names are required and
 * throw JSONException when missing. The flags, join time and points fall back to false or 0.
 */
package net.daldetra.aputils.api

import org.json.JSONObject

data class User(
    val id: Long,
    val email: String,
    val firstName: String,
    val lastName: String,
    val avatar: String?,
    val administrator: Boolean,
    val memberSince: Long,
    val points: Int,
    val termsAccepted: Boolean
) {
    constructor(json: JSONObject) : this(
        json.getLong("id"),
        json.getString("email"),
        json.getString("firstName"),
        json.getString("lastName"),
        if (json.isNull("avatar")) null else json.getString("avatar"),
        json.optBoolean("administrator"),
        json.optLong("memberSince"),
        json.optInt("points"),
        json.optBoolean("termsAccepted")
    )
}
