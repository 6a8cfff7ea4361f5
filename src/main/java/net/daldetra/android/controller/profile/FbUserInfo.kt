/*
 * Holds one user's email, names, id, location, link and token string, all non-null.
 */
package net.daldetra.android.controller.profile

class FbUserInfo(val email: String, val firstName: String, val lastName: String, val fbId: String,
                 val location: String, val link: String, val tokenString: String)
