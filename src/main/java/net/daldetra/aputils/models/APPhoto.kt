/*
 * Contracts for a photo, a rating and a user's display. The default URL getters ignore the sport
 * and return the medium or small square address.
 */
package net.daldetra.aputils.models

import net.daldetra.aputils.Sport

interface APPhoto {
    val id: Int
    val title: String?
    val uriSqareSmall: String
    val uriMedium: String
    val contributor: UserRepresentable?
    val attribution: String?

    fun imageUrl(sport: Sport) = uriMedium

    fun getThumbUrl(sport: Sport) = uriSqareSmall
}

interface RatablePhoto {
    val rating: Float
    val ratingCount: Int
}

interface UserRepresentable {
    val displayName: String?
    val profileImageUrl: String?
}
